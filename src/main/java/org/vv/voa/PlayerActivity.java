/*
 * Runs the player screen: a two-page ViewPager (play list, then content) kept in step with a
 * TabHost, a drawer holding local resources, and transport controls. Controls never play audio
 * directly; each sends MediaPlayerService a startService intent whose "msg" extra is a Commons
 * command code. State comes back two ways: the bound ServiceConnection allows direct reads, and a
 * broadcast receiver, live only between onResume and onPause, forwards progress through the
 * handler to the seek bar, time labels and lyrics. Commons.playList, currentPosition and playMode
 * are shared statics, and settings persist in the "config" preferences.
 */
package org.vv.voa;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.vv.business.GDTBanner;
import org.vv.dao.DBManager;
import org.vv.data.Commons;
import org.vv.vo.Catelog;

public class PlayerActivity extends FragmentActivity {
	private static final String TAG = "PlayerActivity";	
	/** 消息：切换选项卡 */
	private static final int MSG_SWITCH_TAB = 0x1100;
	/** 消息：初始化或者刷新播放器相关视图信息 */
	private static final int MSG_UPDATE_PLAYER = MSG_SWITCH_TAB + 1;
	
	/** 应用工具栏 */
	RelativeLayout layoutToolBar;
	/**
	 * Control and time rows that the content fragment's listener hides and shows together with the
	 * toolbar, tab widget and seek bar.
	 */
	LinearLayout llControls, llTime;
	
	
	/** 延时停止时钟 */
	ImageView ivPauseClock;
	/** 应用程序标题 */
	TextView tvAppTitle;
	/** 打开或关闭抽屉菜单 */
	ImageView ivLocal;
	/** 分享按钮 */
	ImageView ivShare;
	/** 当前播放位置 */
	TextView tvTime;
	/** 音频总时长 */
	TextView tvTotalTime;
	/** 拖动控杆 */
	SeekBar skbTime;
	/** 播放模式 图标 */
	ImageView ivMode;
	/** 播放按钮 */
	ImageView ivPlay;
	/** 快退5秒 */
	ImageView ivPrevious;
	/** 快进5秒 */
	ImageView ivNext;
	/** 夜间模式控制块 */
	LinearLayout llNight;
	/**
	 * Mirrors isAutoPlay and the "auto_play" preference; its listener writes both at once.
	 */
	CheckBox ckbAutoPlay;
	/** 选择标题后自动播放 */
	boolean isAutoPlay = true;
	
	/**
	 * Set only inside the drawer callbacks, so it follows the drawer's settled state; toggle and
	 * the back key read it to pick open or close.
	 */
	boolean slidingMenuOpened = false;
	
	/**
	 * Created in onCreate; this one and playContentFragment become the two pager pages, while
	 * playerLocalResourceFragment is placed in the drawer container.
	 */
	PlayListFragment playListFragment;
	PlayerLocalResourceFragment playerLocalResourceFragment;
	PlayContentFragment playContentFragment;
	ImageView ivDict;

	FrameLayout fl_menu;
	
	/**
	 * Both popups are built with the full screen width, and their item ids are the values their
	 * switch statements test.
	 */
	private PopMenu popShareMenu;
	private PopDownMenu popDownMenu;
	private TabHost tabHost;
	ViewPager viewPager;
	PagerAdapter pagerAdapter;
	/**
	 * Its length sets the tab count, which must equal the two pager pages, because tab index and
	 * page index are passed to each other unchanged.
	 */
	String[] titles = new String[2];	
	/**
	 * Runs on the main thread; MyHandlerCallback handles progress updates and tab switches, and
	 * the receiver also posts its delayed finish here.
	 */
	Handler handler = new Handler(new MyHandlerCallback());
	/** 当菜单打开的时候触发 */
	ActionBarDrawerToggle mDrawerToggle;
	/** 抽屉菜单控件 */
	DrawerLayout mDrawerLayout;

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findViewById call below, or every lookup returns null.
		setContentView(R.layout.activity_player);
		// 定义工具栏选项卡标题
		titles[0] = getString(R.string.player_card0);
		titles[1] = getString(R.string.player_card1);
		DBManager.getInstance().init(getApplicationContext());
		// 动态获取屏幕宽高
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Full screen width in pixels, given to both popup menus.
		final int popWidth = dm.widthPixels;		
		// 配置分享菜单
		this.popShareMenu = new PopMenu(this, new PopMenu.IPopMenuListener() {
			@Override
			public void itemClick(int id) { 
				Catelog catelog = playContentFragment.getCatelog();
				if (catelog == null) { 
					showToast(R.string.tip0);
					return;
				}
				String wxWord = "";
				switch (id) {
				case 0:
					Uri uri = Uri.parse(catelog.getUrl());
					Intent intent = new Intent(Intent.ACTION_VIEW,uri);  
					startActivity(intent);
					break;
				case 2:
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");	
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
					shareIntent.putExtra(Intent.EXTRA_TEXT, catelog.getUrl());
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
					break;
				case 3:
					sendToWX(false, wxWord, catelog);
					break;
				case 4:
					sendToWX(true, wxWord, catelog);
					break;
				default:
					break;
				} 
			}  
		}, popWidth);		
		popShareMenu.addItem(new PopMenuItem(0, R.drawable.ic_clock_logo, getString(R.string.share_menu0)));
		popShareMenu.addItem(new PopMenuItem(2, R.drawable.ic_clock_logo, getString(R.string.share_menu1)));
		popShareMenu.addItem(new PopMenuItem(3, R.drawable.ic_clock_logo, getString(R.string.share_menu2)));
		popShareMenu.addItem(new PopMenuItem(4, R.drawable.ic_clock_logo, getString(R.string.share_menu3)));
		// 配置延时停止菜单
		this.popDownMenu = new PopDownMenu(this, new PopDownMenu.IPopMenuListener() {
			@Override
			public void itemClick(int id) {
				if (mediaPlayerService == null) {
					return;
				}
				switch (id) {
				case 0:
					mediaPlayerService.startPauseClock(7200);
					ivPauseClock.setImageResource(R.drawable.ic_pause_clock_open);
					break;
				case 1:
					mediaPlayerService.startPauseClock(3600);
					ivPauseClock.setImageResource(R.drawable.ic_pause_clock_open);
					break;
				case 2:
					mediaPlayerService.startPauseClock(1800);
					ivPauseClock.setImageResource(R.drawable.ic_pause_clock_open);
					break;
				case 3:
					mediaPlayerService.startPauseClock(1200);
					ivPauseClock.setImageResource(R.drawable.ic_pause_clock_open);
					break;
				case 4:
					mediaPlayerService.startPauseClock(600);
					ivPauseClock.setImageResource(R.drawable.ic_pause_clock_open);
					break;
				case 6:
					mediaPlayerService.cancelPauseClock();
					ivPauseClock.setImageResource(R.drawable.ic_pause_clock);
					break;
				default:
					break;
				}
			} 			
		}, popWidth,getString(R.string.time_tip));
		popDownMenu.addItem(new PopMenuItem(0, R.drawable.ic_clock_logo, getString(R.string.time4)));
		popDownMenu.addItem(new PopMenuItem(1, R.drawable.ic_clock_logo, getString(R.string.time3)));
		popDownMenu.addItem(new PopMenuItem(2, R.drawable.ic_clock_logo, getString(R.string.time2)));		
		popDownMenu.addItem(new PopMenuItem(3, R.drawable.ic_clock_logo, getString(R.string.time1)));
		popDownMenu.addItem(new PopMenuItem(4, R.drawable.ic_clock_logo, getString(R.string.time0)));	
		popDownMenu.addItem(new PopMenuItem(6, R.drawable.ic_clock_logo, getString(R.string.cancel)));

		
		// The menu listener above reads ivPauseClock only when an item is clicked, and by then
		// this lookup has already run.
		ivPauseClock = (ImageView) findViewById(R.id.iv_pause_clock);		
		// 配置工具栏
		tvAppTitle = (TextView) findViewById(R.id.tv_app_title); 
		ivLocal = (ImageView) findViewById(R.id.iv_local);
		ivDict = (ImageView) findViewById(R.id.iv_dict);
		ivShare = (ImageView) findViewById(R.id.iv_share);
		tvTime = (TextView) findViewById(R.id.tv_time);
		tvTotalTime = (TextView) findViewById(R.id.tv_total_time);
		skbTime = (SeekBar) findViewById(R.id.skb_time);
		ivMode = (ImageView) findViewById(R.id.iv_mode);
		ivPlay = (ImageView) findViewById(R.id.iv_play);
		ivPrevious = (ImageView) findViewById(R.id.iv_previous);
		ivNext = (ImageView) findViewById(R.id.iv_next);
		llNight = (LinearLayout) findViewById(R.id.ll_night);
		ckbAutoPlay = (CheckBox) findViewById(R.id.ckb_auto_play);
		layoutToolBar = (RelativeLayout) findViewById(R.id.layout_toolbar);
		llControls = (LinearLayout) findViewById(R.id.ll_controls);
		llTime = (LinearLayout) findViewById(R.id.ll_time);
		
		// The "config" file holds the auto_play, play_mode and night_mode settings used across
		// this screen.
		SharedPreferences sharedPreference = getSharedPreferences("config", MODE_PRIVATE);		
		isAutoPlay = sharedPreference.getBoolean("auto_play", true);
		// 恢复自动播放设置
		ckbAutoPlay.setChecked(isAutoPlay);
		// apply() saves in the background; the field changes at once, so the next list selection
		// already follows the new setting.
		ckbAutoPlay.setOnCheckedChangeListener((buttonView,isChecked)->{
			SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
			editor.putBoolean("auto_play", isChecked);
			editor.apply();
			isAutoPlay = isChecked;
			if (isAutoPlay) {
				showToast("开启自动播放音频");
			} else {
				showToast("禁止自动播放音频");
			}
		});
		
		ivShare.setOnClickListener((view) -> popShareMenu.showAsDropDown(view));
		ivPauseClock.setOnClickListener((view) -> popDownMenu.showAsDropDown(view)); 		
		
		// Restored into the static Commons.playMode, so any code reading it sees the saved mode;
		// an unknown value matches no case and keeps the layout's icon.
		Commons.playMode = sharedPreference.getInt("play_mode", Commons.PLAY_MODE_LOOP);
		switch (Commons.playMode) {
		case Commons.PLAY_MODE_LOOP:
			ivMode.setImageResource(R.drawable.player_mode_loop);
			break;
		case Commons.PLAY_MODE_ORDER:
			ivMode.setImageResource(R.drawable.player_mode_order);
			break;
		case Commons.PLAY_MODE_RANDOM:
			ivMode.setImageResource(R.drawable.player_mode_random);
			break;
		case Commons.PLAY_MODE_SINGLE:
			ivMode.setImageResource(R.drawable.player_mode_single);
			break;
		default:
			break;
		}
		// Steps to the next mode constant and wraps to PLAY_MODE_LOOP after PLAY_MODE_SINGLE, so
		// from SINGLE the next click gives LOOP. commit() writes synchronously before the click
		// returns.
		ivMode.setOnClickListener((view) -> {
			Commons.playMode++;
			if (Commons.playMode > Commons.PLAY_MODE_SINGLE) {
				Commons.playMode = Commons.PLAY_MODE_LOOP;
			}
			switch (Commons.playMode) {
			case Commons.PLAY_MODE_LOOP:
				ivMode.setImageResource(R.drawable.player_mode_loop);
				showToast("列表循环");
				break;
			case Commons.PLAY_MODE_ORDER:
				ivMode.setImageResource(R.drawable.player_mode_order);
				showToast("顺序播放");
				break;
			case Commons.PLAY_MODE_RANDOM:
				ivMode.setImageResource(R.drawable.player_mode_random);
				showToast("随机播放");
				break;
			case Commons.PLAY_MODE_SINGLE:
				ivMode.setImageResource(R.drawable.player_mode_single);
				showToast("单曲循环");
				break;
			default:
				break;
			}
			SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
			editor.putInt("play_mode", Commons.playMode);
			editor.commit();
		});
		// Three paths: with an empty list, the button can only pause. With no valid current item,
		// it starts the first item that has sound. Otherwise it toggles pause or play, based on
		// what the service reports.
		ivPlay.setOnClickListener((view) -> {
			// 列表为空的时候，所有请求均无效
			if (Commons.playList.size() == 0) {
				// 如果正在播放，则将其暂停
				if (mediaPlayerService != null && mediaPlayerService.isPlaying()) {
					Intent intent = new Intent(PlayerActivity.this,MediaPlayerService.class);
					intent.putExtra("msg", Commons.MEDIA_PLAYER_PAUSE);
					startService(intent);
					ivPlay.setImageResource(R.drawable.player_play);
				} else {
					showToast(R.string.tip_no_play_list);
				}
				return;
			}
			// 检查title是否有录音，如果没有，禁止播放，并且提示"没有录音"
			int firstWithSound = -1;
			for (int i = 0; i < Commons.playList.size(); i++) {
				Catelog catelog = Commons.playList.get(i);
				if (catelog.isHasSound()) {
					firstWithSound = i;
					break;
				}
			}
			if (firstWithSound == -1) {
				showToast(R.string.tip_no_play_list);
				return;
			}
			// A position of -1 or past the list end, for example after the list shrank, counts as
			// nothing selected. The first item with sound is selected in the list and content, the
			// content page is shown, and PLAYNEW starts it.
			if (Commons.currentPosition == -1 || Commons.currentPosition >= Commons.playList.size()) {
				Commons.currentPosition = firstWithSound;
				playListFragment.setCurrentPosition(Commons.currentPosition);
				Catelog catelog = Commons.playList.get(Commons.currentPosition);
				if (catelog == null){
					return;
				}
				playContentFragment.setCatelog(catelog);
				// 切换到内容界面
				viewPager.setCurrentItem(1,true);				
				ivPlay.setImageResource(R.drawable.player_pause);
				// 播放列表中第一个有录音的标题
				Intent intent = new Intent(PlayerActivity.this,MediaPlayerService.class);
				intent.putExtra("msg", Commons.MEDIA_PLAYER_PLAYNEW);
				intent.putExtra("catelog", Commons.playList.get(Commons.currentPosition));
				startService(intent);
				// 直接退出
				return;
			}
			// When the service is not yet bound, isPlaying cannot be asked, so this falls to the
			// PLAY branch.
			Intent intent = new Intent(PlayerActivity.this,MediaPlayerService.class);
			// 在播放，并且当前播放列表有可以播放的录音
			if (mediaPlayerService != null && mediaPlayerService.isPlaying()) {
				// 切换为播放图标，并执行暂停播放指令
				ivPlay.setImageResource(R.drawable.player_play);
				intent.putExtra("msg", Commons.MEDIA_PLAYER_PAUSE);
				startService(intent);
			} else {
				// 切换为暂停图标，并执行开始播放指令
				ivPlay.setImageResource(R.drawable.player_pause); 
				intent.putExtra("msg", Commons.MEDIA_PLAYER_PLAY);
				startService(intent);
			}
		});
		/** 点击快退 */
		ivPrevious.setOnClickListener((view) -> {
			// Acts only when bound and the service reports a position and duration above zero. It
			// seeks back 5000 only when the result stays above zero: at 12000 it seeks to 7000, at
			// 3000 it does nothing.
			if (mediaPlayerService != null && mediaPlayerService.getCurrentPosition() > 0 && mediaPlayerService.getDuration() > 0) {
				// 如果当前移动位置大于一定时长，则直接移动
				if (mediaPlayerService.getCurrentPosition() - 5000 > 0) {
					int progress = mediaPlayerService.getCurrentPosition() - 5000;
					Intent intent = new Intent(PlayerActivity.this,MediaPlayerService.class);
					intent.putExtra("msg", Commons.MEDIA_PLAYER_SET_PROGRESS);
					intent.putExtra("progress", progress);
					startService(intent);
				}
			}
		});
		/** 点击快进 */
		ivNext.setOnClickListener((view) -> {
			// It seeks forward only when the target stays below the duration: with a duration of
			// 60000, a position of 57000 would give 62000, so nothing is sent.
			if (mediaPlayerService != null && mediaPlayerService.getCurrentPosition() > 0 && mediaPlayerService.getDuration() > 0) {
				// 如果当前移动位置小于音乐总时长，则直接移动
				if (mediaPlayerService.getCurrentPosition() + 5000 < mediaPlayerService.getDuration()) {
					int progress = mediaPlayerService.getCurrentPosition() + 5000;
					Intent intent = new Intent(PlayerActivity.this,MediaPlayerService.class);
					intent.putExtra("msg", Commons.MEDIA_PLAYER_SET_PROGRESS);
					intent.putExtra("progress", progress);
					startService(intent);
				}
			}
		});
		/** 点击应用程序标题，返回上一界面 */
		tvAppTitle.setOnClickListener((view) -> {
			finish();
			overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
		});
		// Progress goes to the service only when the drag ends, so dragging sends one seek instead
		// of many. The bar's max is the service's total, so progress shares its units.
		skbTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { 
				Log.d(TAG, "onStopTrackingTouch");
				int progress = seekBar.getProgress();
				Intent intent = new Intent(PlayerActivity.this,MediaPlayerService.class);
				intent.putExtra("msg", Commons.MEDIA_PLAYER_SET_PROGRESS);
				intent.putExtra("progress", progress);
				startService(intent);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
		});
		/** 弹出词典 */
		ivDict.setOnClickListener((view) -> new AlertDict(this).show());
		ivLocal.setOnClickListener((view) -> toggle());			
		// 配置抽屉菜单控件
		fl_menu = (FrameLayout) findViewById(R.id.fl_menu);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		// Closing the drawer refreshes the play list, and opening it refreshes local resources, so
		// each shows current data when it comes into view.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				playListFragment.refresh();
				slidingMenuOpened = false;
			}			
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				playerLocalResourceFragment.refresh();
				slidingMenuOpened = true;
			}			
		};
		try{
			// 同步状态
			mDrawerToggle.syncState();
			mDrawerLayout.setDrawerListener(mDrawerToggle);
		} catch (NullPointerException e) {
			// DO NOTHING
		} 
		/* 加载左边抽屉菜单 */
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		playerLocalResourceFragment = new PlayerLocalResourceFragment();
		fragmentTransaction.replace(R.id.fl_menu, playerLocalResourceFragment);
		fragmentTransaction.commit();
		playerLocalResourceFragment.setListener(() -> toggle());
		// 实例化播放内容界面
		playContentFragment = new PlayContentFragment();
		playListFragment = new PlayListFragment();
		// When the content fragment asks to hide chrome, the toolbar, tab widget, seek bar,
		// controls and time row all go or come back together. tabHost is assigned further down in
		// onCreate, so this lambda depends on being called only after onCreate has finished.
		playContentFragment.setListener((hide) -> {
			// 如果可以隐藏
			if (hide == true) {
				layoutToolBar.setVisibility(View.GONE);
				tabHost.getTabWidget().setVisibility(View.GONE);
				this.skbTime.setVisibility(View.GONE);
				this.llControls.setVisibility(View.GONE);
				this.llTime.setVisibility(View.GONE);
			}
			else {
				layoutToolBar.setVisibility(View.VISIBLE);
				tabHost.getTabWidget().setVisibility(View.VISIBLE);
				this.skbTime.setVisibility(View.VISIBLE);
				this.llControls.setVisibility(View.VISIBLE);
				this.llTime.setVisibility(View.VISIBLE);
			}
		});
		// Selecting a title shows it and switches to the content page. With sound, auto play
		// starts it with PLAYNEW; otherwise SET_CATELOG loads it without playing. Without sound,
		// playback stops, the bar resets to 0 and the play button is disabled until a title with
		// sound is picked.
		playListFragment.setListener((catelog) -> {
			Log.d(TAG, catelog.getId() + "");
			playContentFragment.setCatelog(catelog);
			viewPager.setCurrentItem(1, true);
			// 判断当前选择的catelog是否有录音
			boolean hasSound = catelog.isHasSound();
			if (hasSound == true) {
				if (isAutoPlay) {
					// 播放catelog
					Intent intent = new Intent(PlayerActivity.this, MediaPlayerService.class);
					intent.putExtra("msg", Commons.MEDIA_PLAYER_PLAYNEW);
					intent.putExtra("catelog", catelog);
					startService(intent);
					ivPlay.setImageResource(R.drawable.player_pause);
				} else {
					// 不自动播放catelog
					Intent intent = new Intent(PlayerActivity.this, MediaPlayerService.class);
					intent.putExtra("msg", Commons.MEDIA_PLAYER_SET_CATELOG);
					intent.putExtra("catelog", catelog);
					startService(intent);
					ivPlay.setImageResource(R.drawable.player_play);
				}
				this.ivPlay.setEnabled(true);
			} else {
				// 没有录音，执行停止播放
				Intent intent = new Intent(PlayerActivity.this, MediaPlayerService.class);
				intent.putExtra("msg", Commons.MEDIA_PLAYER_STOP);
				startService(intent);
				this.skbTime.setProgress(0);
				this.ivPlay.setImageResource(R.drawable.player_play);
				this.ivPlay.setEnabled(false);				
			}
		});
		// 设置选项卡，添加多个选项卡
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		viewPager = (ViewPager) findViewById(R.id.pager);
		// A tab click moves the pager to the same index. When a swipe starts settling, the pager's
		// index goes through the handler to the tab. The resulting onTabChanged asks for the page
		// already showing, so the two do not loop.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				viewPager.setCurrentItem(tabHost.getCurrentTab());
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// 页面滑动进入归位阶段时，同步切换选项卡
				if (state == ViewPager.SCROLL_STATE_SETTLING) { // View Pager State SETTLING
					int currentPagerIndex = viewPager.getCurrentItem();
					viewPager.getCurrentItem();
					Message msg = handler.obtainMessage(MSG_SWITCH_TAB);
					msg.arg1 = currentPagerIndex;
					handler.sendMessage(msg);
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
			}
		});
		// Tags are "1" and "2"; the index argument to getTabItemView is not used by that method,
		// so only the title differs between tabs.
		for (int i = 0; i < titles.length; i++) {
			TabHost.TabSpec spec = tabHost.newTabSpec(String.valueOf(i + 1)).setIndicator(getTabItemView(0, titles[i]));
			spec.setContent(new DummyTabFactory(PlayerActivity.this));
			spec.getTag();
			tabHost.addTab(spec);
		}
		// 延迟设置适配器，和服务启动
		final Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() {				
			@Override
			public void run() {
				if (isDestroyed()) {
					return;
				}
				ArrayList<Fragment> fragments = new ArrayList<Fragment>();
				fragments.add(playListFragment);
				fragments.add(playContentFragment);
				pagerAdapter = new PagerAdapter(getSupportFragmentManager(), fragments);
				viewPager.setAdapter(pagerAdapter);
				Intent serviceIntent = new Intent(PlayerActivity.this, MediaPlayerService.class);
				startService(serviceIntent);
				bound = bindService(serviceIntent, connection, BIND_AUTO_CREATE);
			}
		}, 200);
		new GDTBanner(this);
	}
	
	/**
	 * Null until onServiceConnected and again after a disconnect; every use in this class either
	 * checks for null first or follows the assignment.
	 */
	MediaPlayerService mediaPlayerService;
	/** Whether the delayed runnable has bound the service, so onDestroy may unbind it. */
	private boolean bound = false;
	/**
	 * Inflates with no parent, so the caller decides where the indicator view is attached.
	 */
	public View getTabItemView(int index, String title) {
		LinearLayout view = (LinearLayout) LayoutInflater.from(PlayerActivity.this).inflate(R.layout.tab_item_player, null);
		TextView textView = (TextView) view.findViewById(R.id.tv_name);
		textView.setText(title);
		return view;
	}
	/** 返回键：菜单打开时关闭菜单，否则退出当前界面 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 lets only the first press of a held key act: the first press closes
		// an open drawer, and otherwise leaves the screen with the slide-out animation.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (slidingMenuOpened) {
				mDrawerLayout.closeDrawer(fl_menu);
				return true;
			}
			finish();
			overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
			return true;        
        }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so state broadcasts arrive only while the
		// screen is in front; each resume registers a new receiver instance.
		if (mediaPlayerReceiver != null) {
			unregisterReceiver(mediaPlayerReceiver);
		}	
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// bound is true only if the delayed runnable ran and bindService succeeded; a screen
		// closed within the first 200 ms never bound and skips the unbind.
		if (connection != null && bound) {
			unbindService(connection);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// The receiver is created and registered on every resume, and the night-mode notice is
		// reread here, so a change made on another screen shows on return.
		this.mediaPlayerReceiver = new MediaPlayerReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Commons.MEDIAPLAY_RECEIVER);
		registerReceiver(mediaPlayerReceiver, intentFilter);
		// 夜间模式提示信息显示
		SharedPreferences sharedPreference = getSharedPreferences("config", MODE_PRIVATE);
		boolean is_night_enabled = sharedPreference.getBoolean("night_mode", false);
		if (is_night_enabled) {
			this.llNight.setVisibility(View.VISIBLE);
		} else {
			this.llNight.setVisibility(View.GONE);
		}
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/** 计算当前播放时长 */
	private String calcTime(int progress) {
		if (progress == 0) {
			return "0:00";
		}
		int timeCount = progress / 1000; // 得到总秒数
		int min = timeCount / 60; // 得到总分钟数
		int sec = timeCount % 60; // 得到剩下的秒数		
		String timeString;
		if (sec < 10)
			timeString = min + ":0" + sec;
		else
			timeString = min + ":" + sec;
		return timeString;
	}
	
	/**
	 * Pinch state: oldDist is the finger spacing when the second finger touched, scale is the
	 * latest relative change, and mode marks a zoom in progress.
	 */
	float oldDist;
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mode = NONE;
	float scale = 0.0f;

	/**
	 * Watches every touch before the child views, but only on the content page. A second finger
	 * more than 10 px from the first starts a zoom and turns text selection off. Each move sets
	 * scale to (new spacing - oldDist) / 100, so 200 to 350 px gives 1.5, and the move is consumed
	 * so the page does not scroll. Lifting a finger ends the zoom with the last scale.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		/** 仅在内容页处理双指缩放 */
		if (viewPager.getCurrentItem() == 1) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			/** 多点触屏 */
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				if (oldDist > 10f) {
					mode = ZOOM;
					playContentFragment.changeTextSelectable(false);
					playContentFragment.zoomStart();
				}
				break;
			/** 多点松开 */
			case MotionEvent.ACTION_POINTER_UP:
				if (mode == ZOOM) {
					playContentFragment.zoomEnd(scale);
				}
				playContentFragment.changeTextSelectable(true);
				mode = NONE;
				break;
			/** 按下屏幕时 */
			case MotionEvent.ACTION_DOWN:
				mode = DRAG;
				break;
			/** 抬起屏幕时 */
			case MotionEvent.ACTION_UP:
				break;
			/** 触屏移动时 */
			case MotionEvent.ACTION_MOVE:
				if (mode == ZOOM) {
					float newDist = spacing(event);
					scale = (newDist - oldDist) / 100.0f;
					playContentFragment.zoom(scale);
					return true;
				}
				break;
			default:
				break;
			}
		}
		return super.dispatchTouchEvent(event);
	}
	/** 两点的距离 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	/** 计算长按事件 */
	private boolean isLongPressed(float lastX, float lastY, float thisX, float thisY, long lastDownTime, long thisEventTime, long longPressTime) {
		float offsetX = Math.abs(thisX - lastX);
		float offsetY = Math.abs(thisY - lastY);
		long intervalTime = thisEventTime - lastDownTime;
		if (offsetX <= 10 && offsetY <= 10 && intervalTime >= longPressTime) {
			return true;
		}
		return false;
	}

	/**
	 * Both overloads build the same styled toast view; one takes literal text and the other a
	 * string resource.
	 */
	private void showToast(String msg) {
		Toast toast = new Toast(this);
		TextView textView = new TextView(this);
		textView.setBackgroundColor(getResources().getColor(R.color.vv_dark_blue));
		int padding = getResources().getDimensionPixelSize(R.dimen.toast_text_padding);
		textView.setPadding(padding, padding, padding, padding);
		textView.setText(msg);
		textView.setTextColor(getResources().getColor(R.color.white));
		toast.setView(textView);
		toast.show();
	}
	private void showToast(int resId) {
		Toast toast = new Toast(this);
		TextView textView = new TextView(this);
		textView.setBackgroundColor(getResources().getColor(R.color.vv_dark_blue));
		int padding = getResources().getDimensionPixelSize(R.dimen.toast_text_padding);
		textView.setPadding(padding, padding, padding, padding);
		textView.setText(resId);
		textView.setTextColor(getResources().getColor(R.color.white));
		toast.setView(textView);
		toast.show();
	}

	private IWXAPI api; 
	/**
	 * Called on every send, so each share creates a new API instance and registers it again.
	 */
	private void regToWx() { 
		//通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, Commons.APP_ID, true); 
		//将该app注册到微信
		api.registerApp(Commons.APP_ID);
	}

	/**
	 * wxWord is not read. When openWXApp returns false, a toast is shown and nothing is sent.
	 * Otherwise a music message is built: the page link comes from the catelog URL, both data URLs
	 * are the sound URL, and the description is the title. isTimelineOnly picks the timeline scene
	 * over a chat session.
	 */
	private void sendToWX(boolean isTimelineOnly, String wxWord, Catelog mCatelog) {
		regToWx(); 
		api.handleIntent(getIntent(), new IWXAPIEventHandler() {
			@Override
			public void onResp(BaseResp resp) {
				System.out.println("onResp(BaseResp arg0)");
			}
			@Override
			public void onReq(BaseReq req) {
				System.out.println("onReq(BaseReq arg0)");
			} 
		});
		//启动微信
		if (!api.openWXApp()) {
			Toast.makeText(this, "未安装微信客户端", Toast.LENGTH_SHORT).show();
			return;
		}
		WXMusicObject musicObj = new WXMusicObject();
		// The share link is the last path segment of the catelog URL without its extension, e.g.
		// ".../lessons/word-1.html" gives "word-1". A segment without an extension is taken whole.
		String segment = mCatelog.getUrl().substring(mCatelog.getUrl().lastIndexOf("/") + 1);
		musicObj.musicUrl = "http://m.51voa.com/" + (segment.contains(".") ? segment.substring(0, segment.lastIndexOf(".")) : segment); // 音乐网页链接
		musicObj.musicDataUrl = mCatelog.getSoundURL();
		musicObj.musicLowBandDataUrl = mCatelog.getSoundURL();
		musicObj.musicLowBandUrl = mCatelog.getUrl();
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = musicObj;
		msg.title = "VOA English";
		msg.description = mCatelog.getTitle(); 
		// The launcher icon is encoded as the thumbnail and recycled inside bmpToByteArray, so
		// this Bitmap must not be used afterwards.
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher120);
		msg.thumbData = bmpToByteArray(thumb, true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("music");
		req.message = msg;
		if (isTimelineOnly) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		api.sendReq(req);
	}
	
	/**
	 * Prefixes the current time in milliseconds with the type, giving "music" followed by digits;
	 * a null type yields only the digits.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	/**
	 * Relies on slidingMenuOpened, which changes only after the drawer finishes moving, so a
	 * second call during the animation repeats the first request.
	 */
	private void toggle() {
		if (slidingMenuOpened) {
			mDrawerLayout.closeDrawer(fl_menu);
		} else {
			mDrawerLayout.openDrawer(fl_menu);
		}
	}
	
	/**
	 * Encodes as PNG, which is lossless, so the quality value of 100 has no effect. The bitmap is
	 * recycled after compress, when the bytes are already in the stream. Closing a
	 * ByteArrayOutputStream has no effect, so ignoring its exception loses nothing.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
		}
		return result;
	}
	
	/** 接收播放服务发出的状态广播 */
	MediaPlayerReceiver mediaPlayerReceiver;
	/**
	 * Handles only Commons.MEDIAPLAY_RECEIVER. Progress updates are passed on only while bound and
	 * playing, so a paused player leaves the bar where it stopped. Start, pause and stop set the
	 * play icon. A catelog change reloads the content from the service. When the pause clock
	 * expires, the icon resets and the screen closes 2000 ms later.
	 */
	private class MediaPlayerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == null) {
				return;
			}
			if (intent.getAction().equals(Commons.MEDIAPLAY_RECEIVER)) {
				Bundle bundle = intent.getExtras();
				// Bundle.getInt returns 0 for a missing "state", and that is handled like any
				// other code that no case matches.
				int state = bundle.getInt("state");
				switch (state) {
				case Commons.BROADCAST_MSG_MEDIA_PLAYER_UPDATE:
					// 正在播放时，更新进度条信息
					if (mediaPlayerService == null) {
						break;
					}
					if (mediaPlayerService.isPlaying() == false) {
						break;
					}
					Message msg = handler.obtainMessage(MSG_UPDATE_PLAYER);
					msg.setData(bundle);
					handler.sendMessage(msg);
					break;
				case Commons.BROADCAST_MSG_MEDIA_PLAYER_START:
					ivPlay.setImageResource(R.drawable.player_pause);
					break;
				case Commons.BROADCAST_MSG_MEDIA_PLAYER_PAUSE:
					ivPlay.setImageResource(R.drawable.player_play);
					break;
				case Commons.BROADCAST_MSG_MEDIA_PLAYER_STOP:
					ivPlay.setImageResource(R.drawable.player_play);
					break;
				case Commons.BROADCAST_MSG_UPDATE_CATELOG:
					// 刷新当前播放的内容
					if (mediaPlayerService == null) {
						break;
					}
					Catelog catelog = mediaPlayerService.getCatelog();
					if (catelog != null) {
						playContentFragment.setCatelog(catelog);
					}
					break;
				case Commons.BROADCAST_MSG_PAUSE_CLOCK_TIME_OUT:
					// 延时停止到时，稍后关闭界面
					ivPauseClock.setImageResource(R.drawable.ic_pause_clock);
					handler.postDelayed(new Runnable(){	
						@Override
						public void run() { 
							finish();
						}}, 2000);
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Runs on the main thread, so both messages may touch views; it returns true for every
	 * message, including unknown ones.
	 */
	class MyHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// 更新进度条
			case MSG_UPDATE_PLAYER:
				// The max is set before the progress because SeekBar clamps progress to the
				// current max; in the other order a new, longer track would show a clipped
				// position. The list highlight follows catelogId, and lyrics follow progress.
				Bundle bundle = msg.getData();
				int currentCatelogId = bundle.getInt("catelogId");
				int progress = bundle.getInt("progress");
				int total = bundle.getInt("total");
				skbTime.setMax(total);
				skbTime.setProgress(progress);
				playListFragment.setCurrentId(currentCatelogId);
				tvTotalTime.setText(calcTime(total));
				tvTime.setText(calcTime(progress));
				playContentFragment.updateLrc(progress);				
				break;
			case MSG_SWITCH_TAB:
				// 通知选项卡 改变
				TabWidget w = tabHost.getTabWidget();
				int oldFocusability = w.getDescendantFocusability();
				w.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				tabHost.setCurrentTab(msg.arg1);
				w.setDescendantFocusability(oldFocusability);
				break;			
			default:				
				break;
			}
			return true;
		}
	}

	/**
	 * Gives each tab an empty, zero-minimum view, because the visible pages come from the
	 * ViewPager, not from the TabHost.
	 */
	static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public DummyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View view = new View(mContext);
			view.setMinimumWidth(0);
			view.setMinimumHeight(0);
			return view;
		}
	}
	
	/**
	 * Connect and disconnect set mediaPlayerService, which the rest of the screen null-checks.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisconnected(ComponentName name)");
			mediaPlayerService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected(ComponentName name, IBinder service)");
			// 回调的时候，还需要加载当前播放的catelog
			mediaPlayerService = ((MediaPlayerService.MediaPlayerBinder) service).getService();
			if (mediaPlayerService.isPlaying()){
				ivPlay.setImageResource(R.drawable.player_pause);
			} else {
				ivPlay.setImageResource(R.drawable.player_play);
			}
			if (mediaPlayerService.isOpenPauseClock()) {
				ivPauseClock.setImageResource(R.drawable.ic_pause_clock_open);
			} else {
				ivPauseClock.setImageResource(R.drawable.ic_pause_clock);
			}
			Catelog catelog = mediaPlayerService.getCatelog();
			if (catelog != null) {
				playListFragment.setCurrentId(catelog.getId());
				playContentFragment.setCatelog(catelog);
			}
			int progress = mediaPlayerService.getCurrentPosition();
			int total = mediaPlayerService.getDuration();
			skbTime.setMax(total);
			skbTime.setProgress(progress);
			tvTotalTime.setText(calcTime(total));
			tvTime.setText(calcTime(progress));
			// A "showTxt" extra opens the content page without animation; it runs after the
			// catelog is set, so the page shows the current title.
			if (getIntent().getBooleanExtra("showTxt", false)){
				tabHost.setCurrentTab(1);
				viewPager.setCurrentItem(1, false);
			}
		}
	};	
	
	
	
	/**
	 * Returns the activity's own fragment instances in list order, so page 0 is the play list and
	 * page 1 the content, and the activity's fields refer to the fragments that are shown.
	 */
	class PagerAdapter extends FragmentStatePagerAdapter {
		ArrayList<Fragment> fragments = new ArrayList<>();

		public PagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}
}
