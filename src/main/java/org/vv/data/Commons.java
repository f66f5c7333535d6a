/*
 * Holds app-wide constants and shared static state. The constants are media-player command codes,
 * the two broadcast actions and the message codes sent with them, download-state codes and play
 * modes. The shared state is the mutable play list, play mode, current position and network flag,
 * which any class can read and change.
 */
package org.vv.data;

import java.util.ArrayList;

import org.vv.vo.Catelog;

public class Commons {
	/**
	 * 媒体播放器命令
	 * */
	public final static int MEDIA_PLAYER_PLAYNEW=500;
	public final static int MEDIA_PLAYER_PLAY=510;
	public final static int MEDIA_PLAYER_PAUSE=520;
	public final static int MEDIA_PLAYER_SET_PROGRESS=530;
	public final static int MEDIA_PLAYER_STOP=540;
	public final static int MEDIA_PLAYER_SET_CATELOG=560;
	
	/**
	 * 发送广播消息
	 * */
	public final static String MEDIAPLAY_RECEIVER="org.vv.intent.action.MEDIAPLAY_RECEIVER";
	/**
	 * 接收广播消息
	 * */
	public final static String DOWNLOAD_RECEIVER="org.vv.intent.action.DOWNLOAD_RECEIVER";
	/**
	 * Download-related codes travel in the state extra of DOWNLOAD_RECEIVER broadcasts sent by
	 * DownloadService. Each value is distinct, so a receiver can switch on it.
	 */
	public final static int BROADCAST_MSG_UPDATE_CATELOG=0x1120;
	public final static int BROADCAST_MSG_MEDIA_PLAYER_START=0x1090;
	public final static int BROADCAST_MSG_MEDIA_PLAYER_UPDATE=0x1080;
	public final static int BROADCAST_MSG_MEDIA_PLAYER_PAUSE=0x1100;
	public final static int BROADCAST_MSG_MEDIA_PLAYER_STOP=0x1110;
	public final static int BROADCAST_MSG_DOWNLOAD_WAITING=0x1010;
	public final static int BROADCAST_MSG_DOWNLOAD_START=0x1020;
	public final static int BROADCAST_MSG_DOWNLOAD_UPDATE_STEP=0x1030;
	public final static int BROADCAST_MSG_DOWNLOAD_COMPLETE=0x1040;
	public final static int BROADCAST_MSG_PAUSE_CLOCK_TIME_OUT=0x2010;
	//下载出错
	public final static int BROADCAST_MSG_DOWNLOAD_ERROR=0x1050;
	//下载暂停
	public final static int BROADCAST_MSG_DOWNLOAD_PAUSE=0x1060;
	
	/**
	 * DownloadService sets WAITING. DownloadThread then sets DOWNLOADING and ends with COMPLETE,
	 * ERROR or PAUSE, writing each state both to the database and to the Catelog object.
	 */
	public final static int DOWNLOAD_STATE_ONLINE=10;
	public final static int DOWNLOAD_STATE_WAITING=20;
	public final static int DOWNLOAD_STATE_DOWNLOADING=30;
	public final static int DOWNLOAD_STATE_COMPLETE=40;
	public final static int DOWNLOAD_STATE_ERROR=50;
	public final static int DOWNLOAD_STATE_PAUSE=60;
	
	public final static String AlarmIntent="org.vv.alarmintent";
	
	/**
	 * playMode below starts as PLAY_MODE_LOOP. currentPosition starts at -1, which is not a valid
	 * index into playList.
	 */
	public static final int PLAY_MODE_LOOP=1;
	public static final int PLAY_MODE_ORDER=2;
	public static final int PLAY_MODE_RANDOM=3;
	public static final int PLAY_MODE_SINGLE=4;
	
	/**
	 * 播放列表
	 */
	public static ArrayList<Catelog> playList=new ArrayList<Catelog>();
	/**
	 * 默认播放模式 
	 * */
	public static int playMode=PLAY_MODE_LOOP;
	/**
	 * 保存当前播放位置
	 * */
	public static int currentPosition=-1;
	
	public static boolean network=false;
	
	public static class ShowMsgActivity {
		public static final String STitle = "showmsg_title";
		public static final String SMessage = "showmsg_message";
		public static final String BAThumbData = "showmsg_thumb_data";
	}
	
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";

}
