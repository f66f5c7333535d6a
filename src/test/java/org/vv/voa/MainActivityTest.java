/*
 * Tests MainActivity the way a user reaches it: tile navigation inside the R.id.layout container,
 * the play button working on Commons.playList and MediaPlayerService, the back-key exit dialog,
 * the network label fed by connectivity broadcasts, and service unbinding when the activity is
 * destroyed early. The tests share state through the static Commons fields and the DBManager
 * singleton, which AppHost.install and shutdown bracket. start() must run before any helper that
 * reads main. article() inserts database rows and flags each one in the play list.
 */
package org.vv.voa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.vv.dao.DBManager;
import org.vv.data.Commons;
import org.vv.vo.Catelog;

/** The main screen: home tiles, play button, exit dialog and network label. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		AppHost.install();
	}

	@After
	public void tearDown() {
		AppHost.shutdown();
	}

	/**
	 * Runs the activity through create, start and resume, then idles so fragment transactions and
	 * service connections land before any view lookup.
	 */
	private void start() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.idle();
	}

	/**
	 * Returns whatever fragment occupies the content container now, or null if none has been
	 * committed.
	 */
	private Object content() {
		return main.getSupportFragmentManager().findFragmentById(R.id.layout);
	}

	@Test
	public void eachHomeTileOpensItsScreenInTheContentContainerAndHomeBringsTheTilesBack() {
		start();
		int[] tiles = { R.id.iv_card, R.id.iv_every_day, R.id.iv_new_words };
		Class<?>[] screens = { SignInFragment.class, EveryDayFragment.class, DictFragment.class };
		// In each round, opening a tile's screen removes the home tiles, so the iv_card lookup
		// gives null. iv_home must then restore MainFragment, so every round starts again from the
		// home screen.
		for (int i = 0; i < tiles.length; i++) {
			main.findViewById(tiles[i]).performClick();
			AppHost.idle();
			assertEquals(screens[i], content().getClass());
			assertNull(main.findViewById(R.id.iv_card));

			main.findViewById(R.id.iv_home).performClick();
			AppHost.idle();
			assertTrue(content() instanceof MainFragment);
			assertNotNull(main.findViewById(R.id.iv_card));
		}
	}

	@Test
	public void playButtonStartsTheFirstArticleWithSoundAndPausesIt() throws Exception {
		// Dated 1000 and 2000 minutes back. The index-0 assertion below relies on getAllPlayList
		// returning the silent, more recent row first.
		Catelog silent = article("Silent", 1000, false);
		Catelog sound = article("Sound", 2000, true);
		File mp3 = new File(app.getFilesDir(), sound.getId() + ".mp3");
		// Writes a three-byte file under the sound article's id. The next call registers a 60000
		// ms duration for that exact path, so the shadow player can prepare it.
		Files.write(mp3.toPath(), new byte[] { 1, 2, 3 });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		start();
		// As PlayListFragment fills the play list.
		Commons.playList.addAll(DBManager.getInstance().getAllPlayList());
		assertEquals(silent, Commons.playList.get(0));

		// The first tap passes over index 0, which has no sound, and starts index 1. The second
		// tap on the same button pauses it.
		main.findViewById(R.id.iv_play).performClick();
		AppHost.idle();
		assertEquals(1, Commons.currentPosition);
		assertTrue(main.mediaPlayerService.isPlaying());
		assertEquals(sound.getId(), main.mediaPlayerService.getCatelog().getId());

		main.findViewById(R.id.iv_play).performClick();
		AppHost.idle();
		assertFalse(main.mediaPlayerService.isPlaying());
	}

	@Test
	public void backOpensTheExitDialogInItsDownloadingVariantWhileADownloadRuns() throws Exception {
		start();
		// With no download running, the dialog shows dlg_exit_tip and a visible neutral button.
		AlertDialog idle = back();
		assertEquals(app.getString(R.string.dlg_exit_tip), shadowOf(idle).getMessage().toString());
		assertEquals(View.VISIBLE, idle.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		idle.dismiss();

		// The state DownloadThread records while it downloads.
		DBManager.getInstance().setDownloadState(article("Loading", 1000, true), Commons.DOWNLOAD_STATE_DOWNLOADING);
		AlertDialog downloading = back();
		assertEquals(app.getString(R.string.dlg_exit_msg), shadowOf(downloading).getMessage().toString());
		assertEquals(View.GONE, downloading.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		// Confirming the downloading variant must finish the activity.
		downloading.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void networkStateReachesTheLabel() {
		// network_mode is written to the config preferences before start, so the activity sees it
		// from creation. The label checks below all run with it on.
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("network_mode", true).commit();
		start();
		TextView label = main.findViewById(R.id.tv_network);
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));

		// Step 1: no active network leaves Commons.network false and shows the unavailable text.
		network.setActiveNetworkInfo(null);
		connectivityChanged();
		assertFalse(Commons.network);
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals(app.getString(R.string.network_state_inavailable), label.getText().toString());

		// Step 2: mobile connected with Wi-Fi disconnected must give the mobile-data text.
		NetworkInfo mobile = info(ConnectivityManager.TYPE_MOBILE, true);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, false));
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		network.setActiveNetworkInfo(mobile);
		connectivityChanged();
		assertTrue(Commons.network);
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals(app.getString(R.string.network_state_gprs), label.getText().toString());

		// Step 3: a connected Wi-Fi network hides the label altogether.
		NetworkInfo wifi = info(ConnectivityManager.TYPE_WIFI, true);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, false));
		network.setActiveNetworkInfo(wifi);
		connectivityChanged();
		assertEquals(View.GONE, label.getVisibility());

		// A device without Wi-Fi has no Wi-Fi network info.
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		network.setActiveNetworkInfo(mobile);
		connectivityChanged();
		assertEquals(app.getString(R.string.network_state_gprs), label.getText().toString());
	}

	@Test
	public void closedBeforeTheDownloadServiceConnectsStillLetsGoOfBothServices() {
		// Create then destroy, with no resume and no idle, so destroy runs before the queued
		// service connections have been delivered.
		Robolectric.buildActivity(MainActivity.class).create().destroy();
		// The host still hands over the bindings made before, while the services live.
		AppHost.idle();
		// Two unbound connections, one per service, counting the one that never reported
		// connected.
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
	}

	/**
	 * Sends the platform connectivity action and idles so the activity's receiver has run before
	 * the caller asserts.
	 */
	private void connectivityChanged() {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.idle();
	}

	/**
	 * Builds a shadow NetworkInfo whose detailed and simple states agree: both connected or both
	 * disconnected, with subtype 0 and available set true.
	 */
	private static NetworkInfo info(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/**
	 * Calls onKeyDown directly instead of dispatching the event, then requires the most recent
	 * dialog to be showing.
	 */
	private AlertDialog back() {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** An article row in the play list, dated by ageMinutes. */
	private static Catelog article(String title, int ageMinutes, boolean hasSound) {
		Catelog c = new Catelog();
		c.setTitle(title);
		c.setCategoryId(201);
		c.setCategoryName("科技报道");
		c.setUrl("http://www.51voa.com/Technology_Report/" + title + ".html");
		// The L suffix makes the product a long. As an int it would overflow beyond about 35,791
		// minutes, since 2^31 / 60000 ≈ 35,791.
		c.setDate(new Date(System.currentTimeMillis() - ageMinutes * 60000L));
		c.setHasSound(hasSound);
		// The generated id is written back, so setPlayList and the id comparisons in the tests use
		// the stored row.
		c.setId(DBManager.getInstance().insertCatelog(c));
		DBManager.getInstance().setPlayList(c.getId(), 1);
		return c;
	}
}
