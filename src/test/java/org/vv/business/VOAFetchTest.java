/*
 * Checks the listing and content fetchers against the sample pages in stubs/web/data, which
 * WebStandIn serves once the class setup installs it as the JVM proxy, so the fetchers' ordinary
 * HTTP requests reach it. Categories come from TreeDataLoader's real category data through
 * category(), and content results are captured by Recorder, whose fields stay null for any
 * callback that never fires. The class teardown clears the proxy before stopping the server.
 */
package org.vv.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.vv.data.TreeDataLoader;
import org.vv.stub.WebStandIn;
import org.vv.vo.Catelog;
import org.vv.vo.SecondCategory;

/**
 * The fetch classes named in voa_category.xml, reading the web stand-in's sample data through the
 * JVM proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class VOAFetchTest {
	private static WebStandIn standIn;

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

	/**
	 * Scans every group of the second-level category data for the id; throwing AssertionError
	 * instead of returning null turns a wrong id into a plain test failure rather than a later
	 * NullPointerException.
	 */
	private static SecondCategory category(int id) {
		for (ArrayList<SecondCategory> group : new TreeDataLoader().readSecondCatelogData()) {
			for (SecondCategory category : group) {
				if (category.getId() == id) {
					return category;
				}
			}
		}
		throw new AssertionError("no category " + id);
	}

	@Test
	public void fetchCatelogListsTheListingPage() throws Exception {
		SecondCategory tech = category(201);
		List<String> progress = new ArrayList<>();
		// Each progress report is recorded as "index/all"; with two articles the expected trace is
		// 1/2 then 2/2, so reports are one-based and arrive in order.
		ArrayList<Catelog> list = new VOAFetchCatelog().fetch(tech, tech.getUrl(), (all, index) -> progress.add(index + "/" + all));

		assertEquals(2, list.size());
		Catelog first = list.get(0);
		assertEquals("Robots Help Farmers Pick Fruit", first.getTitle());
		assertEquals("http://www.51voa.com/Technology_Report/robots-help-farmers.html", first.getUrl());
		// Equality with a parsed yyyy-MM-dd date means the fetcher must yield midnight, default
		// time zone, of the listing date.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-12"), first.getDate());
		assertEquals(201, first.getCategoryId());
		assertEquals("科技报道", first.getCategoryName());
		assertTrue(first.isHasSound() && first.isHasTXT() && first.isHasTran() && first.isHasLRC());
		assertEquals("Can Roads Make Electricity?", list.get(1).getTitle());
		assertEquals("[1/2, 2/2]", progress.toString());
	}

	@Test
	public void fetchContentReportsTheDeclaredParts() {
		Recorder r = fetch("http://www.51voa.com/Technology_Report/robots-help-farmers.html", true);

		assertFalse(r.error);
		assertEquals("http://www.51voa.com/Technology_Report/robots-help-farmers.mp3", r.sound);
		assertEquals("http://www.51voa.com/Technology_Report/robots-help-farmers.lrc", r.lrc);
		assertTrue(r.txt.contains("Farmers in many countries cannot find enough workers"));
		assertTrue(r.tran.contains("许多国家的农民"));
	}

	@Test
	public void fetchContentErrorsOnAMissingPartOrPage() {
		// The Standard English page has no translation, which this article declares.
		Recorder missing = fetch("http://www.51voa.com/VOA_Standard_English/city-council-vote.html", true);
		// Sound and text also stay null, so no part reaches the callback once a declared part is
		// missing.
		assertTrue(missing.error);
		assertNull(missing.sound);
		assertNull(missing.txt);

		// With no translation declared, the only failure left is the page itself being absent,
		// which keeps the not-found path apart from the missing-part path.
		Recorder notFound = fetch("http://www.51voa.com/Technology_Report/no-such-article.html", false);
		assertTrue(notFound.error);
		assertNull(notFound.sound);
	}

	/**
	 * The assertions read the Recorder right after fetch returns, so VOAFetchContent is expected
	 * to report on the calling thread.
	 */
	private static Recorder fetch(String url, boolean hasTran) {
		Catelog catelog = new Catelog();
		catelog.setUrl(url);
		catelog.setHasSound(true);
		catelog.setHasTXT(true);
		catelog.setHasLRC(true);
		catelog.setHasTran(hasTran);
		Recorder r = new Recorder();
		new VOAFetchContent().fetch(catelog, r);
		return r;
	}

	/**
	 * Each callback keeps only its latest argument; error only ever flips to true.
	 */
	static class Recorder implements IFetchContent.IContentProgress {
		String sound;
		String lrc;
		String txt;
		String tran;
		boolean error;

		@Override
		public void getSoundUrl(String url) {
			sound = url;
		}

		@Override
		public void getLRCUrl(String url) {
			lrc = url;
		}

		@Override
		public void getTXT(String text) {
			txt = text;
		}

		@Override
		public void getTran(String monoTran) {
			tran = monoTran;
		}

		@Override
		public void error() {
			error = true;
		}
	}
}
