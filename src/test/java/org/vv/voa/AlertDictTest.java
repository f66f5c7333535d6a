package org.vv.voa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.vv.business.MD5Utils;
import org.vv.dao.DBManager;
import org.vv.stub.WebStandIn;

/**
 * Looking words up: the player's dictionary dialog keeps a found word among the new
 * words, where DictFragment lists it and fetches its pronunciation. Behind the web stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertDictTest {
	private static WebStandIn standIn;
	private PlayerActivity player;

	@BeforeClass
	public static void startStandIn() throws Exception {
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
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		AppHost.idle();
	}

	@After
	public void tearDown() {
		AppHost.shutdown();
	}

	/** Looks the word up in the player's dictionary dialog and returns the shown result. */
	private TextView lookUp(String word) throws InterruptedException {
		player.findViewById(R.id.iv_dict).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_word)).setText(word);
		dialog.findViewById(R.id.btn_search).performClick();
		TextView result = dialog.findViewById(R.id.tv_translate);
		String searching = player.getString(R.string.dict_searching);
		AppHost.await(() -> !result.getText().toString().equals(searching), 10000);
		return result;
	}

	@Test
	public void foundWordIsListedOnceWithItsTranslationAndItsSoundIsFetched() throws Exception {
		assertTrue(lookUp("robot").getText().toString().contains("机器人"));
		AppHost.await(() -> DBManager.getInstance().isDictExist("robot"), 5000);
		// A second look-up of the same word stores nothing more (checked at the end, as it is
		// stored after the result shows).
		lookUp("robot");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.idle();
		main.findViewById(R.id.iv_new_words).performClick();
		AppHost.idle();
		DictFragment dict = (DictFragment) main.getSupportFragmentManager().findFragmentById(R.id.layout);
		AppHost.await(() -> dict.list.size() == 1, 5000);
		View row = dict.lvDict.getAdapter().getView(0, null, dict.lvDict);
		assertEquals("robot", ((TextView) row.findViewById(R.id.tv_word)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.tv_translate)).getText().toString().contains("机器人"));

		File sound = new File(main.getFilesDir(), "word_" + MD5Utils.toMd5("robot") + ".mp3");
		// As a real player, this one can't open a file that is not there yet.
		ShadowMediaPlayer.setMediaInfoProvider(source -> sound.exists() ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
		row.findViewById(R.id.iv_state).performClick();
		AppHost.await(() -> dict.mediaPlayer.isPlaying(), 10000);
		assertEquals(DataSource.toDataSource(sound.getAbsolutePath()), shadowOf(dict.mediaPlayer).getDataSource());
		assertEquals(new File("stubs/web/data/audio.mp3").length(), sound.length());
		assertEquals(1, DBManager.getInstance().getAllDict().size());
	}

	@Test
	public void unknownWordShowsTheNotFoundLineAndStoresNothing() throws Exception {
		assertEquals(player.getString(R.string.dict_not_found), lookUp("qwertyuiop").getText().toString());
		assertTrue(DBManager.getInstance().getAllDict().isEmpty());
	}
}
