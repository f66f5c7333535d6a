/*
 * Runs the download machinery as a bound Android service. onCreate registers a connectivity
 * receiver and starts two DownloadThread workers that share the DownloadQueue singleton and save
 * files into the app's files directory. Clients bind, get the instance through DownloadBinder, and
 * call addToDownloadTask or the cancel methods. Worker messages come back through
 * downloadThreadListener and go out as DOWNLOAD_RECEIVER broadcasts. onDestroy undoes onCreate.
 */
package org.vv.download;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

import org.vv.dao.DBManager;
import org.vv.data.Commons;
import org.vv.vo.Catelog;
import org.vv.voa.ConnectionChangeReceiver;
import org.vv.voa.R;

public class DownloadService extends Service {
	private static final String TAG = "DownloadService";
	
	DownloadThread[] downloadThreads;
	DownloadQueue downloadQueue;
	ConnectionChangeReceiver connectionChangeReceiver;
	
	private final IBinder binder=new DownloadBinder();

	
	/**
	 *线程消息回调
	 **/
	DownloadThread.IDownloadThreadListener downloadThreadListener=new DownloadThread.IDownloadThreadListener(){

		@Override
		public void send(int id, String msg,int msgCode) {
			sendBroadcast(id,msg,msgCode);
		}

		@Override
		public void send(int id, int msgReource,int msgCode) {
			// Resolves the string resource id to text here, so workers can report localized
			// messages without holding a Context.
			sendBroadcast(id,DownloadService.this.getText(msgReource).toString(),msgCode);
		}
	};
	
	/**
	 * Clients in the same process cast the IBinder returned by onBind to this class and call the
	 * service's methods directly.
	 */
	public class DownloadBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind(Intent intent)");
		return binder;
	}

	@Override
	public void onCreate() {
		Log.i(TAG,"onCreate()");
		
		//Register broadcast receiver.
		connectionChangeReceiver=new ConnectionChangeReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectionChangeReceiver,filter);
		
		downloadQueue=DownloadQueue.getInstance();
		// With two workers, at most two items download at the same time. Both block in
		// DownloadQueue.take while idle.
		downloadThreads=new DownloadThread[2];
		//download file store dir.
		File storeDir=this.getFilesDir();
		downloadThreads[0]=new DownloadThread("download thread 0",downloadQueue,downloadThreadListener,storeDir);
		downloadThreads[1]=new DownloadThread("download thread 1",downloadQueue,downloadThreadListener,storeDir);
		
		downloadThreads[0].start();
		downloadThreads[1].start();
		
		super.onCreate();
	}

	
	/**
	 * Every broadcast carries the item id, a display message, and one of the
	 * Commons.BROADCAST_MSG_ codes under the extra state.
	 */
	private void sendBroadcast(int id,String msg, int msgCode) {
		Intent intent=new Intent();
		intent.setAction(Commons.DOWNLOAD_RECEIVER);
		intent.putExtra("msg", msg);
		intent.putExtra("id", id);
		intent.putExtra("state", msgCode);
		sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG,"onStartCommand()");
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		
		unregisterReceiver(connectionChangeReceiver);
		// Queued items are dropped first. Interrupting a worker blocked in take then ends its run
		// loop through InterruptedException.
		downloadQueue.removeAll();
		
		for(int i=0;i<downloadThreads.length;i++)
			downloadThreads[i].interrupt();
		
		super.onDestroy();
	}
	
	/**
	 * Marks the item waiting, in the database and in the object, then queues it on a separate
	 * MakerThread so the caller never waits for the queue lock. The waiting broadcast may go out
	 * before the item is actually queued.
	 */
	public void addToDownloadTask(Catelog catelog){
		DBManager.getInstance().setDownloadState(catelog, Commons.DOWNLOAD_STATE_WAITING);
		catelog.setDownloadState(Commons.DOWNLOAD_STATE_WAITING);
		/**异步处理*/
		MakerThread makerThread=new MakerThread(catelog, downloadQueue);
		makerThread.start();
		sendBroadcast(catelog.getId(), this.getText(R.string.msg_download_waiting).toString(),Commons.BROADCAST_MSG_DOWNLOAD_WAITING);
	}
	
	public void cancelDownloadingAllTask(){
		downloadQueue.removeAll();
		for(int i=0;i<downloadThreads.length;i++)
			downloadThreads[i].cancelTask();
		
	}
	
	/**
	 * Only stops an item a worker is currently downloading, matched by id. A copy still waiting in
	 * the queue stays there.
	 */
	public void cancelDownloadingTask(Catelog catelog){
		for(int i=0;i<downloadThreads.length;i++)
			downloadThreads[i].cancelTask(catelog);
	}
	

	
}
