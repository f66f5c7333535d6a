/*
 * Runs the app for a look rather than for assertions. It starts WebStandIn as the proxy, installs
 * AppHost, pages IntroActivity by clicking each dot after the first, then builds MainActivity from
 * the intent the intro started. It prints the visible texts and renders the decor view to a PNG.
 * The finally block destroys the services and stops WebStandIn even when a step throws.
 */
package org.vv.voa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.vv.stub.WebStandIn;

/**
 * The start (README): runs the app in Robolectric, its host here, behind the web stand-in. The
 * launcher is paged to its end into MainActivity, whose texts are printed and whose screen is
 * written to target/start-screen.png. Left out of the test run; started by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		WebStandIn web = WebStandIn.start(new File("stubs/web/data"));
		web.useAsProxy();
		AppHost.install();
		try {
			ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
			LinearLayout dots = intro.get().findViewById(R.id.llayout);
			// Index 1 skips the first dot, the page already shown; idling after each click
			// delivers the page change and any started service intents before the next click.
			for (int i = 1; i < dots.getChildCount(); i++) {
				dots.getChildAt(i).performClick();
				AppHost.idle();
			}
			// Building MainActivity from this intent gives it the same extras the intro's launch
			// carried.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
			AppHost.idle();
			View root = main.get().getWindow().getDecorView();
			System.out.println("== MainActivity shows ==");
			printTexts(root);
			// The bitmap takes the decor view's size from the layout that setup ran; NATIVE
			// graphics mode is what makes draw produce real pixels.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/start-screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== screen written to " + png.getAbsolutePath() + " ==");
			main.pause().stop().destroy();
		} finally {
			AppHost.shutdown();
			web.stop();
		}
	}

	/**
	 * Depth-first walk; a view that is not VISIBLE is pruned with its whole subtree, and empty
	 * texts print nothing.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
