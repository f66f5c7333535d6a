/*
 * Tests the settings screen under Robolectric, with AppHost supplying the app's services and
 * resetting the shared state before each test. The first test flips the three switches and moves
 * the font bar, leaves with Back, and checks the "config" preferences. It then checks what a fresh
 * MainActivity shows and whether the reminder alarm is set, and what a reopened settings screen
 * shows. The second test stores an article, creates its four files named by the returned id plus
 * one unrelated file, and confirms the clear dialog, expecting only the article's files to go.
 */
package org.vv.voa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vv.dao.DBManager;
import org.vv.vo.Catelog;

/** SettingActivity: the switches kept in "config" and clearing the downloaded files. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Before
	public void setUp() throws Exception {
		// Runs before any activity starts, so each test begins with a fresh database handle and
		// empty play list and download queue.
		AppHost.install();
	}

	@After
	public void tearDown() {
		// Destroys the services so their threads do not outlive the test.
		AppHost.shutdown();
	}

	private static SettingActivity openSettings() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private static void back(SettingActivity settings) {
		// Back is sent straight to onKeyDown, and isFinishing confirms the screen closed on it.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void switchesAreKeptInConfigAndTakeEffectOnReturn() {
		// A first start sets the two-day reminder that unticking it must cancel at the next start.
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		Robolectric.buildActivity(MainActivity.class).setup();
		// The first MainActivity start schedules exactly one alarm, the reminder that unticking
		// the notification switch must remove.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		SettingActivity settings = openSettings();
		assertTrue(settings.ckbNotification.isChecked());
		settings.ckbNightMode.performClick();
		settings.ckbNetworkMode.performClick();
		settings.ckbNotification.performClick();
		settings.skbFontSize.setProgress(300);
		// setProgress alone does not reach onStopTrackingTouch, so the listener is called by hand
		// as a finger lift would. Progress 300 ends up as font size 50f.
		shadowOf(settings.skbFontSize).getOnSeekBarChangeListener().onStopTrackingTouch(settings.skbFontSize);
		assertEquals(View.VISIBLE, settings.llNight.getVisibility());
		back(settings);

		SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
		assertTrue(config.getBoolean("night_mode", false));
		assertTrue(config.getBoolean("network_mode", false));
		// The default here is true, so reading false proves the unticked value was written.
		assertFalse(config.getBoolean("isNotification", true));
		assertEquals(50f, config.getFloat("font_size", 0), 0);

		// The main screen reads them: night layer, network label, and no two-day reminder.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		AppHost.idle();
		assertEquals(View.VISIBLE, main.llNight.getVisibility());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		// With network mode on, a broadcast carrying network=false must show the unavailable
		// label.
		main.sendBroadcast(new Intent("org.vv.intent.action.NETWORK_RECEIVER").putExtra("network", false));
		AppHost.idle();
		assertEquals(View.VISIBLE, main.tvNetwork.getVisibility());
		assertEquals(main.getString(R.string.network_state_inavailable), main.tvNetwork.getText().toString());

		// Reopened, the screen shows the kept values; turning night mode off shows on return.
		settings = openSettings();
		assertTrue(settings.ckbNightMode.isChecked() && settings.ckbNetworkMode.isChecked());
		assertFalse(settings.ckbNotification.isChecked());
		assertEquals(300, settings.skbFontSize.getProgress());
		assertEquals(50f, settings.tvFontSize.getTextSize(), 0);
		settings.ckbNightMode.performClick();
		back(settings);
		// Pausing and resuming the same MainActivity shows that the night layer is read again on
		// resume, not only at creation.
		controller.pause().resume();
		assertEquals(View.GONE, main.llNight.getVisibility());
	}

	@Test
	public void clearingResourcesDeletesTheDownloadedFiles() throws Exception {
		Catelog catelog = new Catelog();
		catelog.setTitle("Robots Help Farmers Pick Fruit");
		catelog.setDate(new Date());
		catelog.setHasSound(true);
		catelog.setHasLRC(true);
		catelog.setHasTXT(true);
		catelog.setHasTran(true);
		// The article's file names are built from the id that insertCatelog returns.
		int id = DBManager.getInstance().insertCatelog(catelog);
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File[] files = { new File(dir, id + ".mp3"), new File(dir, id + ".lrc"), new File(dir, id + ".txt"),
				new File(dir, id + ".tran") };
		for (File file : files) {
			assertTrue(file.createNewFile());
		}
		// A file not named after the article must survive the clearing.
		File other = new File(dir, "record.amr");
		assertTrue(other.createNewFile());

		SettingActivity settings = openSettings();
		settings.ivClearResource.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Keeps running the main looper until the progress dialog hides, failing after 5 s.
		AppHost.await(() -> !settings.progressDialog.isShowing(), 5000);
		for (File file : files) {
			assertFalse(file.getName(), file.exists());
		}
		assertTrue(other.exists());
	}
}
