/*
 * Tests alarm clocks end to end. ClockFragment, hosted in a bare FragmentActivity, adds clocks
 * through its time dialog, and each row's open checkbox and weekday toggles are expected to
 * schedule or cancel AlarmManager alarms whose PendingIntent carries the "clockId" extra.
 * AlarmReceiver's notification, the ringtone result after recreation and the rescheduling on the
 * boot broadcast are checked as well. The second addClock writes clocks straight to DBManager for
 * the tests that don't need the screen.
 */
package org.vv.voa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.vv.dao.DBManager;
import org.vv.vo.Clock;

/**
 * Alarm clocks. No screen of the app hosts ClockFragment, so a plain FragmentActivity does.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {
	private Context app;
	private AlarmManager alarmManager;

	@Before
	public void setUp() throws Exception {
		AppHost.install();
		// The default ringtone a new clock gets is opened as a media player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		app = RuntimeEnvironment.getApplication();
		alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	@After
	public void tearDown() {
		AppHost.shutdown();
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf(alarmManager).getScheduledAlarms();
	}

	private static int clockIdOf(ScheduledAlarm alarm) {
		// An alarm whose intent lacks the extra reads as -1, which matches no clock id.
		return shadowOf(alarm.operation).getSavedIntent().getIntExtra("clockId", -1);
	}

	private static String notificationText() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// AlarmReceiver's notification id
		Notification notification = shadowOf(manager).getNotification(2102022);
		// String.valueOf turns a missing text into "null", so a wrong notification fails as a
		// plain mismatch.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static ClockFragment hostClockFragment() {
		return hostClockFragment(Robolectric.buildActivity(FragmentActivity.class).setup());
	}

	private static ClockFragment hostClockFragment(ActivityController<FragmentActivity> host) {
		ClockFragment fragment = ClockFragment.newInstance();
		// commitNow attaches the fragment synchronously so its views exist; idle then runs the
		// posted work that loads the list.
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		AppHost.idle();
		return fragment;
	}

	/** Adds a clock through the add control and its time dialog; returns the list's top row. */
	private static View addClock(ClockFragment fragment) throws InterruptedException {
		int before = fragment.list.size();
		fragment.ivAddClock.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for both the data list and the ListView's children, because a row view exists only
		// after the ListView has laid it out.
		AppHost.await(() -> fragment.list.size() == before + 1 && fragment.lvClock.getChildCount() == before + 1, 5000);
		return fragment.lvClock.getChildAt(0);
	}

	@Test
	public void addedClockSwitchedOnWithWeekdaysSchedulesItsAlarmsAndOffCancelsThem() throws Exception {
		ClockFragment fragment = hostClockFragment();
		View row = addClock(fragment);
		Clock clock = fragment.list.get(0);
		CheckBox open = row.findViewById(R.id.ckb_open);

		// Switched on with no weekday, nothing is scheduled.
		open.performClick();
		assertTrue(DBManager.getInstance().getClock(clock.getId()).isOpen());
		// Open but with no weekday, the clock is stored as open and nothing is scheduled.
		assertTrue(alarms().isEmpty());
		// Switched off again so that the weekday taps below are checked while the clock is off.
		open.performClick();

		row.findViewById(R.id.tb_mon).performClick();
		row.findViewById(R.id.tb_fri).performClick();
		// Weekday taps on a closed clock schedule nothing.
		assertTrue(alarms().isEmpty());
		open.performClick();
		// One alarm per chosen weekday: Monday and Friday give two.
		assertEquals(2, alarms().size());
		List<Integer> days = new ArrayList<>();
		for (ScheduledAlarm alarm : alarms()) {
			assertEquals(clock.getId(), clockIdOf(alarm));
			// Each alarm lies in the future, on its weekday, at hour 12.
			assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(alarm.triggerAtTime);
			days.add(at.get(Calendar.DAY_OF_WEEK));
			assertEquals(12, at.get(Calendar.HOUR_OF_DAY));
		}
		assertTrue(days.contains(Calendar.MONDAY) && days.contains(Calendar.FRIDAY));

		// A weekday changed while on moves the alarms with it.
		row.findViewById(R.id.tb_fri).performClick();
		// Clearing Friday while open cancels its alarm and leaves Monday's.
		assertEquals(1, alarms().size());

		// The alarm, when it goes off, posts the notification with the default text for a clock
		// with no message.
		shadowOf(alarmManager).fireAlarm(alarms().get(0));
		AppHost.idle();
		assertEquals("闹铃提醒", notificationText());

		open.performClick();
		assertFalse(DBManager.getInstance().getClock(clock.getId()).isOpen());
		// Closing the clock stores it closed and cancels every remaining alarm.
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void addingAnotherClockKeepsTheAlarmsOfAnOpenOne() throws Exception {
		ClockFragment fragment = hostClockFragment();
		View row = addClock(fragment);
		row.findViewById(R.id.tb_wed).performClick();
		((CheckBox) row.findViewById(R.id.ckb_open)).performClick();
		assertEquals(1, alarms().size());

		// The new clock takes the top row, whose view is bound again.
		addClock(fragment);
		// Still one alarm: rebinding the top row to the new clock neither cancels nor repeats the
		// first clock's Wednesday alarm.
		assertEquals(1, alarms().size());
	}

	@Test
	public void oneShotClockPickedForAnEarlierHourStaysOnWhileItsAlarmIsAhead() throws Exception {
		ClockFragment fragment = hostClockFragment();
		fragment.ivAddClock.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TimePicker) shadowOf(dialog).getView()).setHour(0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.await(() -> fragment.lvClock.getChildCount() == 1, 5000);
		View row = fragment.lvClock.getChildAt(0);
		int id = fragment.list.get(0).getId();
		row.findViewById(R.id.tb_wed).performClick();
		row.findViewById(R.id.ckb_open).performClick();

		// Adding another clock reloads the list.
		addClock(fragment);
		assertTrue(DBManager.getInstance().getClock(id).isOpen());
		// After the reload the clock, which does not repeat, is still open and keeps its one
		// alarm.
		assertEquals(1, alarms().size());
	}

	@Test
	public void ringtonePickedWhileTheScreenWasRecreatedIsKept() throws Exception {
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		ClockFragment fragment = hostClockFragment(host);
		addClock(fragment).findViewById(R.id.tv_alarm_music).performClick();
		int id = fragment.list.get(0).getId();
		// Recreation replaces the fragment, so the picked ringtone reaches a new instance that
		// must still know which clock was being edited.
		host.recreate();
		// The restored ClockFragment is the only fragment this host holds.
		ClockFragment again = (ClockFragment) host.get().getSupportFragmentManager().getFragments().get(0);
		Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		// ClockFragment's request code for the picker
		again.onActivityResult(4385, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, alarm));
		// The picked ringtone is stored as the URI's string form.
		assertEquals(alarm.toString(), DBManager.getInstance().getClock(id).getAlarmMusic());
	}

	private static int addClock(String msg, boolean open, boolean repeat, boolean mon, boolean wed) {
		Clock clock = new Clock(msg, System.currentTimeMillis(), "content://settings/system/ringtone", "铃声");
		clock.setOpen(open);
		clock.setRepeat(repeat);
		clock.setMon(mon);
		clock.setWed(wed);
		DBManager.getInstance().addNewClock(clock);
		// The first clock of getAllClock is taken as the one just added, the same order that puts
		// a new clock at the top of the screen.
		return DBManager.getInstance().getAllClock().get(0).getId();
	}

	@Test
	public void alarmReceiverPostsTheClocksMessage() {
		int id = addClock("起床读英语", true, false, true, false);
		// onReceive is called directly with the clock's id; the notification carries that clock's
		// message.
		new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("clockId", id));
		assertEquals("起床读英语", notificationText());
	}

	@Test
	public void bootBroadcastSchedulesEveryOpenClockAgain() {
		int weekly = addClock("", true, true, true, true);
		int once = addClock("", true, false, false, true);
		// An open weekly clock on Monday and Wednesday, an open one-shot clock on Wednesday, and a
		// closed one that must get nothing.
		addClock("", false, true, true, true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHost.idle();

		List<ScheduledAlarm> alarms = alarms();
		// Three alarms: two for the weekly clock's days plus one for the one-shot clock.
		assertEquals(3, alarms.size());
		int weeklyAlarms = 0;
		for (ScheduledAlarm alarm : alarms) {
			if (clockIdOf(alarm) == weekly) {
				weeklyAlarms++;
				// A repeating alarm's interval is one week: 7 × 24 × 3600 × 1000 = 604,800,000 ms.
				assertEquals(7L * 24 * 3600 * 1000, alarm.interval);
			} else {
				assertEquals(once, clockIdOf(alarm));
				// The one-shot clock's alarm has interval 0, so it does not repeat.
				assertEquals(0, alarm.interval);
			}
		}
		assertEquals(2, weeklyAlarms);
	}
}
