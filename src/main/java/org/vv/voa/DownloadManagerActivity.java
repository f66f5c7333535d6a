/*
 * Lists the catalog entries that DBManager holds in the download task and lets each be queued,
 * cancelled, paused, resumed or removed. onCreate binds DownloadService through connection and
 * registers DownloadReceiver for Commons.DOWNLOAD_RECEIVER broadcasts. It also loads the rows on a
 * worker thread, whose result reaches list through handler. getView draws each row from its
 * Catelog state and tags the rate text, action icon and delete icon with the entry id plus "rate",
 * "cancel" or "delete". The receiver and downloadClick find views by those same tags to update
 * rows in place, and a title tap or Back finishes with RESULT_OK.
 */
package org.vv.voa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.vv.business.FormatUtils;
import org.vv.business.GDTBanner;
import org.vv.dao.DBManager;
import org.vv.data.Commons;
import org.vv.download.DownloadQueue;
import org.vv.download.DownloadService;
import org.vv.vo.Catelog;

public class DownloadManagerActivity extends Activity {
	ListView lvDownload;
	private static final String TAG = "DownloadManagerActivity";
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; the requeue and
	 * downloading branches of downloadClick call it directly.
	 */
	DownloadService downloadService;
	private MyAdapter adapter;
	private ArrayList<Catelog> list = new ArrayList<Catelog>();
	Handler handler = new Handler(new MyHandlerCallback());
	private static final int MSG_REFRESH = 5120;
	DownloadReceiver receiver;
	TextView tvAppTitle;
	LinearLayout llNight;

	private void startDownloadService() {
		Intent intent = new Intent(this, DownloadService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the binding lasts until
		// onDestroy unbinds it.
		bindService(intent, connection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// connection is set where it is declared and never reassigned, so this unbinds on every
		// destroy.
		if (connection != null) {
			unbindService(connection);
		}
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_download);
		tvAppTitle = (TextView) findViewById(R.id.tv_app_title);
		lvDownload = (ListView) findViewById(R.id.lv_download);
		llNight = (LinearLayout) findViewById(R.id.ll_night);
		tvAppTitle.setOnClickListener(view -> close());
		adapter = new MyAdapter(this);
		lvDownload.setAdapter(adapter);
		startDownloadService();
		receiver = new DownloadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Commons.DOWNLOAD_RECEIVER);
		// Registered here and unregistered only in onDestroy, so row updates keep arriving while
		// the activity is paused.
		registerReceiver(receiver, filter);
		getAllDownloadCatelogs();
		@SuppressWarnings("unused")
		GDTBanner gdtBanner = new GDTBanner(this);
	}
	private void getAllDownloadCatelogs(){
		new Thread(() -> {
			// Read off the UI thread; the shared list is changed later in the handler callback,
			// and only the message carries the result.
			ArrayList<Catelog> list = DBManager.getInstance().getAllDownloadInTask();
			Message msg = handler.obtainMessage(MSG_REFRESH);
			msg.obj = list;
			handler.sendMessage(msg);
		}).start();
	}
	@Override
	protected void onResume() {
		// Read on every resume, so the llNight layer follows the "night_mode" flag in the "config"
		// preferences each time the screen comes back, and shows only when it is true.
		SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
		boolean isNight = sharedPreferences.getBoolean("night_mode", false);
		llNight.setVisibility(isNight ? View.VISIBLE : View.GONE);
		super.onResume();
	}
	class MyHandlerCallback implements Handler.Callback {

		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_REFRESH:
					// A null result keeps the current rows but still redraws them.
					if (msg.obj != null) {
						list.clear();
						list.addAll((ArrayList<Catelog>) msg.obj);
					}
					adapter.notifyDataSetChanged();
					break;
			}
			return true;
		}
	}

	private void close() {
		Intent resultData = new Intent();
		// Back and the title both finish through here, so the caller always gets RESULT_OK with an
		// empty intent.
		setResult(RESULT_OK, resultData);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	class MyAdapter extends BaseAdapter {
		LayoutInflater inflater;

		MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids; rows are matched to entries through view tags, not through
			// this id.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final Catelog catelog = list.get(position);
			ViewHolder holder = null;
			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.download_list_item, null, false);
				holder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
				holder.tvDate = (TextView) view.findViewById(R.id.tv_date);
				holder.tvCatelog = (TextView) view.findViewById(R.id.tv_catelog);

				holder.ivLRC = (ImageView) view.findViewById(R.id.iv_lrc);
				holder.ivSound = (ImageView) view.findViewById(R.id.iv_sound);
				holder.ivTRAN = (ImageView) view.findViewById(R.id.iv_tran);
				holder.ivTXT = (ImageView) view.findViewById(R.id.iv_txt);
				holder.tvDownloadRate = (TextView) view.findViewById(R.id.tv_download_rate);
				holder.ivCancel = (ImageView) view.findViewById(R.id.iv_cancel);
				holder.ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.tvTitle.setText(catelog.getTitle());
			holder.tvDate.setText(FormatUtils.convertDate(catelog.getDate()));
			holder.tvCatelog.setText(catelog.getCategoryName());

			// Each of the four file kinds gets a present or absent icon from its own flag on
			// Catelog.
			if (catelog.isHasSound()) {
				holder.ivSound.setImageResource(R.drawable.mp3);
			} else {
				holder.ivSound.setImageResource(R.drawable.no_mp3);
			}
			if (catelog.isHasTXT()) {
				holder.ivTXT.setImageResource(R.drawable.txt);
			} else {
				holder.ivTXT.setImageResource(R.drawable.no_txt);
			}
			if (catelog.isHasLRC()) {
				holder.ivLRC.setImageResource(R.drawable.lrc);
			} else {
				holder.ivLRC.setImageResource(R.drawable.no_lrc);
			}
			if (catelog.isHasTran()) {
				holder.ivTRAN.setImageResource(R.drawable.ch);
			} else {
				holder.ivTRAN.setImageResource(R.drawable.no_ch);
			}
			holder.ivCancel.setOnClickListener(v -> downloadClick(catelog));
			// Delete takes the entry out of the queue, resets it to online in the database and
			// object, drops it from the list and then deletes its files.
			holder.ivDelete.setOnClickListener(v -> {
				DownloadQueue.getInstance().cancelTask(catelog);
				DBManager.getInstance().setDownloadState(catelog, Commons.DOWNLOAD_STATE_ONLINE);
				catelog.setDownloadState(Commons.DOWNLOAD_STATE_ONLINE);
				list.remove(catelog);
				adapter.notifyDataSetChanged();
				removeResource(catelog);
			});
			// Each tag joins the id and a suffix, so entry 42 gets "42rate", "42cancel" and
			// "42delete", which the receiver rebuilds from the broadcast id. Rebinding moves the
			// tags to the new entry, so an entry scrolled off screen has no view to find.
			holder.tvDownloadRate.setTag(catelog.getId() + "rate");
			holder.ivCancel.setTag(catelog.getId() + "cancel");
			holder.ivDelete.setTag(catelog.getId() + "delete");
			int download_state = catelog.getDownloadState();

			// Only the pause state shows the delete icon, and downloading shows the waiting text
			// until a broadcast writes progress into the rate view. A state outside these six
			// keeps whatever icon and text the recycled view had.
			switch (download_state) {
				case Commons.DOWNLOAD_STATE_ONLINE:
					holder.ivCancel.setImageResource(R.drawable.ic_menu_download);
					holder.tvDownloadRate.setText(getText(R.string.msg_download_normal));
					holder.ivDelete.setVisibility(View.GONE);
					break;
				case Commons.DOWNLOAD_STATE_WAITING:
					holder.ivCancel.setImageResource(R.drawable.ic_menu_sub);
					holder.tvDownloadRate.setText(getText(R.string.msg_download_waiting));
					holder.ivDelete.setVisibility(View.GONE);
					break;
				case Commons.DOWNLOAD_STATE_DOWNLOADING:
					holder.ivCancel.setImageResource(R.drawable.ic_media_pause);
					holder.tvDownloadRate.setText(getText(R.string.msg_download_waiting));
					holder.ivDelete.setVisibility(View.GONE);
					break;
				case Commons.DOWNLOAD_STATE_COMPLETE:
					holder.ivCancel.setImageResource(R.drawable.ic_menu_delete);
					holder.tvDownloadRate.setText(getText(R.string.msg_download_complete));
					holder.ivDelete.setVisibility(View.GONE);
					break;
				case Commons.DOWNLOAD_STATE_ERROR:
					holder.ivCancel.setImageResource(R.drawable.stat_notify_error);
					holder.tvDownloadRate.setText(getText(R.string.msg_download_error));
					holder.ivDelete.setVisibility(View.GONE);
					break;
				case Commons.DOWNLOAD_STATE_PAUSE:
					holder.ivCancel.setImageResource(R.drawable.ic_menu_continue);
					holder.tvDownloadRate.setText(getText(R.string.msg_download_continue));
					holder.ivDelete.setVisibility(View.VISIBLE);
					break;
			}
			return view;
		}

	}

	static class ViewHolder {
		TextView tvTitle;
		TextView tvDate;
		TextView tvCatelog;
		TextView tvDownloadRate;
		ImageView ivSound;
		ImageView ivTXT;
		ImageView ivTRAN;
		ImageView ivLRC;
		ImageView ivCancel;
		ImageView ivDelete;
	}

	public void downloadClick(Catelog catelog) {
		// The state is read from the database rather than from catelog, so the branch follows the
		// stored state even if the row object was drawn earlier.
		int download_state = DBManager.getInstance().getDownloadState(catelog.getId());
		// The delete icon is hidden first, and only the downloading branch shows it again. This
		// matches getView, which shows it only for paused rows.
		ImageView ivDelete = (ImageView) lvDownload.findViewWithTag(catelog.getId() + "delete");
		if (ivDelete != null) {
			ivDelete.setVisibility(View.GONE);
		}
		switch (download_state) {
			// Error and continue both requeue. Adding the task sets the state to waiting in the
			// database and in the object, so the row redraws as waiting. This needs
			// downloadService to be connected.
			case Commons.DOWNLOAD_STATE_ERROR:// error
			case Commons.DOWNLOAD_STATE_PAUSE:// continue
				downloadService.addToDownloadTask(catelog);
				adapter.notifyDataSetChanged();
				break;
			case Commons.DOWNLOAD_STATE_WAITING:// waiting to load
				// A waiting entry leaves the queue, goes back to online and is dropped from this
				// screen, which lists only entries in the download task.
				DownloadQueue.getInstance().cancelTask(catelog);
				DBManager.getInstance().setDownloadState(catelog, Commons.DOWNLOAD_STATE_ONLINE);// cancel wait, set state normal
				catelog.setDownloadState(Commons.DOWNLOAD_STATE_ONLINE);
				list.remove(catelog);
				adapter.notifyDataSetChanged();
				break;
			case Commons.DOWNLOAD_STATE_DOWNLOADING:// loading
				// Only the delete icon changes here; the action icon and rate text stay as they
				// are until the receiver or a rebind redraws them.
				downloadService.cancelDownloadingTask(catelog);
				if (ivDelete != null) {
					ivDelete.setVisibility(View.VISIBLE);
				}
				break;
			case Commons.DOWNLOAD_STATE_COMPLETE:// complete
				// A completed entry is removed only after the user confirms in newAlertDialog.
				newAlertDialog(catelog);
				break;
		}
	}

	private void newAlertDialog(final Catelog catelog) {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.alert_remove_title))
				.setPositiveButton(getString(R.string.alert_remove_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Files are deleted before the entry leaves the list and is reset to
						// online in the database and object; the neutral button only closes the
						// dialog.
						removeResource(catelog);
						list.remove(catelog);
						DBManager.getInstance().setDownloadState(catelog, Commons.DOWNLOAD_STATE_ONLINE);
						catelog.setDownloadState(Commons.DOWNLOAD_STATE_ONLINE);
						adapter.notifyDataSetChanged();
					}
				})
				.setNeutralButton(getString(R.string.alert_remove_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create().show();
	}

	private void removeResource(Catelog catelog) {
		// Each file is deleted only when its flag says the entry has that kind. For id 42 the
		// names are "42.mp3", "42.mp3.dl", "42.lrc", "42.txt" and "42.tran" in the app's files
		// directory, and the ".mp3.dl" file goes with the sound.
		if (catelog.isHasSound()) {
			File mp3File = new File(this.getFilesDir(), catelog.getId() + ".mp3");
			if (mp3File.exists()) {
				mp3File.delete();
			}
			File mp3FileTemp = new File(this.getFilesDir(), catelog.getId() + ".mp3.dl");
			if (mp3FileTemp.exists()) {
				mp3FileTemp.delete();
			}
		}
		if (catelog.isHasLRC()) {
			File LRCFile = new File(this.getFilesDir(), catelog.getId() + ".lrc");
			if (LRCFile.exists()) {
				LRCFile.delete();
			}
		}
		if (catelog.isHasTXT()) {
			File TXTFile = new File(this.getFilesDir(), catelog.getId() + ".txt");
			if (TXTFile.exists()) {
				TXTFile.delete();
			}
		}
		if (catelog.isHasTran()) {
			File TranFile = new File(this.getFilesDir(), catelog.getId() + ".tran");
			if (TranFile.exists()) {
				TranFile.delete();
			}
		}
		// The flag is cleared even when some of the files were already absent.
		catelog.setResourceExist(false);
	}

	private class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			String msg = extras.getString("msg");
			// A missing id or state reads as 0 through getInt's default.
			int voaId = extras.getInt("id");
			int state = extras.getInt("state");
			// state codes broadcast by the download service
			switch (state) {
				case Commons.BROADCAST_MSG_DOWNLOAD_START: {
					// A lookup returns null when the entry's row is not on screen, and that update
					// is skipped. Each branch changes only views, never the Catelog objects in
					// list.
					TextView rate = (TextView) lvDownload.findViewWithTag(voaId + "rate");
					if (rate != null) {
						rate.setText(msg);
					}
					ImageView iv = (ImageView) lvDownload.findViewWithTag(voaId + "cancel");
					if (iv != null) {
						iv.setImageResource(R.drawable.ic_media_pause);
					}
					Log.d(TAG, voaId + ":" + msg);
					break;
				}
				case Commons.BROADCAST_MSG_DOWNLOAD_UPDATE_STEP: {
					TextView rate = (TextView) lvDownload.findViewWithTag(voaId + "rate");
					if (rate != null) {
						rate.setText(msg);
					}
					break;
				}
				case Commons.BROADCAST_MSG_DOWNLOAD_COMPLETE: {
					Log.d(TAG, voaId + ":" + msg);
					TextView rate = (TextView) lvDownload.findViewWithTag(voaId + "rate");
					if (rate != null) {
						rate.setText(msg);
					}
					ImageView iv = (ImageView) lvDownload.findViewWithTag(voaId + "cancel");
					if (iv != null) {
						iv.setImageResource(R.drawable.ic_menu_delete);
					}
					break;
				}
				case Commons.BROADCAST_MSG_DOWNLOAD_ERROR: {
					Log.d(TAG, voaId + ":" + msg);
					TextView rate = (TextView) lvDownload.findViewWithTag(voaId + "rate");
					if (rate != null) {
						rate.setText(msg);
					}
					ImageView iv = (ImageView) lvDownload.findViewWithTag(voaId + "cancel");
					if (iv != null) {
						iv.setImageResource(R.drawable.stat_notify_error);
					}
					break;
				}
				case Commons.BROADCAST_MSG_DOWNLOAD_PAUSE: {
					Log.d(TAG, voaId + ":" + msg);
					TextView rate = (TextView) lvDownload.findViewWithTag(voaId + "rate");
					if (rate != null) {
						// Unlike the other branches, pause shows the continue text from resources
						// instead of msg.
						rate.setText(R.string.msg_download_continue);
					}
					ImageView iv = (ImageView) lvDownload.findViewWithTag(voaId + "cancel");
					if (iv != null) {
						iv.setImageResource(R.drawable.ic_menu_continue);
					}
					break;
				}
			}
		}
	}

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisconnected(ComponentName name)");
			downloadService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected(ComponentName name, IBinder service)");
			// The cast expects DownloadService.DownloadBinder, and getService gives the service
			// object that downloadClick calls.
			DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
			downloadService = binder.getService();
		}

	};
}
