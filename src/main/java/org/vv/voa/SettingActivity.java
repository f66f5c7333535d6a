/*
 * Settings screen whose choices live in the "config" SharedPreferences: font size, night mode,
 * network mode and notifications. onResume copies the stored values into the widgets, and each
 * widget listener writes changes straight back. The clear-resources action deletes downloaded
 * files on a worker thread. That thread posts TASK_START/TASK_END through the handler so dialogs
 * are shown and hidden on the thread that created the activity. The IMPORT_* messages drive a
 * separate horizontal progress dialog created on demand.
 */
package org.vv.voa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.vv.business.GDTBanner;
import org.vv.business.SDCardHelper;
import org.vv.dao.DBManager;
import org.vv.vo.Catelog;

public class SettingActivity extends Activity {

	private static final String TAG = SettingActivity.class.getSimpleName();


	private static final int REQ_TTS_STATUS_CHECK = 0x201367;
	private TextToSpeech tts;

	SeekBar skbFontSize;
	ImageView ivBack;
	TextView tvFontSize;
	LinearLayout llNight;
	CheckBox ckbNightMode;
	CheckBox ckbNetworkMode;
	CheckBox ckbNotification;

	ImageView ivClearResource;
	ProgressDialog importProgressDialog;
	ProgressDialog progressDialog;

	private static final int IMPORT_START = 0x6000;// 开始
	private static final int IMPORT_STEP = 0x6001;// 导入进度
	private static final int IMPORT_COMPLETE = 0x6002;// 结束
	private static final int TASK_START = 0x6003;// 开始
	private static final int TASK_END = 0x6004;// 结束

	/**
	 * Built during construction without an explicit Looper, so callbacks run on the thread that
	 * created the activity, normally the main thread. Worker threads only send messages to it.
	 */
	Handler handler = new Handler(new MyHandlerCallback());

	class MyHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case TASK_START:
					//与后台任务交互，弹出对话框提示用户
					if (progressDialog != null && !progressDialog.isShowing()) {
						progressDialog.show();
					}
					break;
				case TASK_END:
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					break;
				case IMPORT_START:
					// A new dialog is created on each IMPORT_START, replacing any earlier
					// reference. It is not cancelable, so only IMPORT_COMPLETE closes it.
					importProgressDialog = new ProgressDialog(SettingActivity.this);
					importProgressDialog.setTitle(R.string.activity_setting_tip0);
					importProgressDialog.setCancelable(false);
					importProgressDialog.setCanceledOnTouchOutside(false);
					importProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					importProgressDialog.show();
					break;
				case IMPORT_STEP:
					// Needs an earlier IMPORT_START, or importProgressDialog is still null. arg1 is the
					// total and arg2 the current count.
					importProgressDialog.setMax(msg.arg1);
					importProgressDialog.setProgress(msg.arg2);
					break;
				case IMPORT_COMPLETE:
					if (importProgressDialog != null && importProgressDialog.isShowing()) {
						importProgressDialog.dismiss();
					}
					showToast(getString(R.string.activity_setting_tip1));
					break;
				default:
					break;
			}
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// tts is only stopped when a value has been assigned, so a null engine is skipped.
		if (tts != null) {
			tts.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// The spinner dialog is created once here and reused by every TASK_START/TASK_END pair.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.activity_setting_tip6));
		progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);

		ckbNetworkMode = (CheckBox) findViewById(R.id.ckb_network_mode);
		ckbNightMode = (CheckBox) findViewById(R.id.ckb_night_mode);
		ckbNotification = (CheckBox)findViewById(R.id.ckb_notification);
		llNight = (LinearLayout) findViewById(R.id.ll_night);

		ivClearResource = (ImageView) findViewById(R.id.iv_clear_resource);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SettingActivity.this.finish();
				SettingActivity.this.overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
			}
		});

		tvFontSize = (TextView) findViewById(R.id.tv_font_size);
		skbFontSize = (SeekBar) findViewById(R.id.skb_font_size);
		skbFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Maps progress 0..500 to a font size of 20.0..70.0 px. For example, progress 150
				// becomes (150+200)/10 = 35.0. The value is saved only when the drag ends, not on
				// every step.
				float size = (seekBar.getProgress() + 200) / 10.0f;
				SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
				editor.putFloat("font_size", size);
				editor.apply();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Live preview while dragging: same mapping as the saved value, applied in raw
				// pixels.
				float size = (seekBar.getProgress() + 200) / 10.0f;
				tvFontSize.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
		});

		ivClearResource.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SettingActivity.this).setTitle(R.string.activity_setting_tip7)
						.setPositiveButton(getResources().getText(R.string.alert_remove_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The spinner is requested before the thread starts, so it is
								// visible while the deletions run.
								handler.sendEmptyMessage(TASK_START);
								new Thread(new Runnable() {
									@Override
									public void run() {//异步执行删除操作
										DBManager dBManager = DBManager.getInstance();
										// Every catalog entry the DAO reports as downloaded has
										// its file removed under the app's internal files
										// directory. TASK_END is sent after the loop, whatever was
										// deleted.
										for (Catelog catelog : dBManager.getAllDownloaded()) {
											SDCardHelper.deleteFile(catelog, getFilesDir());
										}
										handler.sendEmptyMessage(TASK_END);
									}
								}).start();
							}
						}
				).setNegativeButton(getResources().getText(
						android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
			}
		});

		// Toggling night mode shows or hides the night panel at once and saves the flag; onResume
		// uses the same key to restore both.
		ckbNightMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            llNight.setVisibility(isChecked?View.VISIBLE:View.GONE);
			SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("night_mode", isChecked);
			editor.apply();
		});

		ckbNetworkMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("network_mode", isChecked);
            editor.apply();
		});

		ckbNotification.setOnCheckedChangeListener((buttonView, isChecked) -> {
			SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("isNotification", isChecked);
			editor.apply();
		});


		findViewById(R.id.tv_more).setOnClickListener(view-> startActivity(new Intent(SettingActivity.this,MoreActivity.class)));

		new GDTBanner(this);
	}

	@Override
	protected void onResume() {
		// A missing font_size defaults to 30 px, which maps back to progress (30*10)-200 = 100.
		// The max of 500 matches the 70 px upper end used by the listener.
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		float size = sp.getFloat("font_size", 30);
		tvFontSize.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		skbFontSize.setMax(500);
		skbFontSize.setProgress((int) (size *10)-200);

		boolean isNight = sp.getBoolean("night_mode", false);
		llNight.setVisibility(isNight ? View.VISIBLE:View.GONE);
		// The listeners are already attached in onCreate, so setChecked here can fire them, and
		// they write the same stored value back.
		ckbNightMode.setChecked(isNight);

		boolean isNetwork = sp.getBoolean("network_mode", false);
		ckbNetworkMode.setChecked(isNetwork);

		// Notifications default to on when no value is stored, while night and network modes
		// default to off.
		boolean isNotification = sp.getBoolean("isNotification", true);
		ckbNotification.setChecked(isNotification);
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, with repeat count 0, is handled. It closes with the same
		// slide animation as the back icon and consumes the event.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {// 返回键
			finish();
			overridePendingTransition(R.anim.view_move_left_show,R.anim.view_move_left_hide);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showToast(String message) {
		// The toast uses a plain TextView as its custom view with the default duration, styled
		// with the app's blue background, white text and padding.
		Toast t = new Toast(this);
		TextView txt = new TextView(this);
		txt.setBackgroundColor(getResources().getColor(R.color.vv_dark_blue));
		int p = getResources().getDimensionPixelSize(R.dimen.toast_text_padding);
		txt.setPadding(p, p, p, p);
		txt.setText(message);
		txt.setTextColor(getResources().getColor(R.color.white));
		t.setView(txt);
		t.show();
	}
}
