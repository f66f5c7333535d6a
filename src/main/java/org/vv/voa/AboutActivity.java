/*
 * Fills in the version text from the package info. Each time the screen returns to the front, it
 * shows or hides a night overlay according to the saved night_mode preference.
 */
package org.vv.voa;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's name and version. The title and the back key close it with the slide animation of
 * the other screens.
 */
public class AboutActivity extends Activity {

	/**
	 * Checked again in every onResume, so a night-mode change made on another screen shows up here
	 * when the user comes back.
	 */
	LinearLayout llNight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		llNight = (LinearLayout) findViewById(R.id.ll_night);
		findViewById(R.id.tv_app_title).setOnClickListener(view -> close());
		TextView tvVersion = (TextView) findViewById(R.id.tv_version);
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			tvVersion.setText(getString(R.string.about_version, versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		boolean isNight = sp.getBoolean("night_mode", false);
		llNight.setVisibility(isNight ? View.VISIBLE : View.GONE);
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat-count check reacts only to the first key-down of a held back key, so close()
		// runs once.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void close() {
		finish();
		// Called right after finish() so the slide pair replaces the default exit animation.
		overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
	}
}
