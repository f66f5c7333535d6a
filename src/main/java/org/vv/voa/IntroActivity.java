/*
 * Runs an intro pager of seven pages in a MyScrollLayout, with a row of navigation dots taken from
 * the children of a LinearLayout. The first six pages show drawables found by name, intro0 to
 * intro5, and the seventh is blank. A dot is disabled to mark the current page; tapping a dot
 * moves the marker and snaps to its page. When the scroll layout reports the last page,
 * MainActivity starts and the intro finishes.
 */
package org.vv.voa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.vv.intro.MyScrollLayout;

public class IntroActivity extends Activity {
	private MyScrollLayout mScrollLayout;
	private ImageView[] ivNavPoints;
	/**
	 * Six image pages plus one blank final page; the navigation layout needs at least this many
	 * child views.
	 */
	private int viewCount=7;
	private int mCurSel;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		init();
	}
	private void init() {
		mScrollLayout = (MyScrollLayout) findViewById(R.id.ScrollLayout);
		LinearLayout navLayout = (LinearLayout) findViewById(R.id.llayout);
		ivNavPoints = new ImageView[viewCount];
		// For i = 3 the background is looked up as the drawable named "intro3"; the blank last
		// page is added after the loop.
		for (int i = 0; i < viewCount-1; i++) {
			FrameLayout frameLayout = new FrameLayout(this);
			frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			frameLayout.setBackgroundResource(getResources().getIdentifier("intro" + i, "drawable", getPackageName()));
			frameLayout.setTag(i);
			mScrollLayout.addView(frameLayout);
			ivNavPoints[i]=((ImageView)navLayout.getChildAt(i));
			ivNavPoints[i].setEnabled(true);
			ivNavPoints[i].setOnClickListener(v -> {
					// Each dot's tag is its page index, so a tap on dot 2 marks it and snaps to
					// page 2.
					int pos = (Integer) v.getTag();
					setCurPoint(pos);
					mScrollLayout.snapToScreen(pos,-1);
			});
			ivNavPoints[i].setTag(i);
		}
		FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mScrollLayout.addView(frameLayout);
		ivNavPoints[viewCount-1]=((ImageView)navLayout.getChildAt(viewCount-1));
		ivNavPoints[viewCount-1].setEnabled(true);
		ivNavPoints[viewCount-1].setOnClickListener(v -> {
				int pos = (Integer) v.getTag();
				setCurPoint(pos);
				mScrollLayout.snapToScreen(pos,-1);
		});
		ivNavPoints[viewCount-1].setTag(viewCount-1);
		mCurSel = 0;
		ivNavPoints[mCurSel].setEnabled(false);
		mScrollLayout.setOnViewChangeListener( viewIndex -> {
				setCurPoint(viewIndex);
				// Reaching index 6, the blank page, opens the main screen, and finish() removes
				// the intro from the back stack.
				if (viewIndex==(viewCount-1)) {
					startActivity(new Intent(IntroActivity.this,MainActivity.class));
					IntroActivity.this.finish();
				}
		});
		Log.v("IntroActivity", "this is in  SwitchViewDemoActivity init()");
	}
	private void setCurPoint(int index) {
		// Out-of-range indexes and the already-current page are ignored. For example, with mCurSel
		// 0 and index 2, dot 0 is enabled again, dot 2 is disabled and mCurSel becomes 2.
		if (index < 0 || index >viewCount-1 || mCurSel == index) 
		{
			return;
		}
		ivNavPoints[mCurSel].setEnabled(true);
		ivNavPoints[index].setEnabled(false);
		mCurSel = index;
	}
}
