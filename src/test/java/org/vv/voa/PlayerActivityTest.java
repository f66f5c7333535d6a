/*
 * Tests PlayerActivity and the parts it drives: the play list, the text and translation pane,
 * lyric highlighting, the mode button, the local-resource drawer, the sleep-timer popup, the share
 * popup, and behaviour before binding or during shutdown. article() inserts a downloaded row with
 * its mp3, txt, tran and lrc files. startPlayer() builds the activity and waits until the service
 * is bound, the play-list view exists, and no PlayListFragment inner-class thread is still
 * running. Every media source reports 60000 ms. tearDown pauses the shared TimerTool and destroys
 * any live controller; tests that destroyed theirs set it to null to skip that.
 */
package org.vv.voa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.vv.business.TimerTool;
import org.vv.dao.DBManager;
import org.vv.data.Commons;
import org.vv.lrc.LrcTools;
import org.vv.vo.Catelog;
import org.vv.vo.SecondCategory;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	private Context app;
	private ActivityController<PlayerActivity> controller;
	private PlayerActivity player;

	@Before
	public void setUp() throws Exception {
		AppHost.install();
		app = RuntimeEnvironment.getApplication();
		// Each track lasts 60 s, so reloadedPlayListKeepsThePositionOnThePlayingArticle idles 61 s
		// to reach the end of one.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void tearDown() {
		// TimerTool is a singleton, so its countdown is paused here to keep it from carrying into
		// the next test.
		TimerTool.getInstance().pauseTime();
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		AppHost.shutdown();
	}

	/** A downloaded article: a state-40 row with its four files in the files dir. */
	private Catelog article(int categoryId, String name, boolean inPlayList) throws Exception {
		Catelog c = new Catelog();
		c.setTitle(name);
		c.setCategoryId(categoryId);
		c.setCategoryName("分类" + categoryId);
		c.setDate(new Date());
		c.setUrl("http://www.51voa.com/VOA_Special_English/" + name + ".html");
		c.setHasSound(true);
		c.setHasTXT(true);
		c.setHasTran(true);
		c.setHasLRC(true);
		c.setId(DBManager.getInstance().insertCatelog(c));
		// The COMPLETE state together with the four files marks the row as downloaded. inPlayList
		// sets the play-list flag to 1 or 0.
		DBManager.getInstance().setDownloadState(c, Commons.DOWNLOAD_STATE_COMPLETE);
		DBManager.getInstance().setPlayList(c.getId(), inPlayList ? 1 : 0);
		write(c.getId() + ".mp3", "ID3");
		// Two paragraphs per text. The content pane is expected to show them separated by a blank
		// line.
		write(c.getId() + ".txt", "<p>The first line of " + name + ".</p><p>The second line of " + name + ".</p>");
		write(c.getId() + ".tran", "<p>第一行。</p><p>第二行。</p>");
		// Lyric lines at 0 s and 5 s, so six seconds in, the second line is current.
		write(c.getId() + ".lrc", "[00:00.00]The first line of " + name + ".\n[00:05.00]The second line of " + name + ".\n");
		// downloadDate is stamped in milliseconds; keep two articles apart
		Thread.sleep(5);
		return c;
	}

	private void write(String name, String text) throws IOException {
		// Files are named after the row id and written as UTF-8, so the non-ASCII translation text
		// round-trips.
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), name))) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Starts the player as MainActivity does and waits for the delayed pager, binding and list. */
	private void startPlayer(int playListSize) throws Exception {
		controller = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)).setup();
		player = controller.get();
		// Advances 200 ms of looper time, then polls for three things: a bound service, the list
		// fragment's view, and no thread with a PlayListFragment inner class on its stack.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		AppHost.await(() -> player.mediaPlayerService != null && player.playListFragment.getView() != null
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(PlayerActivityTest::loadsPlayList), 5000);
		AppHost.idle();
		// playListSize is what the loaded list must hold, for example 0 when every article was
		// made with inPlayList false.
		assertEquals(playListSize, Commons.playList.size());
	}

	/**
	 * Detects a list load still in flight from stack frames whose class name starts with
	 * PlayListFragment$, which covers its anonymous and inner classes.
	 */
	private static boolean loadsPlayList(Thread thread) {
		return Arrays.stream(thread.getStackTrace())
				.anyMatch(frame -> frame.getClassName().startsWith(PlayListFragment.class.getName() + "$"));
	}

	private void playFromList(Catelog article) {
		ListView list = player.playListFragment.getView().findViewById(R.id.lv_catelog);
		// Clicks the row at the article's index in Commons.playList. This assumes the list view's
		// rows follow that list's order.
		list.performItemClick(null, Commons.playList.indexOf(article), 0);
		AppHost.idle();
	}

	/** Checks "show lyrics", lets the track run six seconds and returns the highlighted text. */
	private String highlightAfterSixSeconds() throws Exception {
		PlayContentFragment content = player.playContentFragment;
		assertTrue(content.ckbShowLrc.isEnabled());
		content.ckbShowLrc.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Editable text = content.etContent.getText();
		// Polls up to 5 s for exactly one ForegroundColorSpan, the highlight, then returns the
		// text it covers.
		AppHost.await(() -> text.getSpans(0, text.length(), ForegroundColorSpan.class).length == 1, 5000);
		ForegroundColorSpan span = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
		return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
	}

	private void chooseInLatestPopup(int position) {
		ListView items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.listView);
		// Positions count from 0 and include any header row of the popup's list.
		items.performItemClick(null, position, 0);
		AppHost.idle();
	}

	@Test
	public void articleFromPlayListPlaysShowsTextTranslationAndHighlightsLyric() throws Exception {
		Catelog article = article(1, "lesson-1", true);
		startPlayer(1);
		playFromList(article);
		MediaPlayerService service = player.mediaPlayerService;
		assertTrue(service.isPlaying());
		assertEquals(article.getId(), service.getCatelog().getId());
		// Choosing from the list leaves the pager on item 1.
		assertEquals(1, player.viewPager.getCurrentItem());

		PlayContentFragment content = player.playContentFragment;
		// trim drops surrounding whitespace. The two paragraphs must come out separated by exactly
		// one blank line.
		assertEquals("The first line of lesson-1.\n\nThe second line of lesson-1.",
				content.etContent.getText().toString().trim());
		// rdTran switches the pane to the .tran text. rdTxt switches back before the lyric check.
		content.rdTran.performClick();
		assertTrue(content.etContent.getText().toString().startsWith("第一行。"));
		content.rdTxt.performClick();
		// six seconds into the track the progress broadcast carries the second lyric line
		assertEquals("The second line of lesson-1.", highlightAfterSixSeconds());
	}

	@Test
	public void lyricOfANewlyChosenArticleIsHighlightedAtTheSameTime() throws Exception {
		Catelog first = article(1, "lesson-1", true);
		Catelog second = article(1, "lesson-2", true);
		startPlayer(2);
		playFromList(first);
		assertEquals("The second line of lesson-1.", highlightAfterSixSeconds());
		// The second article's lyrics must be parsed afresh, so the six-second highlight comes
		// from lesson-2, not lesson-1.
		playFromList(second);
		assertEquals("The second line of lesson-2.", highlightAfterSixSeconds());
	}

	@Test
	public void lyricTimesCountHundredthsOfASecond() throws Exception {
		// Trace: 18.80 is 18 s plus 80 hundredths, or 18800 ms, so 18500 still gives "one" and
		// 18900 gives "two". Read as milliseconds, 18.80 would be 18080 ms, and 18500 would
		// already give "two".
		write("t.lrc", "[00:00.00]one\n[00:18.80]two\n");
		LrcTools lrc = LrcTools.getInstance();
		lrc.parser(new File(app.getFilesDir(), "t.lrc"));
		assertEquals("one", lrc.getLrc(18500));
		assertEquals("two", lrc.getLrc(18900));
	}

	@Test
	public void reloadedPlayListKeepsThePositionOnThePlayingArticle() throws Exception {
		Catelog first = article(1, "lesson-1", true);
		Catelog middle = article(1, "lesson-2", true);
		article(1, "lesson-3", true);
		// A fresh start: the middle one is tapped in its category's downloaded list.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Only the first argument, category id 1, matches the articles. The rest are blanks or
		// true flags.
		SecondCategory category = new SecondCategory(1, "", "", "", "", true, true, true, true, "", "", "");
		ListOfflineFragment offline = ListOfflineFragment.newInstance(category);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, offline).commitNow();
		ListView list = offline.getView().findViewById(R.id.lv_catelog_offline);
		// Waits for all three downloaded rows. Index 1 is the middle row of three whichever way
		// they are sorted, and tapping it leaves a one-item play list.
		AppHost.await(() -> list.getAdapter().getCount() == 3, 5000);
		list.performItemClick(null, 1, 0);
		AppHost.idle();
		assertEquals(1, Commons.playList.size());

		// Opening the player reloads all three items. currentPosition must then move to where the
		// middle article now sits.
		startPlayer(3);
		assertEquals(middle, Commons.playList.get(Commons.currentPosition));
		// 61 s runs past the 60 s track, and the test expects first to play next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(first.getId(), player.mediaPlayerService.getCatelog().getId());
	}

	@Test
	public void playButtonStartsPausesAndResumes() throws Exception {
		Catelog article = article(1, "lesson-1", true);
		startPlayer(1);
		// With nothing chosen yet, play starts the list's article and also loads it into the
		// content pane.
		player.ivPlay.performClick();
		AppHost.idle();
		MediaPlayerService service = player.mediaPlayerService;
		assertTrue(service.isPlaying());
		assertEquals(article.getId(), service.getCatelog().getId());
		assertEquals(article.getId(), player.playContentFragment.getCatelog().getId());

		player.ivPlay.performClick();
		AppHost.idle();
		assertFalse(service.isPlaying());
		player.ivPlay.performClick();
		AppHost.idle();
		assertTrue(service.isPlaying());
	}

	@Test
	public void modeButtonCyclesFromSavedModeAndSavesIt() throws Exception {
		// A saved play_mode of 3 is read as PLAY_MODE_RANDOM. Each tap then steps to SINGLE, LOOP
		// and ORDER in turn, writing the new mode back to the same preferences.
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("play_mode", 3).commit();
		startPlayer(0);
		assertEquals(Commons.PLAY_MODE_RANDOM, Commons.playMode);
		int[] expected = { Commons.PLAY_MODE_SINGLE, Commons.PLAY_MODE_LOOP, Commons.PLAY_MODE_ORDER };
		for (int mode : expected) {
			player.ivMode.performClick();
			assertEquals(mode, Commons.playMode);
			assertEquals(mode, app.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("play_mode", 0));
		}
	}

	@Test
	public void localDrawerAddsAddsAllSortsAndRemoves() throws Exception {
		Catelog older = article(1, "lesson-1", false);
		Catelog newer = article(2, "lesson-2", false);
		startPlayer(0);
		// Opens without animation. The drawer's fragment loads the downloaded articles on its own,
		// hence the await.
		player.mDrawerLayout.openDrawer(player.fl_menu, false);
		PlayerLocalResourceFragment local = player.playerLocalResourceFragment;
		AppHost.await(() -> local.list.size() == 2, 5000);
		assertTrue(player.slidingMenuOpened);
		// newer comes first, so the local list starts newest first. ivSort later puts older first.
		assertEquals(newer.getId(), local.list.get(0).getId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		// Rows are found by the tag id + "add". After a tap the label reads R.string.sub and the
		// article joins the play list.
		TextView add = local.lvCatelog.findViewWithTag(older.getId() + "add");
		add.performClick();
		assertEquals(app.getString(R.string.sub), add.getText().toString());
		assertEquals(1, DBManager.getInstance().getAllPlayList().size());
		// Add all brings the stored play list to both articles.
		local.tvAddAll.performClick();
		assertEquals(2, DBManager.getInstance().getAllPlayList().size());

		local.ivSort.performClick();
		AppHost.await(() -> local.list.get(0).getId() == older.getId(), 5000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		// The first row is now older. Confirming its removal deletes its mp3 and sets its state
		// back to DOWNLOAD_STATE_ONLINE.
		local.lvCatelog.getChildAt(0).findViewById(R.id.iv_remove).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.await(() -> local.list.size() == 1, 5000);
		assertFalse(new File(app.getFilesDir(), older.getId() + ".mp3").exists());
		assertEquals(Commons.DOWNLOAD_STATE_ONLINE, DBManager.getInstance().getDownloadState(older.getId()));

		// closing the drawer reloads the play list: only the article left on disk
		player.mDrawerLayout.closeDrawer(player.fl_menu, false);
		AppHost.await(() -> Commons.playList.size() == 1, 5000);
		assertEquals(newer.getId(), Commons.playList.get(0).getId());
		assertFalse(player.slidingMenuOpened);
	}

	@Test
	public void pauseClockPausesWhenTimeRunsOutAndCancelStopsIt() throws Exception {
		article(1, "lesson-1", true);
		startPlayer(1);
		playFromList(Commons.playList.get(0));
		MediaPlayerService service = player.mediaPlayerService;

		// The popup must open directly below the clock button: its y equals the button's screen
		// top plus its height.
		player.ivPauseClock.performClick();
		int[] anchor = new int[2];
		player.ivPauseClock.getLocationOnScreen(anchor);
		WindowManager.LayoutParams popup = (WindowManager.LayoutParams) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView().getRootView().getLayoutParams();
		assertEquals(anchor[1] + player.ivPauseClock.getHeight(), popup.y);
		chooseInLatestPopup(5); // header, then 2h, 1h, 30min, 20min, 10min
		// The 10-minute choice gives 600, so the surplus is counted in seconds.
		assertEquals(600, TimerTool.getInstance().getSurplusTime());
		assertTrue(service.isOpenPauseClock());
		// Cancel closes the clock. The following await expects the surplus to keep dropping below
		// 600 even so.
		player.ivPauseClock.performClick();
		chooseInLatestPopup(6); // cancel
		assertFalse(service.isOpenPauseClock());
		AppHost.await(() -> TimerTool.getInstance().getSurplusTime() < 600, 2000);
		// With the clock cancelled, a 1 s total running out after 1.2 s must leave playback
		// running.
		TimerTool.getInstance().setTotalTime(1);
		Thread.sleep(1200);
		AppHost.idle();
		assertTrue(service.isPlaying());

		player.ivPauseClock.performClick();
		chooseInLatestPopup(5);
		// This time the clock is open, so the 1 s time-out must pause playback and close the
		// clock.
		TimerTool.getInstance().setTotalTime(1);
		// the time-out broadcast closes the player two seconds later
		AppHost.await(() -> {
			// Each poll advances 2 s of looper time, so the delayed close gets to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			return player.isFinishing();
		}, 5000);
		assertFalse(service.isPlaying());
		assertFalse(service.isOpenPauseClock());
	}

	@Test
	public void shareMenuOpensBrowserSendsUrlAndReportsMissingWeChat() throws Exception {
		Catelog article = article(1, "lesson-1", true);
		startPlayer(1);
		// Before anything plays there is no article, so option 0 starts nothing and shows the tip0
		// toast.
		player.ivShare.performClick();
		chooseInLatestPopup(0);
		assertNull(shadowOf(player).getNextStartedActivity());
		assertEquals(app.getString(R.string.tip0), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

		playFromList(Commons.playList.get(0));
		player.ivShare.performClick();
		chooseInLatestPopup(0);
		// Option 0 opens the article URL with ACTION_VIEW. Option 1 wraps an ACTION_SEND carrying
		// the URL inside a chooser.
		Intent view = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(article.getUrl(), view.getDataString());

		player.ivShare.performClick();
		chooseInLatestPopup(1);
		Intent chooser = shadowOf(player).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(article.getUrl(), send.getStringExtra(Intent.EXTRA_TEXT));

		player.ivShare.performClick();
		// Option 2 must show the asserted toast text and start no activity here.
		chooseInLatestPopup(2);
		assertEquals("未安装微信客户端", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(player).getNextStartedActivity());
	}

	@Test
	public void controlsBeforeTheBindingDoNothingAndLeavingUnbindsNothing() throws Exception {
		controller = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)).setup();
		player = controller.get();
		// Without idling, the service has not connected yet. Every control and a timer choice must
		// then do nothing and not throw.
		assertNull(player.mediaPlayerService);
		player.ivPlay.performClick();
		player.ivPrevious.performClick();
		player.ivNext.performClick();
		player.ivPauseClock.performClick();
		chooseInLatestPopup(5);
		// as on a device, unbinding a connection that was never bound throws
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
		// Destroy must skip unbindService for a connection that never connected, or the shadow
		// throws IllegalArgumentException.
		controller.pause().stop().destroy();
		controller = null;
	}

	@Test
	public void listsLoadingWhileThePlayerClosesStillArrive() throws Exception {
		article(1, "lesson-1", true);
		// Reads DBManager's private db field by reflection, so the test holds a transaction on the
		// same database the loads use.
		Field field = DBManager.class.getDeclaredField("db");
		field.setAccessible(true);
		SQLiteDatabase db = (SQLiteDatabase) field.get(DBManager.getInstance());
		// holds the database so that both load threads wait until the player is gone
		db.beginTransaction();
		controller = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)).setup();
		player = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		AppHost.await(() -> player.playListFragment.getView() != null, 5000);
		controller.pause().stop().destroy();
		controller = null;
		// The transaction was never marked successful, so ending it rolls back. It also frees the
		// loads that started before destroy.
		db.endTransaction();
		// Both the play list and the drawer's list must still be filled after the player has gone.
		AppHost.await(() -> Commons.playList.size() == 1 && player.playerLocalResourceFragment.list.size() == 1, 5000);
	}
}
