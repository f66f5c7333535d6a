/*
 * Drives the download screen end to end. setUp writes one article file and a 512 KB patterned
 * audio file into a temporary folder, starts WebStandIn over that folder and puts Gate in front of
 * it as the HTTP proxy. It then records the threads that AppHost.install starts, so that tearDown
 * can join them. Each test makes Catelog rows with article(), marks them waiting and queues them
 * through DownloadService, then polls the database state and the row views until they change. Row
 * views are found by their tag. tearDown must open the gate before it cancels and joins the
 * workers.
 */
package org.vv.voa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vv.business.FileDownload;
import org.vv.dao.DBManager;
import org.vv.data.Commons;
import org.vv.download.DownloadQueue;
import org.vv.download.DownloadService;
import org.vv.download.DownloadThread;
import org.vv.stub.WebStandIn;
import org.vv.vo.Catelog;

/**
 * DownloadManagerActivity over DownloadService, its two DownloadThreads and FileDownload, reading
 * the web stand-in through a gate that holds the stand-in's answers after their first 64 KB until
 * the test opens it, so that a download can be caught while it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	/**
	 * Gate holds answers once more than this many bytes have passed. That is an eighth of the 512
	 * KB audio, so a shut gate stops the sound download well before it ends.
	 */
	private static final int LIMIT = 64 * 1024;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * setUp fills this with i % 251. Bytes written at a wrong offset then differ from the expected
	 * ones, unless the shift is a multiple of 251.
	 */
	private final byte[] audio = new byte[512 * 1024];
	private WebStandIn standIn;
	private Gate gate;
	private ActivityController<DownloadManagerActivity> manager;
	/**
	 * Holds the threads that AppHost.install started, found as the difference of two thread
	 * snapshots. tearDown joins them, and the stalled-download test checks the DownloadThread ones
	 * among them.
	 */
	private final Set<Thread> workers = new HashSet<>();

	@Before
	public void setUp() throws Exception {
		File data = folder.newFolder("data");
		new File(data, "articles").mkdir();
		// Article data with ---txt, ---tran and ---lrc sections. The completion test expects a
		// .txt, a .tran and a .lrc file next to the .mp3.
		Files.write(new File(data, "articles/sample.txt").toPath(), ("title=Sample\ndate=2024-03-05\nlist=/Technology_Report/\n"
				+ "---txt\n<p>Text.</p>\n---tran\n<p>译文。</p>\n---lrc\n[00:00.00]Sample\n").getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < audio.length; i++) {
			audio[i] = (byte) (i % 251);
		}
		Files.write(new File(data, "audio.mp3").toPath(), audio);
		standIn = WebStandIn.start(data);
		// Gate's constructor sets the JVM's http.proxyHost and http.proxyPort, so the app's plain
		// HTTP requests pass through Gate to the WebStandIn port.
		gate = new Gate(standIn.port());
		// The snapshot is taken before install, so workers ends up with only the threads that
		// install started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		AppHost.install();
		workers.addAll(Thread.getAllStackTraces().keySet());
		workers.removeAll(before);
	}

	@After
	public void tearDown() throws Exception {
		// Opened first so that a worker held in Gate.pass can read to the end and stop. A shut
		// gate could keep it stalled through the join.
		gate.open();
		if (manager != null) {
			manager.destroy();
		}
		AppHost.service(DownloadService.class).cancelDownloadingAllTask();
		AppHost.shutdown();
		// A worker still on a download would write into the next test's database.
		for (Thread worker : workers) {
			// Waits at most 10 s for each worker, then goes on even if the worker is still alive.
			worker.join(10000);
		}
		WebStandIn.clearProxy();
		gate.close();
		standIn.stop();
	}

	@Test
	public void queuedArticleShowsProgressCompletesAndIsRemovedAfterConfirmation() throws Exception {
		Catelog article = downloading();
		gate.open();
		// Waits on the row's text as well as the database, so the screen has shown the completion
		// before the file checks.
		await(() -> text(article, "rate").equals(app.getString(R.string.msg_download_complete)));
		assertEquals(Commons.DOWNLOAD_STATE_COMPLETE, state(article));
		for (String ext : new String[] { ".mp3", ".lrc", ".txt", ".tran" }) {
			assertTrue(ext, file(article, ext).exists());
		}

		// On a completed row the cancel view asks for confirmation before anything is removed. The
		// lines below answer that dialog.
		row(article, "cancel").performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.alert_remove_title), shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work that the positive button posted run before the database, files and list
		// are checked.
		AppHost.idle();
		assertEquals(Commons.DOWNLOAD_STATE_ONLINE, state(article));
		for (String ext : new String[] { ".mp3", ".lrc", ".txt", ".tran" }) {
			assertFalse(ext, file(article, ext).exists());
		}
		assertEquals(0, list().getAdapter().getCount());
	}

	@Test
	public void cancellingARunningDownloadOffersContinueAndDeleteAndContinueFinishesIt() throws Exception {
		// Returns with the download paused and a .dl part file that is shorter than the full
		// audio.
		Catelog article = cancelWhileRunning();
		assertTrue(file(article, ".mp3.dl").length() < audio.length);

		// On a paused row the same cancel view resumes. The finished .mp3 must equal audio byte
		// for byte, which shows the resume wrote from the right offset.
		row(article, "cancel").performClick();
		await(() -> state(article) == Commons.DOWNLOAD_STATE_COMPLETE);
		await(() -> text(article, "rate").equals(app.getString(R.string.msg_download_complete)));
		assertArrayEquals(audio, Files.readAllBytes(file(article, ".mp3").toPath()));
		assertFalse(file(article, ".mp3.dl").exists());
	}

	@Test
	public void deletingACancelledDownloadDropsItsFilesAndRow() throws Exception {
		Catelog article = cancelWhileRunning();
		row(article, "delete").performClick();
		assertEquals(Commons.DOWNLOAD_STATE_ONLINE, state(article));
		assertFalse(file(article, ".mp3.dl").exists());
		assertFalse(file(article, ".txt").exists());
		assertEquals(0, list().getAdapter().getCount());
	}

	@Test
	public void aStalledDownloadIsAnErrorThatKeepsItsPartAndRetryResumesIt() throws Exception {
		Catelog article = downloading();
		// The gate stays shut past FileDownload's read timeout; then the worker waits for work.
		await(() -> state(article) == Commons.DOWNLOAD_STATE_ERROR && workers.stream()
				.filter(t -> t instanceof DownloadThread).allMatch(t -> t.getState() == Thread.State.WAITING));
		// Lets the error reach the row before its text is read.
		AppHost.idle();
		assertEquals(app.getString(R.string.msg_download_error), text(article, "rate"));
		assertFalse(file(article, ".mp3").exists());
		// The .dl part keeps the bytes that got through before the gate held, and the retry below
		// resumes from it.
		assertTrue(file(article, ".mp3.dl").length() > 0);

		// Opens the gate first so the retry can finish. On an error row the cancel view starts the
		// download again.
		gate.open();
		row(article, "cancel").performClick();
		await(() -> state(article) == Commons.DOWNLOAD_STATE_COMPLETE);
		assertArrayEquals(audio, Files.readAllBytes(file(article, ".mp3").toPath()));
	}

	@Test
	public void fileDownloadFollowsARelativeRedirectRestartsWhenTheRangeIsIgnoredAndFailsWithoutLocation() throws Exception {
		// Moves /a.mp3 to /b.mp3 by a relative Location; /b.mp3 always answers 200 with the whole file.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Answers /b.mp3 with status 200 and the whole file. Every other path gets 302, and only
		// /a.mp3 also gets a Location, so /none.mp3 is a redirect with no target.
		server.createContext("/", ex -> {
			if (ex.getRequestURI().getPath().equals("/b.mp3")) {
				ex.sendResponseHeaders(200, audio.length);
				ex.getResponseBody().write(audio);
			} else {
				if (ex.getRequestURI().getPath().equals("/a.mp3")) {
					ex.getResponseHeaders().set("Location", "/b.mp3");
				}
				// A length of -1 sends the headers with no body.
				ex.sendResponseHeaders(302, -1);
			}
			ex.close();
		});
		server.start();
		File dir = folder.newFolder("files");
		// A 1000-byte part for a.mp3 is already in place. A result equal to audio shows that the
		// 200 answer replaced the part, since appending to it would leave 1000 extra bytes.
		Files.write(new File(dir, "a.mp3.dl").toPath(), new byte[1000]);
		StringBuilder events = new StringBuilder();
		FileDownload.IFileDownloadListener listener = new FileDownload.IFileDownloadListener() {
			public void downloadComplete() { events.append("complete "); }
			public void updateProcess(int pro, long progress) { }
			public void downloadCancel() { events.append("cancel "); }
			public void downloadError() { events.append("error "); }
		};
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// events is read right after these calls, so each call is expected to return only after
		// its download has completed or failed.
		new FileDownload().downloadFileByRandomAccess(base + "/a.mp3", dir, "a.mp3", listener);
		new FileDownload().downloadFileByRandomAccess(base + "/none.mp3", dir, "none.mp3", listener);
		server.stop(0);

		// One completion for a.mp3 and one error for none.mp3, with no cancel.
		assertEquals("complete error ", events.toString());
		assertArrayEquals(audio, Files.readAllBytes(new File(dir, "a.mp3").toPath()));
	}

	@Test
	public void anArticleOfAnUnknownCategoryFailsAndCatalogueRowsAreDeletedByIdAndCategory() throws Exception {
		Catelog unknown = article();
		unknown.setCategoryId(999);
		// waiting() runs once here and once inside queue(). Both runs set the same state.
		queue(waiting(unknown));
		await(() -> state(unknown) == Commons.DOWNLOAD_STATE_ERROR);

		// The catalogue calls below come after closeDB, so they also check that DBManager still
		// works after a close.
		DBManager.getInstance().closeDB();
		Catelog other = article();
		assertTrue(DBManager.getInstance().deleteCatelog(unknown.getId()));
		assertEquals(null, DBManager.getInstance().getCatelogById(unknown.getId()));
		// Adds a second category-201 row next to other, so deleteCatelogByCategoryId has more than
		// one row to remove.
		article();
		assertTrue(DBManager.getInstance().deleteCatelogByCategoryId(201));
		assertEquals(null, DBManager.getInstance().getCatelogById(other.getId()));
	}

	/** Queues an article, cancels it while its sound downloads and checks what the row offers. */
	private Catelog cancelWhileRunning() throws Exception {
		Catelog article = downloading();
		row(article, "cancel").performClick();
		// Delete shows as soon as cancel is clicked, before the worker has stopped.
		assertEquals(View.VISIBLE, row(article, "delete").getVisibility());
		// Opening the gate lets the worker read on and see the cancel. The row then reads
		// "continue" and the database state becomes pause.
		gate.open();
		await(() -> text(article, "rate").equals(app.getString(R.string.msg_download_continue)));
		assertEquals(Commons.DOWNLOAD_STATE_PAUSE, state(article));
		assertEquals(View.VISIBLE, row(article, "delete").getVisibility());
		return article;
	}

	@Test
	public void cancellingAWaitingArticleTakesTheArticleReadAgainOutOfTheQueue() throws Exception {
		Catelog first = queue(article());
		Catelog second = queue(article());
		// With the gate shut, both first and second stay in downloading and keep the workers busy,
		// so a third article stays in the queue.
		await(() -> state(first) == Commons.DOWNLOAD_STATE_DOWNLOADING && state(second) == Commons.DOWNLOAD_STATE_DOWNLOADING);
		Catelog waiting = queue(article());
		// Asks with a Catelog read again from the database. That is a different object from the
		// queued one, so isInTask has to match equal articles and not only the same instance.
		await(() -> DownloadQueue.getInstance().isInTask(DBManager.getInstance().getCatelogById(waiting.getId())));
		open();
		await(() -> list().getAdapter().getCount() == 3 && row(waiting, "cancel") != null);

		row(waiting, "cancel").performClick();
		// Cancelling a waiting row takes it out of the queue at once, sets it back to online and
		// drops its row, with no dialog.
		assertFalse(DownloadQueue.getInstance().isInTask(waiting));
		assertEquals(Commons.DOWNLOAD_STATE_ONLINE, state(waiting));
		assertEquals(2, list().getAdapter().getCount());
		gate.open();
		await(() -> state(first) == Commons.DOWNLOAD_STATE_COMPLETE && state(second) == Commons.DOWNLOAD_STATE_COMPLETE);
		// After both others finish, the cancelled article is still online and has no sound file.
		assertEquals(Commons.DOWNLOAD_STATE_ONLINE, state(waiting));
		assertFalse(file(waiting, ".mp3").exists());

		// Completed articles join the play list, where one read again is matched too.
		Commons.playList.addAll(DBManager.getInstance().getAllPlayList());
		// A new object for first. indexOf and remove still find it, so matching in the play list
		// goes by Catelog equality and not by identity.
		Catelog again = DBManager.getInstance().getCatelogById(first.getId());
		assertEquals(2, Commons.playList.size());
		assertTrue(Commons.playList.indexOf(again) >= 0);
		assertTrue(Commons.playList.remove(again));
		assertEquals(-1, Commons.playList.indexOf(again));
	}

	/** An article of category 201 (sound, text, translation, lyrics) as the catalogue lists it. */
	private static Catelog article() {
		Catelog c = new Catelog();
		c.setTitle("Sample");
		c.setCategoryId(201);
		c.setCategoryName("科技报道");
		c.setUrl("http://www.51voa.com/Technology_Report/sample.html");
		c.setDate(new Date());
		c.setHasSound(true);
		c.setHasTXT(true);
		c.setHasTran(true);
		c.setHasLRC(true);
		// Inserted at once so the article has the database id that row tags and file names are
		// built from.
		c.setId(DBManager.getInstance().insertCatelog(c));
		return c;
	}

	/** Queues the article as CatelogFragment does. */
	private static Catelog queue(Catelog c) {
		AppHost.service(DownloadService.class).addToDownloadTask(waiting(c));
		return c;
	}

	private static Catelog waiting(Catelog c) {
		// Sets the state both in the database, which state() and the screen read, and on the
		// object handed to the service.
		DBManager.getInstance().setDownloadState(c, Commons.DOWNLOAD_STATE_WAITING);
		c.setDownloadState(Commons.DOWNLOAD_STATE_WAITING);
		return c;
	}

	/** Opens the manager on a waiting article, queues it and waits for its progress to show. */
	private Catelog downloading() throws Exception {
		Catelog article = waiting(article());
		open();
		// Waits for the row so the progress text below is read from a row that is shown.
		await(() -> row(article, "rate") != null);
		queue(article);
		// A rate ending in % means progress is showing. With the gate shut it stays that way until
		// the gate opens.
		await(() -> text(article, "rate").endsWith("%"));
		return article;
	}

	private void open() {
		manager = Robolectric.buildActivity(DownloadManagerActivity.class).setup();
	}

	private ListView list() {
		return manager.get().findViewById(R.id.lv_download);
	}

	private View row(Catelog c, String part) {
		// Row views are tagged with the article id followed by the part name. For example, id 7
		// and "rate" give the tag "7rate".
		return list().findViewWithTag(c.getId() + part);
	}

	private String text(Catelog c, String part) {
		TextView view = (TextView) row(c, part);
		// A missing row reads as "", so await conditions on text can be polled before the row
		// exists.
		return view == null ? "" : view.getText().toString();
	}

	private static int state(Catelog c) {
		return DBManager.getInstance().getDownloadState(c.getId());
	}

	private File file(Catelog c, String ext) {
		// Files are named by article id in the app's files dir. For example, id 7 gives 7.mp3, and
		// 7.mp3.dl while the download is unfinished.
		return new File(app.getFilesDir(), c.getId() + ext);
	}

	private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Hands AppHost.await a limit of 10000 ms.
		AppHost.await(condition, 10000);
	}

	/** The app's HTTP proxy: forwards to the stand-in and holds its answers past LIMIT until opened. */
	private static final class Gate {
		/**
		 * Port 0 takes any free port. The socket is bound to loopback only, with a backlog of 50.
		 */
		private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		private final List<Socket> sockets = new CopyOnWriteArrayList<>();
		/**
		 * Counts answer bytes over every connection since the gate was made. It is read and
		 * changed only inside the synchronized pass.
		 */
		private long passed;
		private boolean open;

		Gate(int port) throws IOException {
			// The accept loop ends when close() closes server. accept then throws, and the catch
			// in thread() swallows the exception.
			thread(() -> {
				while (true) {
					Socket client = server.accept();
					// Each client gets its own upstream connection, with one pump thread for each
					// direction. Only the upstream-to-client pump counts answers.
					Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port);
					sockets.add(client);
					sockets.add(upstream);
					thread(() -> pump(client, upstream, false));
					thread(() -> pump(upstream, client, true));
				}
			});
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
		}

		private void pump(Socket from, Socket to, boolean answers) throws Exception {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				// pass runs before the write, so a held chunk never reaches the client.
				if (answers) {
					pass(n);
				}
				out.write(buffer, 0, n);
				out.flush();
			}
			// Half-closes the other side so its reader sees end of stream, while traffic the other
			// way can still flow.
			to.shutdownOutput();
		}

		private synchronized void pass(int n) throws InterruptedException {
			// The limit is checked before adding, so up to one 4096-byte chunk gets past LIMIT.
			// For example, at 65,000 bytes passed, a 4096-byte chunk goes through to 69,096 and
			// the next chunk waits. The loop also covers spurious wakeups.
			while (!open && passed > LIMIT) {
				wait();
			}
			passed += n;
		}

		synchronized void open() {
			open = true;
			// Wakes every pump held in pass. open is never reset, so the gate stays open until the
			// test ends.
			notifyAll();
		}

		void close() throws IOException {
			// Closing the server ends the accept loop, and closing each socket ends the pumps
			// reading from it.
			server.close();
			for (Socket socket : sockets) {
				socket.close();
			}
		}

		private static void thread(Task task) {
			Thread thread = new Thread(() -> {
				try {
					task.run();
				} catch (Exception closed) {
					// The gate or a connection closed.
				}
			});
			// Daemon, so a pump that is still blocked cannot keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}

		interface Task {
			void run() throws Exception;
		}
	}
}
