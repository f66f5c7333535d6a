package org.vv.voa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;
import org.vv.dao.DBManager;
import org.vv.vo.App;

/**
 * The daily sign-in card and the reminder both carry a pair of the word list;
 * MoreActivity lists more.xml; AboutActivity closes by its title or the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInMoreAboutTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		AppHost.install();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		AppHost.shutdown();
	}

	/** The word list's lines, "en\tch". */
	private static List<String> wordPairs() {
		InputStream in = SignInMoreAboutTest.class.getClassLoader().getResourceAsStream("org/vv/data/words.txt");
		return Arrays.asList(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next().split("\r?\n"));
	}

	@Test
	public void signingInAddsOneCardWithAWordPairOncePerDay() throws Exception {
		DBManager.getInstance().addSignIn(System.currentTimeMillis() - AlarmManager.INTERVAL_DAY, "old", "旧");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.idle();
		main.findViewById(R.id.iv_card).performClick();
		AppHost.idle();
		SignInFragment fragment = (SignInFragment) main.getSupportFragmentManager().findFragmentById(R.id.layout);
		AppHost.await(() -> fragment.list.size() == 1, 5000);

		fragment.tvSignIn.performClick();
		AppHost.await(() -> fragment.list.size() == 2 && fragment.tvSignIn.isEnabled(), 5000);
		View card = fragment.lvSignIn.getAdapter().getView(0, null, fragment.lvSignIn);
		String en = ((TextView) card.findViewById(R.id.tv_en)).getText().toString();
		String ch = ((TextView) card.findViewById(R.id.tv_ch)).getText().toString();
		assertTrue(en + "\t" + ch, wordPairs().contains(en + "\t" + ch));

		fragment.tvSignIn.performClick();
		assertEquals(main.getString(R.string.sign_in_already),
				((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		assertFalse(fragment.tvSignIn.isEnabled());
		assertEquals(2, DBManager.getInstance().getAllSignIn().size());
	}

	@Test
	public void twoDayReminderPostsANotificationWithAWord() {
		Robolectric.buildActivity(MainActivity.class).setup();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm reminder = shadowOf(alarms).getScheduledAlarms().get(0);
		assertEquals(2 * AlarmManager.INTERVAL_DAY, reminder.interval);

		shadowOf(alarms).fireAlarm(reminder);
		AppHost.idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification word = null;
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			if ("VOA_01".equals(notification.getChannelId())) {
				word = notification;
			}
		}
		assertNotNull(word);
		String text = String.valueOf(word.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertTrue(text, wordPairs().contains(text.replace('\n', '\t')));
	}

	@Test
	public void moreListsTheAppsOfMoreXmlAndThisAppClosesIt() throws Exception {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.tv_more).performClick();
		Intent started = shadowOf(settings).getNextStartedActivity();
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class, started).setup().get();
		AppHost.await(() -> more.lvApps.getAdapter().getCount() == 4, 5000);

		String[] names = { "VOA英语", "背单词", "英语语法", "英语口语" };
		for (int i = 0; i < names.length; i++) {
			App entry = (App) more.lvApps.getAdapter().getItem(i);
			View row = more.lvApps.getAdapter().getView(i, null, more.lvApps);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
			assertTrue(entry.getName(), entry.getIconResId() != 0);
		}
		assertEquals("org.vv.voa", ((App) more.lvApps.getAdapter().getItem(0)).getPackageName());

		shadowOf(more.lvApps).performItemClick(0);
		assertTrue(more.isFinishing());
	}

	@Test
	public void moreAppsReachTheListOnlyWithTheListsNotice() throws Exception {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).create().get();
		// more.xml is read on a worker thread while the main thread runs nothing.
		Thread.sleep(1000);
		assertEquals(more.lvApps.getCount(), more.lvApps.getAdapter().getCount());
		AppHost.idle();
		assertEquals(4, more.lvApps.getCount());
	}

	@Test
	public void aboutClosesByItsTitleOrTheBackKey() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertTrue(((TextView) about.findViewById(R.id.tv_version)).getText().length() > 0);
		about.findViewById(R.id.tv_app_title).performClick();
		assertTrue(about.isFinishing());

		about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertTrue(about.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(about.isFinishing());
	}
}
