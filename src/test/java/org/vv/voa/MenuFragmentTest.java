/*
 * Tests MenuFragment inside MainActivity: the category tree built from the category file, the
 * three-item popup behind iv_more, and a home tap that arrives before the tree has loaded. setUp
 * builds and idles MainActivity. The tree test polls with AppHost.await because the adapter is
 * attached only after loading. choose() opens the popup, taps one item and returns the activity it
 * started, or null when the item shows a dialog instead.
 */
package org.vv.voa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The side menu inside MainActivity: the category tree and the popup menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		AppHost.install();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.idle();
	}

	@After
	public void tearDown() {
		AppHost.shutdown();
	}

	@Test
	public void treeShowsTheGroupsAndCategoriesOfTheCategoryFile() throws Exception {
		ExpandableListView tree = main.findViewById(R.id.elv_category);
		// The adapter is set only after the worker thread finishes reading, so the test polls for
		// up to 5 s before reading it.
		AppHost.await(() -> tree.getExpandableListAdapter() != null, 5000);

		ExpandableListAdapter adapter = tree.getExpandableListAdapter();
		List<String> groups = new ArrayList<>();
		List<String> children = new ArrayList<>();
		// Renders each group and child view through the adapter. Each child is recorded as its
		// index and two name fields joined by spaces.
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			groups.add(text(adapter.getGroupView(g, false, null, tree), R.id.tv_name));
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				View row = adapter.getChildView(g, c, false, null, tree);
				children.add(text(row, R.id.tv_index) + " " + text(row, R.id.tv_ch_name) + " " + text(row, R.id.tv_en_name));
			}
		}
		assertEquals(Arrays.asList("VOA常速英语", "VOA慢速英语", "英语学习"), groups);
		// Eight children in three groups. children.get(2) shows index 1 again, so the numbering
		// restarts there for the next group.
		assertEquals(8, children.size());
		assertEquals("1 常速英语 VOA Standard English", children.get(0));
		assertEquals("1 科技报道 Technology Report", children.get(2));
		assertEquals("3 学个词 Learn A Word", children.get(7));
		// Only the first group starts collapsed.
		assertFalse(tree.isGroupExpanded(0));
		assertTrue(tree.isGroupExpanded(1) && tree.isGroupExpanded(2));
	}

	@Test
	public void popupItemsOpenSettingsAboutAndTheExitDialog() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(SettingActivity.class.getName(), choose(0).getComponent().getClassName());
		assertEquals(AboutActivity.class.getName(), choose(1).getComponent().getClassName());

		assertNull(choose(2));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.dlg_exit_tip), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void homeTappedBeforeTheTreeHasLoadedStillGoesHome() {
		List<String> calls = new ArrayList<>();
		MenuFragment menu = new MenuFragment();
		// A dynamic proxy records the name of every listener method called. The handler yields
		// null either way, since add returns true.
		menu.setListener((MenuFragment.IMenuListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { MenuFragment.IMenuListener.class }, (proxy, method, args) -> calls.add(method.getName()) ? null : null));
		// Added to a bare FragmentActivity with commitNow, so the fragment's view exists at once
		// without MainActivity around it.
		Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, menu).commitNow();
		// The tree is read on a worker thread, which has not handed it over yet.
		menu.ivHome.performClick();
		// Exactly one call, ivHomeClick, must reach the listener.
		assertEquals(Arrays.asList("ivHomeClick"), calls);
	}

	/** Opens the popup from the menu's more button, taps item i and returns the activity started. */
	private Intent choose(int i) {
		main.findViewById(R.id.iv_more).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView items = popup.getContentView().findViewById(R.id.listView);
		// Exactly three entries. In order they start SettingActivity, start AboutActivity, and
		// show the exit dialog.
		assertEquals(3, items.getAdapter().getCount());
		// A null view still fires the list's item-click listener for position i. The popup must
		// dismiss itself on that click.
		items.performItemClick(null, i, i);
		assertFalse(popup.isShowing());
		// Advances the looper 100 ms so a delayed activity start has run before the next started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * A missing id makes findViewById return null, and getText then throws NullPointerException.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
