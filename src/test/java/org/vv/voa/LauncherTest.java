/*
 * Follows the app's launch path under Robolectric. It resolves the package's launch intent, clicks
 * the intro screen through to its end, and checks that MainActivity then shows MainFragment with
 * both services bound. AppHost.install and AppHost.shutdown wrap each test. AppHost.idle runs
 * after each click or start, so queued main-thread work and service connections arrive before the
 * assertions read them.
 */
package org.vv.voa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Before
	public void setUp() throws Exception {
		AppHost.install();
	}

	@After
	public void tearDown() {
		AppHost.shutdown();
	}

	@Test
	public void launcherLeadsIntoMainActivityWithHomeTilesAndBoundServices() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("org.vv.voa");
		// The launch intent resolved from the package must point at IntroActivity, not straight at
		// MainActivity.
		assertEquals(IntroActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, launch).setup();
		LinearLayout dots = intro.get().findViewById(R.id.llayout);
		// Clicks the child at index 6 of the llayout row. The test expects this click to start
		// MainActivity and finish the intro.
		dots.getChildAt(6).performClick();
		AppHost.idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(intro.get().isFinishing());

		// Builds MainActivity from the exact intent the intro recorded, so any extras it carried
		// reach onCreate.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		AppHost.idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout) instanceof MainFragment);
		assertNotNull(main.findViewById(R.id.iv_card));
		// These fields are read only after the idle above, which lets both service connections be
		// delivered.
		assertNotNull(main.downloadService);
		assertNotNull(main.mediaPlayerService);
	}
}
