/*
 * Drives MainActivity's catalogue screens against WebStandIn, with AppHost supplying the services;
 * each test gets a fresh server, proxy and service set. The first test walks category tap, article
 * list, download, offline list and removal. The second removes ListOfflineFragment while its
 * loader is blocked on the database and checks that nothing crashes when the loader finishes. The
 * third hands DownloadService an article whose page is absent and checks the error state and
 * broadcast.
 */
package org.vv.voa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vv.dao.DBManager;
import org.vv.data.Commons;
import org.vv.download.DownloadService;
import org.vv.stub.WebStandIn;
import org.vv.vo.Catelog;
import org.vv.vo.SecondCategory;

/** A tapped category lists its articles; a tapped article is downloaded through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatelogFlowTest {
	private WebStandIn web;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		web = WebStandIn.start(new File("stubs/web/data"));
		web.useAsProxy();
		AppHost.install();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		AppHost.shutdown();
		web.stop();
		WebStandIn.clearProxy();
	}

	@Test
	public void tappedCategoryListsItsArticlesAndATappedArticleEndsDownloaded() throws Exception {
		ExpandableListView elv = main.findViewById(R.id.elv_category);
		// The category adapter is set only after loading, so positions can't be computed before it
		// exists.
		AppHost.await(() -> elv.getExpandableListAdapter() != null, 5000);
		// Technology Report: group 1, child 0; it declares sound, text, translation and lyrics.
		int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
		elv.performItemClick(null, flat, 0);
		AppHost.idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout) instanceof CatelogFragment);
		ListView list = main.findViewById(R.id.lv_catelog);
		// The listing holds two articles, the same sample that VOAFetchTest reads.
		AppHost.await(() -> list.getAdapter().getCount() == 2, 10000);
		Catelog article = (Catelog) list.getAdapter().getItem(0);
		assertEquals("Robots Help Farmers Pick Fruit", article.getTitle());
		assertEquals(201, article.getCategoryId());

		list.performItemClick(null, 0, 0);
		int id = article.getId();
		// Completion is read from the database state because the download runs off the main
		// thread; await keeps idling the main looper while it polls.
		AppHost.await(() -> DBManager.getInstance().getDownloadState(id) == Commons.DOWNLOAD_STATE_COMPLETE, 15000);
		File dir = main.getFilesDir();
		// Each part is stored in the files directory as the article id plus its own extension;
		// this article declares all four parts.
		for (String ext : new String[] { ".mp3", ".txt", ".tran", ".lrc" }) {
			assertTrue(ext, new File(dir, id + ext).exists());
		}
		assertTrue(DBManager.getInstance().getAllPlayList().contains(article));

		// The other article is marked downloaded, but its files are not on the device.
		DBManager.getInstance().setDownloadState((Catelog) list.getAdapter().getItem(1), Commons.DOWNLOAD_STATE_COMPLETE);
		((CatelogFragment) main.getSupportFragmentManager().findFragmentById(R.id.layout)).refreshOnlineLocalCatelog();
		ListView offline = main.findViewById(R.id.lv_catelog_offline);
		// The offline adapter stays null until its loader delivers, hence the null check inside
		// the condition.
		AppHost.await(() -> offline.getAdapter() != null && offline.getAdapter().getCount() == 1, 5000);
		assertEquals(article, offline.getAdapter().getItem(0));

		// Removing it from the offline list deletes its files and puts it back online.
		offline.getAdapter().getView(0, null, offline).findViewById(R.id.iv_remove).performClick();
		// Removal goes through a confirm dialog; the positive button is what deletes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		for (String ext : new String[] { ".mp3", ".txt", ".tran", ".lrc" }) {
			assertFalse(ext, new File(dir, id + ext).exists());
		}
		assertEquals(Commons.DOWNLOAD_STATE_ONLINE, DBManager.getInstance().getDownloadState(id));
		// The list reloads without the article whose files are missing.
		AppHost.await(() -> offline.getAdapter().getCount() == 0, 5000);
	}

	@Test
	public void offlineListLeftWhileItLoadsLetsItsLoaderEndQuietly() throws Exception {
		Catelog kept = new Catelog();
		kept.setTitle("Kept");
		kept.setCategoryId(201);
		kept.setUrl("http://www.51voa.com/Technology_Report/kept.html");
		kept.setDate(new Date());
		kept.setId(DBManager.getInstance().insertCatelog(kept));
		// Stored as complete so the offline loader has a row to read.
		DBManager.getInstance().setDownloadState(kept, Commons.DOWNLOAD_STATE_COMPLETE);
		List<Throwable> crashes = new ArrayList<>();
		// A crash on the loader's background thread would not fail the test by itself, so the
		// default handler collects it for the final assertion.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		Field field = DBManager.class.getDeclaredField("db");
		field.setAccessible(true);
		// The private database handle is taken by reflection so the test can hold a transaction on
		// it.
		SQLiteDatabase db = (SQLiteDatabase) field.get(DBManager.getInstance());
		FragmentManager fm = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
		ListOfflineFragment offline = ListOfflineFragment.newInstance(new SecondCategory(201, "", "", "", "", true, true, true, true, "", "", ""));
		// The database is held, so the loader reads it only after the list has been left.
		db.beginTransaction();
		fm.beginTransaction().add(android.R.id.content, offline).commitNow();
		// commitNow makes both the add and the remove synchronous, so the fragment is gone while
		// its loader still waits on the database.
		fm.beginTransaction().remove(offline).commitNow();
		// Ending without setTransactionSuccessful rolls back, which changes nothing since nothing
		// was written; it releases the database so the loader can go on.
		db.endTransaction();
		Thread.sleep(500);
		// The sleep gives the loader time to finish against the removed fragment; resetting the
		// handler keeps it from catching exceptions in later tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertTrue(crashes.toString(), crashes.isEmpty());
	}

	@Test
	public void contentFetchErrorLeavesTheArticleInTheErrorState() throws Exception {
		Catelog missing = new Catelog();
		missing.setTitle("Gone");
		missing.setCategoryId(201);
		missing.setCategoryName("科技报道");
		missing.setUrl("http://www.51voa.com/Technology_Report/gone.html");
		missing.setDate(new Date());
		missing.setHasSound(true);
		missing.setHasTXT(true);
		missing.setId(DBManager.getInstance().insertCatelog(missing));
		// Only sound and text are declared, and the article starts in the waiting state before it
		// is handed to the service.
		DBManager.getInstance().setDownloadState(missing, Commons.DOWNLOAD_STATE_WAITING);

		// Calls the service through AppHost's instance rather than by a started intent.
		AppHost.service(DownloadService.class).addToDownloadTask(missing);
		AppHost.await(() -> DBManager.getInstance().getDownloadState(missing.getId()) == Commons.DOWNLOAD_STATE_ERROR, 10000);
		boolean errorBroadcast = false;
		for (Intent it : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// OR-ing over every broadcast sent so far passes if any one carries the error value in
			// its "state" extra.
			errorBroadcast |= it.getIntExtra("state", 0) == Commons.BROADCAST_MSG_DOWNLOAD_ERROR;
		}
		assertTrue(errorBroadcast);
		// The failed fetch leaves no sound file behind.
		assertFalse(new File(main.getFilesDir(), missing.getId() + ".mp3").exists());
	}
}
