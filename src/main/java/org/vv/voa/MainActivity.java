/*
 * Runs the app's main screen: a drawer menu beside a content area that holds either the home
 * fragment or a category fragment, under a title bar with play, refresh, download and player
 * buttons. onCreate wires the menu callbacks, swaps fragments into the content area, binds the
 * download and media player services, registers receivers for network and player-state broadcasts
 * and sets the reminder from preferences. The play button, the player binding, onResume and the
 * player-state receiver all set the same play/pause icon, while the shared Commons play list and
 * current position decide what a tap starts. The drawer's open flag, kept by the drawer callbacks,
 * steers the back key and menu actions. onDestroy cancels downloads, clears in-progress records,
 * stops the player service and closes the database last.
 */
package org.vv.voa;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import org.vv.business.GDTBanner;
import org.vv.dao.DBManager;
import org.vv.data.Commons;
import org.vv.download.DownloadService;
import org.vv.notification.NotificationUtils;
import org.vv.vo.SecondCategory;

/**
 * 主Activity
 */
public class MainActivity extends FragmentActivity {

	private static final String TAG = "MainActivity";
	DrawerLayout mDrawerLayout;
	FrameLayout fl_menu;
	ActionBarDrawerToggle mDrawerToggle;
	TextView tvNetwork;
	TextView tvAppTitle;
	ImageView ivRefresh, ivDownload, ivPlayer;
	ImageView ivPlay;
	MainFragment mainFragment;
	/**
	 * catelogFragment is set when a menu item opens a category and cleared by the home fragment's
	 * click callback; refresh and the download-manager result only act while it is non-null.
	 */
	CatelogFragment catelogFragment;
	/** 默认不显示网络状态 **/
	boolean isShowNetworkState = false;
	/**
	 * Set only while the download binding is connected; it is null before the connection and after
	 * a disconnect, so each use checks it.
	 */
	DownloadService downloadService;
	/**
	 * Created by the IMPORT_START message, resized and advanced by IMPORT_STEP, and dismissed by
	 * IMPORT_COMPLETE if still showing.
	 */
	ProgressDialog importProgressDialog;
	/** 导入数据 **/
	private static final int IMPORT_START = 0x6000;
	private static final int IMPORT_STEP = 0x6001;
	private static final int IMPORT_COMPLETE = 0x6002;
	/**
	 * Matched in onActivityResult to recognise a return from DownloadManagerActivity.
	 */
	private static final int REQUEST_CODE_DOWNLOAD_MANAGER = 0x1000;
	LinearLayout llNight;
	/**
	 * Set by mediaPlayerConnection once bound; null until then, so the play button treats an
	 * unbound player as not playing.
	 */
	MediaPlayerService mediaPlayerService;
	MediaPlayerStateReceiver mediaPlayerStateReceiver;
	NetworkReceiver networkReceiver;
	MenuFragment menuFragment;
	/** 当前是否为打开状态 **/
	boolean slidingMenuOpened = false;

	private ServiceConnection downloadServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisconnected(ComponentName name)");
			downloadService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected(ComponentName name, IBinder service)");
			downloadService = ((DownloadService.DownloadBinder) service).getService();
		}

	};

	/**
	 * On connect the play icon is synced with the service, since playback may already be running
	 * when this activity is created.
	 */
	private ServiceConnection mediaPlayerConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisconnected(ComponentName name)");
			mediaPlayerService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected(ComponentName name, IBinder service)");
			mediaPlayerService = ((MediaPlayerService.MediaPlayerBinder) (service)).getService();
			if (mediaPlayerService.isPlaying()) {
				ivPlay.setBackgroundResource(R.drawable.btn_pause);
			} else {
				ivPlay.setBackgroundResource(R.drawable.btn_play);
			}
		}

	};

	/**
	 * Built in a field initializer, so it uses the looper of the thread constructing the activity
	 * and runs the dialog updates there.
	 */
	Handler handler = new Handler(new MyHandlerCallback());

	class MyHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {

			// Every message, including an unknown what, is reported as handled.
			switch (msg.what) {
			case IMPORT_START:
				importProgressDialog = new ProgressDialog(MainActivity.this);
				importProgressDialog.setTitle(R.string.import_tip0);
				importProgressDialog.setCancelable(false);
				importProgressDialog.setCanceledOnTouchOutside(false);
				importProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				importProgressDialog.show();
				break;
			case IMPORT_STEP:
				// 当前进度
				importProgressDialog.setMax(msg.arg1);
				// arg1 carries the total and arg2 the count done; for example arg1=200 and arg2=50
				// shows the bar at 50 of 200.
				importProgressDialog.setProgress(msg.arg2);
				break;
			case IMPORT_COMPLETE:
				if (importProgressDialog != null && importProgressDialog.isShowing()) {
					importProgressDialog.dismiss();
				}
				showToast(R.string.import_tip1);
				break;
			}
			return true;
		}

	}

	MainFragment.IMainFragmentListener mainFragmentListener = new MainFragment.IMainFragmentListener() {

		@Override
		public void click() {
			// 点击事件，清空CatelogFragment
			if (catelogFragment != null) {
				// Once cleared, the refresh button and the download-manager result no longer reach
				// the category fragment the user left.
				catelogFragment = null;
			}
		}

		@Override
		public void openMenu() {
			toggle();
		}

	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.d(TAG, "onCreate()");
		// 包名必须一致，否则告警
		if (!this.getPackageName().equals("org.vv.voa")) {
			// On a package name mismatch only this warning is shown: no fragments, services,
			// receivers or database setup follow.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.app_modify);
			AlertDialog dialog = builder.create();
			dialog.show();
			return;
		}

		// The database must be initialised before any other DBManager call; the in-progress
		// download records are then cleared, so the list starts empty.
		DBManager.getInstance().init(getApplicationContext());
		DBManager.getInstance().removeAllDownloading();

		tvNetwork = (TextView) this.findViewById(R.id.tv_network);
		tvAppTitle = (TextView) this.findViewById(R.id.tv_app_title);
		// 数据刷新
		ivRefresh = (ImageView) this.findViewById(R.id.iv_refresh);
		ivDownload = (ImageView) this.findViewById(R.id.iv_download);
		ivPlayer = (ImageView) this.findViewById(R.id.iv_player);
		ivPlay = (ImageView) this.findViewById(R.id.iv_play);
		llNight = (LinearLayout) this.findViewById(R.id.ll_night);
		// Refresh stays hidden while the home fragment is shown; opening a category makes it
		// visible and returning home hides it again.
		tvNetwork.setVisibility(View.GONE);
		ivRefresh.setVisibility(View.GONE);
		ivPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With an empty playlist the button can only pause. It sends msg 520, the value
				// marked as pause below, and never starts anything. Before the media player
				// binding connects, nothing counts as playing.
				if (Commons.playList.size() == 0) {
					// 播放列表为空
					if (mediaPlayerService != null && mediaPlayerService.isPlaying()) {
						// 暂停
						Intent it = new Intent(MainActivity.this, MediaPlayerService.class);
						it.putExtra("msg", Commons.MEDIA_PLAYER_PAUSE);
						MainActivity.this.startService(it);
						ivPlay.setBackgroundResource(R.drawable.btn_play);
					} else {
						showToast(R.string.tip_no_play_list);
					}
					return;
				}
				// Finds the first entry that has sound; a list of [no sound, sound, sound] gives
				// position 1, and a list with no sound at all shows the empty-list tip.
				int position = -1;
				for (int i = 0; i < Commons.playList.size(); i++) {
					if (Commons.playList.get(i).isHasSound()) {
						position = i;
						break;
					}
				}
				if (position == -1) {
					showToast(R.string.tip_no_play_list);
					return;
				}
				// A position of -1, or one past the end after the list shrank (5 with only 3
				// items), starts the first playable entry as new; any valid position is paused or
				// resumed instead.
				if (Commons.currentPosition == -1 || Commons.currentPosition >= Commons.playList.size()) {
					Commons.currentPosition = position;
					// 当前位置
					ivPlay.setBackgroundResource(R.drawable.btn_pause);
					Intent it = new Intent(MainActivity.this, MediaPlayerService.class);
					it.putExtra("msg", Commons.MEDIA_PLAYER_PLAYNEW);
					it.putExtra("catelog", Commons.playList.get(Commons.currentPosition));
					MainActivity.this.startService(it);
				} else {
					Intent it = new Intent(MainActivity.this, MediaPlayerService.class);
					// Before the binding connects this branch is skipped, so the tap sends PLAY.
					if (mediaPlayerService != null && mediaPlayerService.isPlaying()) {
						//暂停播放
						ivPlay.setBackgroundResource(R.drawable.btn_play);
						it.putExtra("msg", Commons.MEDIA_PLAYER_PAUSE);
						MainActivity.this.startService(it);
					} else {
						//开始播放
						ivPlay.setBackgroundResource(R.drawable.btn_pause);
						it.putExtra("msg", Commons.MEDIA_PLAYER_PLAY);
						MainActivity.this.startService(it);
					}
				}
			}
		});
		tvAppTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		fl_menu = (FrameLayout) this.findViewById(R.id.fl_menu);
		mDrawerLayout = (DrawerLayout) this.findViewById(R.id.drawer);
		// slidingMenuOpened changes only in these callbacks, so it reflects the drawer once an
		// open or close has finished, not at the moment toggle() is called.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				slidingMenuOpened = false;
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				slidingMenuOpened = true;
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// commit() only schedules the transaction, so the listener below is set on this instance
		// before the fragment attaches.
		menuFragment = new MenuFragment();
		ft.replace(R.id.fl_menu, menuFragment);
		ft.commit();

		menuFragment.setListener(new MenuFragment.IMenuListener() {

			@Override
			public void listItemClick(SecondCategory data) {
				FragmentManager fm = MainActivity.this.getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// Both possible fragments are removed before the replace, so the content area ends
				// up holding only the new category fragment.
				if (mainFragment != null) {
					ft.remove(mainFragment);
				}
				if (catelogFragment != null) {
					ft.remove(catelogFragment);
				}
				catelogFragment = CatelogFragment.newInstance(data);
				ft.replace(R.id.layout, catelogFragment);
				// commitAllowingStateLoss lets this run even after the state was saved, at the
				// cost that the change may be lost if the activity is later restored.
				ft.commitAllowingStateLoss();
				toggle();
				ivRefresh.setVisibility(View.VISIBLE);
			}

			@Override
			public void ivExit() {
				exitDialog();
			}

			@Override
			public void ivHomeClick() {
				toggle();
				// A new home fragment is made on every click, so the listener has to be attached
				// again each time.
				mainFragment = MainFragment.newInstance();
				mainFragment.setListener(mainFragmentListener);
				FragmentManager fm = MainActivity.this.getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				if (catelogFragment != null) {
					ft.remove(catelogFragment);
				}
				ft.replace(R.id.layout, mainFragment);
				ft.commitAllowingStateLoss();
				ivRefresh.setVisibility(View.GONE);
			}

			@Override
			public void ivSettingClick() {
				// The drawer is closed first if open, and the settings screen starts 100 ms later
				// from a new handler on the main thread.
				if (slidingMenuOpened) {
					toggle();
				}
				final Intent it = new Intent(MainActivity.this, SettingActivity.class);
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						MainActivity.this.startActivity(it);
						MainActivity.this.overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
					}
				}, 100);

			}

			@Override
			public void ivAbout() {
				// Same close-then-delay sequence as the settings entry, with the about screen.
				if (slidingMenuOpened) {
					toggle();
				}
				final Intent it = new Intent(MainActivity.this, AboutActivity.class);
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						MainActivity.this.startActivity(it);
						MainActivity.this.overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
					}
				}, 100);
			}

		});

		ivRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a category fragment the tap does nothing, not even the rotation.
				if (catelogFragment != null) {
					//刷新数据
					catelogFragment.refresh();
					//旋转
					Animation refresh = AnimationUtils.loadAnimation(MainActivity.this, R.anim.refresh_rotate);
					ivRefresh.startAnimation(refresh);
				}
			}
		});

		ivDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(MainActivity.this, DownloadManagerActivity.class);
				// Started for a result so that an OK return can refresh the online and local lists
				// in onActivityResult.
				MainActivity.this.startActivityForResult(it, REQUEST_CODE_DOWNLOAD_MANAGER);
			}
		});

		ivPlayer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(MainActivity.this, PlayerActivity.class);
				MainActivity.this.startActivity(it);
				MainActivity.this.overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
			}
		});
		// The home fragment is the initial content; its listener is attached after commit for the
		// same reason as the menu fragment's.
		mainFragment = MainFragment.newInstance();
		FragmentTransaction ft2 = fm.beginTransaction();
		if (catelogFragment != null) {
			ft2.remove(catelogFragment);
		}
		ft2.replace(R.id.layout, mainFragment);
		ft2.commitAllowingStateLoss();
		mainFragment.setListener(mainFragmentListener);

		Intent intentDownload = new Intent(this, DownloadService.class);
		this.bindService(intentDownload, downloadServiceConnection, Service.BIND_AUTO_CREATE);

		Intent it = new Intent(this, MediaPlayerService.class);
		// The player service is started as well as bound, so it keeps running without a binding;
		// onDestroy unbinds and stops it explicitly.
		this.startService(it);
		this.bindService(it, mediaPlayerConnection, Service.BIND_AUTO_CREATE);

		networkReceiver = new NetworkReceiver();
		IntentFilter filter = new IntentFilter();
		// Listens for the app's own network action carrying a boolean "network" extra, not for the
		// system connectivity broadcast.
		filter.addAction("org.vv.intent.action.NETWORK_RECEIVER");
		this.registerReceiver(networkReceiver, filter);

		mediaPlayerStateReceiver = new MediaPlayerStateReceiver();
		IntentFilter mediaPlayerStateFilter = new IntentFilter();
		mediaPlayerStateFilter.addAction(Commons.MEDIAPLAY_RECEIVER);
		this.registerReceiver(mediaPlayerStateReceiver, mediaPlayerStateFilter);

		SharedPreferences sp = this.getSharedPreferences("config", MODE_PRIVATE);
		// Read once per onCreate, so a change to this preference takes effect here only when the
		// activity is created again.
		boolean isNotification = sp.getBoolean("isNotification", true);
		// The reminder is set when enabled and cancelled when not. It is enabled by default when
		// the preference was never written.
		NotificationUtils.setReminder(this.getApplicationContext(), isNotification);

		//展示Banner
		new GDTBanner(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result from the download manager with no category shown does nothing, and it is
		// not passed to super either.
		if (Activity.RESULT_OK == resultCode && requestCode == REQUEST_CODE_DOWNLOAD_MANAGER) {
			if (catelogFragment != null) {
				// 在线/本地文件
				catelogFragment.refreshOnlineLocalCatelog();
			}

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Looks for a service by exact class name among at most 30 running services, so the fully
	 * qualified name such as org.vv.voa.MediaPlayerService must be passed; a service beyond the
	 * first 30 returned is reported as not running.
	 */
	public static boolean isServiceRunning(Context context, String serviceName) {
		ActivityManager serviceManager;
		serviceManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningServiceInfos = serviceManager.getRunningServices(30);
		if (runningServiceInfos.size() <= 0) {
			return false;
		}
		boolean isRunning = false;
		for (int i = 0; i < runningServiceInfos.size(); i++) {
			if (runningServiceInfos.get(i).service.getClassName().equals(serviceName)) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * While downloads are recorded as running, only exit or cancel is offered; otherwise the
	 * dialog also offers rating in the app market and minimising.
	 */
	protected void exitDialog() {

		if (DBManager.getInstance().getAllDownloading().size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dlg_exit);
			builder.setMessage(R.string.dlg_exit_msg);
			builder.setPositiveButton(R.string.dlg_exit, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					MainActivity.this.finish();
				}
			});
			builder.setNegativeButton(R.string.dlg_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dg = builder.create();
			// The window exists only after create(), so the gravity is set between create() and
			// show().
			dg.getWindow().setGravity(Gravity.CENTER);
			dg.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dlg_exit);
			builder.setMessage(R.string.dlg_exit_tip);
			builder.setPositiveButton(R.string.dlg_exit, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					MainActivity.this.finish();
				}
			});
			builder.setNeutralButton(R.string.dlg_support, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// If no app can handle the market link, the exception is swallowed and the
					// dialog simply closes.
					try {
						//打开应用市场
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + MainActivity.this.getPackageName()));
						MainActivity.this.startActivity(intent);
					} catch (Exception ignored) {

					}
				}
			});
			builder.setNegativeButton(R.string.dlg_exit_min, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Moves the whole task to the background without finishing, so the player and
					// download services keep running.
					MainActivity.this.moveTaskToBack(true);
				}
			});
			AlertDialog dg = builder.create();
			dg.getWindow().setGravity(Gravity.CENTER);
			dg.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat count of 0 ignores auto-repeats from a held back key; a first press closes an
		// open drawer, and only a press with the drawer closed asks to exit.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (slidingMenuOpened) {
				toggle();
				return true;
			}
			exitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Both receivers were registered in onCreate and are released before the services and
		// database are torn down.
		this.unregisterReceiver(networkReceiver);
		this.unregisterReceiver(mediaPlayerStateReceiver);
		// 取消正在下载的任务; the service is reachable only while the binding is connected.
		if (downloadService != null) {
			// Tasks are cancelled before the records are cleared, so no running task is left
			// without a database row.
			downloadService.cancelDownloadingAllTask();
		}
		// 清空数据库
		DBManager.getInstance().removeAllDownloading();

		if (mediaPlayerConnection != null) {
			// The player is unbound before stopService, because a service that is both started and
			// bound stops only when it is stopped and has no bindings.
			this.unbindService(mediaPlayerConnection);
		}
		Intent service = new Intent(this, MediaPlayerService.class);
		this.stopService(service);

		if (downloadServiceConnection != null) {
			this.unbindService(downloadServiceConnection);
		}
		Log.d(TAG, "close DB");
		// Closed last, after removeAllDownloading has used it.
		DBManager.getInstance().closeDB();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// 加载数据
		SharedPreferences sp = this.getSharedPreferences("config", MODE_PRIVATE);
		// Preferences are reread on each resume, so changes made in the settings screen apply on
		// return; NetworkReceiver reads isShowNetworkState.
		isShowNetworkState = sp.getBoolean("network_mode", false);
		boolean bnight = sp.getBoolean("night_mode", false);
		llNight.setVisibility(bnight ? View.VISIBLE : View.GONE);

		// Before the binding connects this is skipped; the connection callback sets the icon
		// instead.
		if (mediaPlayerService != null) {
			if (mediaPlayerService.isPlaying()) {
				ivPlay.setBackgroundResource(R.drawable.btn_pause);
			} else {
				ivPlay.setBackgroundResource(R.drawable.btn_play);
			}
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Maps player state broadcasts to the play/pause icon: stop and pause show play, start shows
	 * pause, and any other state leaves the icon unchanged.
	 */
	private class MediaPlayerStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() != null && intent.getAction().equals(Commons.MEDIAPLAY_RECEIVER)) {
				Bundle data = intent.getExtras();
				// 播放器状态
				int msg = data.getInt("state");
				switch (msg) {
				case Commons.BROADCAST_MSG_MEDIA_PLAYER_STOP:
					ivPlay.setBackgroundResource(R.drawable.btn_play);
					break;
				case Commons.BROADCAST_MSG_MEDIA_PLAYER_START:
					ivPlay.setBackgroundResource(R.drawable.btn_pause);
					break;
				case Commons.BROADCAST_MSG_MEDIA_PLAYER_PAUSE:
					ivPlay.setBackgroundResource(R.drawable.btn_play);
					break;
				}
			}
		}

	}

	/**
	 * Stores the broadcast's connectivity flag in Commons.network, then updates the network label
	 * from the current Wi-Fi and mobile states and the user's display preference.
	 */
	private class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction() != null && intent.getAction().equals("org.vv.intent.action.NETWORK_RECEIVER")) {
				final boolean hasNetwork = intent.getBooleanExtra("network", false);
				Commons.network = hasNetwork;
				if (hasNetwork) {
					// 有数据来，显示状态
					ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.this
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					// A device without Wi-Fi has no Wi-Fi network info, as one without mobile data.
					NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : null;
					// Wi-Fi alone sets the label text but keeps it hidden.
					if (NetworkInfo.State.CONNECTED == wifi) {
						Log.i("通知", "WIFI网络已连接");
						tvNetwork.setText(R.string.network_state_wifi);
						tvNetwork.setVisibility(View.GONE);// WIFI连接不用提示
					}
					// This check runs after the Wi-Fi one, so with both connected and the
					// preference on, the mobile text is shown.
					if (connectivityManager != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
						NetworkInfo.State gprs = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
						if (NetworkInfo.State.CONNECTED == gprs) {
							Log.i("通知", "GPRS网络已连接");
							if (isShowNetworkState) {
								tvNetwork.setText(R.string.network_state_gprs);
								tvNetwork.setVisibility(View.VISIBLE);
							}
						}
					}
				} else {
					Log.e("通知", "网络不可用");
					// When the preference is off, the label keeps whatever visibility it had
					// before.
					if (isShowNetworkState) {
						tvNetwork.setText(R.string.network_state_inavailable);
						tvNetwork.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * 显示Toast
	 **/
	private void showToast(int resId) {
		// Builds the toast around its own TextView, with a dark blue background, white text and
		// the padding from the toast_text_padding dimension on all sides.
		Toast toast = new Toast(this);
		TextView tv = new TextView(this);
		tv.setBackgroundColor(getResources().getColor(R.color.vv_dark_blue));
		int padding = getResources().getDimensionPixelSize(R.dimen.toast_text_padding);
		tv.setPadding(padding, padding, padding, padding);
		tv.setText(resId);
		tv.setTextColor(getResources().getColor(R.color.white));
		toast.setView(tv);
		toast.show();
	}

	/**
	 * Same layout as the resource variant, for text that is already a string.
	 */
	private void showToast(String text) {
		Toast toast = new Toast(this);
		TextView tv = new TextView(this);
		tv.setBackgroundColor(getResources().getColor(R.color.vv_dark_blue));
		int padding = getResources().getDimensionPixelSize(R.dimen.toast_text_padding);
		tv.setPadding(padding, padding, padding, padding);
		tv.setText(text);
		tv.setTextColor(getResources().getColor(R.color.white));
		toast.setView(tv);
		toast.show();
	}

	private void toggle() {
		if (slidingMenuOpened) {
			// The choice rests on slidingMenuOpened, which changes only when the drawer finishes
			// moving, so a call during an opening animation asks to open again.
			mDrawerLayout.closeDrawer(fl_menu);
		} else {
			mDrawerLayout.openDrawer(fl_menu);
		}
	}
}
