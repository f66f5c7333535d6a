/*
 * Tests the daily sentence screen. WebStandIn is started once for the class and serves the app's
 * HTTP. Each test opens MainActivity, taps the daily tile and takes the EveryDayFragment from the
 * layout container, then works on the fragment's fields directly. ShadowMediaPlayer reports 3000
 * ms for every source, so playback ends once the main looper has been idled past that time.
 * ShadowMediaRecorder gives the output path that the test writes a take into. refresh() waits on
 * the refresh icon, which hides while a fetch runs and shows again when it ends.
 */
package org.vv.voa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.vv.business.MD5Utils;
import org.vv.dao.DBManager;
import org.vv.stub.WebStandIn;
import org.vv.vo.EveryDaySentence;

/** The daily sentence screen, opened from the home tile, behind the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EveryDayFragmentTest {
	private static WebStandIn standIn;
	private EveryDayFragment fragment;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Serves the project's stubs/web/data folder for the whole class.
		standIn = WebStandIn.start(new File("stubs/web/data"));
		standIn.useAsProxy();
	}

	@AfterClass
	public static void stopStandIn() {
		WebStandIn.clearProxy();
		standIn.stop();
	}

	@Before
	public void setUp() throws Exception {
		AppHost.install();
		// Every source reports a 3000 ms duration and no preparation delay. A play started in a
		// test therefore ends after about 3 s of main-looper time, which the tests skip with
		// idleFor.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.idle();
		main.findViewById(R.id.iv_every_day).performClick();
		// Lets the fragment transaction run before the fragment is looked up.
		AppHost.idle();
		fragment = (EveryDayFragment) main.getSupportFragmentManager().findFragmentById(R.id.layout);
	}

	@After
	public void tearDown() {
		AppHost.shutdown();
	}

	private void refresh() throws InterruptedException {
		fragment.ivRefresh.performClick();
		// The icon hiding at once shows that the click started a fetch. Its return marks the
		// fetch's end.
		assertEquals(View.GONE, fragment.ivRefresh.getVisibility());
		AppHost.await(() -> fragment.ivRefresh.getVisibility() == View.VISIBLE, 10000);
	}

	@Test
	public void refreshStoresTheSentenceOnceATapPlaysItAndALongPressDeletesIt() throws Exception {
		refresh();
		AppHost.await(() -> fragment.list.size() == 1, 5000);
		EveryDaySentence sentence = fragment.list.get(0);
		assertTrue(sentence.getMp3Url().startsWith("http://open.iciba.com/dsapi/tts/"));
		// The sound is cached in the files dir under the MD5 of its URL plus ".mp3".
		File cached = new File(fragment.getActivity().getFilesDir(), MD5Utils.toMd5(sentence.getMp3Url()) + ".mp3");
		assertTrue(cached.length() > 0);
		View row = fragment.lvSentence.getAdapter().getView(0, null, fragment.lvSentence);
		assertEquals(sentence.getEn(), ((TextView) row.findViewById(R.id.tv_en)).getText().toString());
		assertFalse(sentence.getCh().isEmpty());

		refresh();
		// A second fetch of the same sentence adds no row.
		assertEquals(1, DBManager.getInstance().getAllEveryDaySentence().size());

		shadowOf(fragment.lvSentence).performItemClick(0);
		assertTrue(fragment.mediaPlayer.isPlaying());
		// Playback uses the cached file and not the URL.
		assertEquals(DataSource.toDataSource(cached.getAbsolutePath()), shadowOf(fragment.mediaPlayer).getDataSource());
		// Drawn as "playing", the row's icon leaves it when the sentence has played to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ImageView state = fragment.lvSentence.findViewWithTag(sentence.getId());
		assertEquals(R.drawable.ic_media_route_on_holo_light, shadowOf(state.getDrawable()).getCreatedFromResId());
		// 4 s passes the 3000 ms duration, so completion has fired.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(R.drawable.ic_media_route_disabled_holo_light, shadowOf(state.getDrawable()).getCreatedFromResId());

		// A long press asks for confirmation, and the positive button deletes the sentence from
		// the list and the database.
		fragment.lvSentence.getOnItemLongClickListener().onItemLongClick(fragment.lvSentence, row, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.await(() -> fragment.list.isEmpty(), 5000);
		assertTrue(DBManager.getInstance().getAllEveryDaySentence().isEmpty());
	}

	@Test
	public void unreachableSentenceIsNotStartedAndATapAfterRowsAboveThePlayingOneWereDeletedStopsIt() throws Exception {
		String gone = "http://open.iciba.com/dsapi/tts/gone.mp3";
		DBManager.getInstance().insertSentence(new EveryDaySentence(0, "2026-01-02", "Kept.", "留", "http://open.iciba.com/dsapi/tts/kept.mp3"));
		DBManager.getInstance().insertSentence(new EveryDaySentence(0, "2026-01-03", "Gone.", "无", gone));
		// Two stored sentences plus the one that refresh fetches make three rows. setDataSource
		// throws IOException for the gone URL.
		ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("unreachable"));
		refresh();
		AppHost.await(() -> fragment.list.size() == 3, 5000);
		// As a real player, this one refuses to start unprepared.
		shadowOf(fragment.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		shadowOf(fragment.lvSentence).performItemClick(1);
		assertFalse(fragment.mediaPlayer.isPlaying());

		shadowOf(fragment.lvSentence).performItemClick(2);
		assertTrue(fragment.mediaPlayer.isPlaying());
		// Deletes row 0 while row 2 plays, which moves the playing sentence to position 1. The tap
		// on row 0 that follows is expected to stop playback.
		fragment.lvSentence.getOnItemLongClickListener().onItemLongClick(fragment.lvSentence, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.await(() -> fragment.list.size() == 2, 5000);
		shadowOf(fragment.lvSentence).performItemClick(0);
		assertFalse(fragment.mediaPlayer.isPlaying());
	}

	/** Holds the record button for the given time; the test writes what the recorder would capture. */
	private void hold(long millis, byte[] take) throws Exception {
		long down = SystemClock.uptimeMillis();
		fragment.btnRecord.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		ShadowMediaRecorder recorder = shadowOf(fragment.mediaRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertTrue(fragment.voiceDialog.isShowing());
		// Written to the recorder's output path during the press, as the take that the fragment
		// then keeps or refuses.
		Files.write(new File(recorder.getOutputPath()).toPath(), take);
		// The fragment times the press by the wall clock.
		Thread.sleep(millis);
		fragment.btnRecord.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, 5, 5, 0));
		assertFalse(fragment.voiceDialog.isShowing());
	}

	@Test
	public void heldRecordButtonKeepsATakeThePlayButtonPlaysItAndAShortPressIsRefused() throws Exception {
		File kept = new File(fragment.getActivity().getFilesDir(), "record.amr");
		// With no take yet, play only shows a toast.
		fragment.ibPlay.performClick();
		assertEquals(fragment.getString(R.string.no_record_file), toastText());

		// 1100 ms gets past the one-second minimum with some margin.
		hold(1100, new byte[] { 1, 2, 3 });
		// A kept take ends up in record.amr with the bytes that were written.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(kept.toPath()));
		fragment.ibPlay.performClick();
		assertTrue(fragment.mediaPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(kept.getAbsolutePath()), shadowOf(fragment.mediaPlayer).getDataSource());
		// After the 3000 ms take ends, the button shows play again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(R.drawable.ic_media_play, shadowOf(fragment.ibPlay.getDrawable()).getCreatedFromResId());
		// A tap while the take plays stops it.
		fragment.ibPlay.performClick();
		// The first tap started the take again, and this second tap stops it.
		fragment.ibPlay.performClick();
		assertFalse(fragment.mediaPlayer.isPlaying());
		assertEquals(R.drawable.ic_media_play, shadowOf(fragment.ibPlay.getDrawable()).getCreatedFromResId());

		// Under a second the take is refused and the last kept one stays.
		hold(0, new byte[] { 9 });
		assertEquals(fragment.getString(R.string.record_too_short), toastText());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(kept.toPath()));
	}

	private static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}
}
