package org.vv.voa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.vv.intro.MyScrollLayout;

/** The intro pager: dots and swipes page through the screens and mark the current dot. */
@RunWith(RobolectricTestRunner.class)
public class IntroPagerTest {
	private IntroActivity intro;
	private MyScrollLayout pager;
	private LinearLayout dots;

	@Before
	public void setUp() throws Exception {
		AppHost.install();
		intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		pager = intro.findViewById(R.id.ScrollLayout);
		dots = intro.findViewById(R.id.llayout);
	}

	@After
	public void tearDown() {
		AppHost.shutdown();
	}

	/** Drags from x0 to x1 in ten steps over the given time and lets the snap scroll settle. */
	private void swipe(float x0, float x1, long millis) {
		long down = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, 100, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(down, down + millis * i / 10, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, 100, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x1, 100, 0));
		settle();
	}

	/** Lets the snap scroll run out; the next frame's computeScroll takes its end position. */
	private void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		pager.computeScroll();
	}

	private void assertCurrent(int screen) {
		assertEquals(screen * pager.getWidth(), pager.getScrollX());
		for (int i = 0; i < dots.getChildCount(); i++) {
			assertEquals("dot " + i, i != screen, dots.getChildAt(i).isEnabled());
		}
	}

	@Test
	public void dotsAndSwipesPageThroughTheScreensAndMarkTheDot() {
		int width = pager.getWidth();
		assertTrue(width > 0);
		assertCurrent(0);

		dots.getChildAt(2).performClick();
		settle();
		assertCurrent(2);

		// A slow drag past half a screen snaps to the next one; one under half snaps back.
		swipe(width * 0.9f, width * 0.3f, 1000);
		assertCurrent(3);
		swipe(width * 0.9f, width * 0.6f, 1000);
		assertCurrent(3);
		swipe(width * 0.2f, width * 0.9f, 1000);
		assertCurrent(2);

		// A fast fling moves one screen even over a short distance, in either direction.
		swipe(width * 0.6f, width * 0.4f, 20);
		assertCurrent(3);
		swipe(width * 0.4f, width * 0.6f, 20);
		assertCurrent(2);

		// No swipe goes before the first screen.
		dots.getChildAt(0).performClick();
		settle();
		swipe(width * 0.2f, width * 0.9f, 20);
		assertCurrent(0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(intro.isFinishing());
	}

	@Test
	public void swipingOntoTheLastScreenStartsMainActivity() {
		int width = pager.getWidth();
		dots.getChildAt(5).performClick();
		settle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		swipe(width * 0.6f, width * 0.4f, 20);

		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}
}
