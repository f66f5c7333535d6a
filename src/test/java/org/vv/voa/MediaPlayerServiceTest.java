/*
 * Checks which item MediaPlayerService plays when a track ends under each Commons.playMode, and
 * checks its sleep timer. setUp gets the service from AppHost, makes every shadow media source
 * report 10000 ms, and builds three items where only ids 1 and 3 get an mp3 file. play() appends
 * to the static Commons.playList, sets Commons.currentPosition and sends a PLAYNEW start command.
 * finishTrack() then advances the main looper past the track length so onCompletion fires.
 */
package org.vv.voa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.vv.business.TimerTool;
import org.vv.data.Commons;
import org.vv.vo.Catelog;

/** What the service plays when a track ends, by Commons.playMode. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
	private Context app;
	private MediaPlayerService service;
	private Catelog a, silent, c;

	@Before
	public void setUp() throws Exception {
		AppHost.install();
		app = RuntimeEnvironment.getApplication();
		service = AppHost.service(MediaPlayerService.class);
		// Every source lasts 10000 ms, which is why finishTrack idles for 11 seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		a = item(1, true);
		silent = item(2, false);
		c = item(3, true);
	}

	@After
	public void tearDown() {
		AppHost.shutdown();
	}

	/**
	 * Items with sound also get an empty id.mp3 in the files dir.
	 * loopModeStopsWhenNoItemHasItsSoundFile deletes that file to leave nothing playable.
	 */
	private Catelog item(int id, boolean sound) throws Exception {
		Catelog catelog = new Catelog();
		catelog.setId(id);
		catelog.setTitle("lesson-" + id);
		catelog.setHasSound(sound);
		if (sound) {
			new File(app.getFilesDir(), id + ".mp3").createNewFile();
		}
		return catelog;
	}

	private void play(int position, Catelog... list) {
		for (Catelog catelog : list) {
			Commons.playList.add(catelog);
		}
		Commons.currentPosition = position;
		Intent intent = new Intent(app, MediaPlayerService.class);
		intent.putExtra("msg", Commons.MEDIA_PLAYER_PLAYNEW);
		// The extra is list[position], the same item that Commons.currentPosition names, so the
		// service and the shared position agree from the start.
		intent.putExtra("catelog", list[position]);
		app.startService(intent);
		AppHost.idle();
		assertTrue(service.isPlaying());
	}

	/** Lets the playing track run to its end, which calls onCompletion. */
	private void finishTrack() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
	}

	@Test
	public void loopModeWrapsToTheStartAndSkipsItemsWithoutSound() {
		Commons.playMode = Commons.PLAY_MODE_LOOP;
		// Trace: from index 2 the loop wraps to 0 (a). From 0 it passes over index 1, which has no
		// sound, and lands on 2 (c).
		play(2, a, silent, c);
		finishTrack();
		assertEquals(0, Commons.currentPosition);
		assertEquals(a.getId(), service.getCatelog().getId());
		assertTrue(service.isPlaying());
		finishTrack();
		assertEquals(2, Commons.currentPosition);
		assertEquals(c.getId(), service.getCatelog().getId());
		assertTrue(service.isPlaying());
	}

	@Test
	public void orderModePlaysTheNextAndStopsAfterTheLast() {
		Commons.playMode = Commons.PLAY_MODE_ORDER;
		play(0, a, c);
		finishTrack();
		assertEquals(c.getId(), service.getCatelog().getId());
		assertTrue(service.isPlaying());
		// After c, the last item, order mode stops. The position is left at 2, one past the end of
		// the two-item list.
		finishTrack();
		assertEquals(2, Commons.currentPosition);
		assertFalse(service.isPlaying());
	}

	@Test
	public void randomModeDrawsOnlyItemsWithSound() {
		Commons.playMode = Commons.PLAY_MODE_RANDOM;
		// With a and silent, only index 0 has sound, so all three draws must land on 0.
		play(0, a, silent);
		for (int i = 0; i < 3; i++) {
			finishTrack();
			assertEquals(0, Commons.currentPosition);
			assertTrue(service.isPlaying());
		}
	}

	@Test
	public void singleModeRepeatsTheSameItem() {
		Commons.playMode = Commons.PLAY_MODE_SINGLE;
		play(0, a, c);
		finishTrack();
		assertEquals(0, Commons.currentPosition);
		assertEquals(a.getId(), service.getCatelog().getId());
		assertTrue(service.isPlaying());
	}

	@Test
	public void loopModeStopsWhenNoItemHasItsSoundFile() {
		Commons.playMode = Commons.PLAY_MODE_LOOP;
		play(0, a, silent);
		// a loses both its file and its list entry, leaving only silent. The loop finds nothing to
		// play and stops with the position still at 0.
		new File(app.getFilesDir(), a.getId() + ".mp3").delete();
		Commons.playList.remove(a);
		finishTrack();
		assertEquals(0, Commons.currentPosition);
		assertFalse(service.isPlaying());
	}

	@Test
	public void orderAndRandomModesStopWhenNoFlaggedItemIsLeft() throws Exception {
		Commons.playMode = Commons.PLAY_MODE_ORDER;
		play(0, a, silent);
		finishTrack();
		assertFalse(service.isPlaying());
		Commons.playList.clear();
		Commons.playMode = Commons.PLAY_MODE_RANDOM;
		play(0, a);
		Commons.playList.clear();
		finishTrack();
		assertFalse(service.isPlaying());
		// a's file is on disk, but no item is flagged as having sound
		play(0, a, silent);
		a.setHasSound(false);
		// the track's end, on a thread of its own so that a search that never ends fails the test
		Thread completion = new Thread(() -> service.onCompletion(null));
		completion.setDaemon(true);
		completion.start();
		// Waits at most 5 s. A thread still alive afterwards means the completion handler never
		// returned.
		completion.join(5000);
		assertFalse(completion.isAlive());
		assertFalse(service.isPlaying());
	}

	@Test
	public void sleepTimerFiresWithoutAnItemAndStopsWithTheService() throws Exception {
		// Starts a timer of 1 with no item ever played, then polls up to 3 s for the broadcast the
		// test expects from it.
		service.startPauseClock(1);
		AppHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(intent -> intent.getIntExtra("state", 0) == 8208), 3000);
		// A second timer is started and onDestroy is called at once. After 2.5 s the remaining
		// time must still be positive and the clock closed, which shows destruction stopped it
		// early.
		service.startPauseClock(2);
		service.onDestroy();
		Thread.sleep(2500);
		assertTrue(TimerTool.getInstance().getSurplusTime() > 0);
		assertFalse(service.isOpenPauseClock());
	}
}
