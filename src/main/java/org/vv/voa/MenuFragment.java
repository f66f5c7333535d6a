/*
 * Builds the side menu: an overflow pop-up menu with three entries, a home button, and an
 * expandable two-level category list, with every click forwarded to the IMenuListener set through
 * setListener. The category tree is read by TreeDataLoader on a worker thread, which builds the
 * adapter and then posts MSG_INIT_DATA. MyHandlerCallback attaches that adapter to the list and
 * expands groups 1 and 2. The adapter keeps one selected group/child pair and paints that row
 * orange; a child click sets the pair and home clears it. setListener must run before any click,
 * because each click path calls listener directly.
 */
package org.vv.voa;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Objects;

import org.vv.data.TreeDataLoader;
import org.vv.vo.FirstCategory;
import org.vv.vo.SecondCategory;

public class MenuFragment extends Fragment {

	/**
	 * Code of the single message the loader thread sends once the adapter is built.
	 */
	private static final int MSG_INIT_DATA = 0x3000;

	private static final String TAG = "MenuFragment";

	private IMenuListener listener;

	/**
	 * Handler(Callback) binds to the looper of the thread that constructs the fragment, so adapter
	 * hookup in MyHandlerCallback runs there rather than on the loader thread.
	 */
	Handler handler = new Handler(new MyHandlerCallback());

	ImageView ivMore;
	ExpandableListView elvCategory;
	CategoryListAdapter adapter;
	LinearLayout llNight;

	ImageView ivHome;

	public void setListener(IMenuListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_menu, container, false);

		// Screen width in pixels, passed to PopMenu along with the click callback.
		DisplayMetrics dm = new DisplayMetrics();
		Objects.requireNonNull(getActivity()).getWindowManager()
				.getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;

		// The three cases match the ids 0, 1 and 2 of the items added below, which is also their
		// insertion order; any other position does nothing.
		popMenu = new PopMenu(getActivity(), position -> {
			switch (position) {
			case 0:
				listener.ivSettingClick();
				break;
			case 1:
				listener.ivAbout();
				break;
			case 2:
				listener.ivExit();
				break;		
			} 
		},screenWidth);

		popMenu.addItem(new PopMenuItem(0, R.drawable.ic_settings_normal,
				getString(R.string.main_menu0)));
		popMenu.addItem(new PopMenuItem(1, R.drawable.ic_menu_about,
				getString(R.string.main_menu1)));
		popMenu.addItem(new PopMenuItem(2, R.drawable.ic_exit,
				getString(R.string.main_menu2)));
	

		ivMore = rootView.findViewById(R.id.iv_more);
		elvCategory = rootView.findViewById(R.id.elv_category);
		llNight = rootView.findViewById(R.id.ll_night);
		ivHome = rootView.findViewById(R.id.iv_home);

		ivMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The pop-up is anchored under the tapped more icon.
				popMenu.showAsDropDown(view);

			}
		});

		ivHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// -1/-1 matches no row, so going home clears the highlight before the redraw.
				// Before the tree has loaded there is nothing to clear.
				if (adapter != null) {
					adapter.setCurrentPosition(-1, -1);
					adapter.notifyDataSetChanged();
				}
				listener.ivHomeClick();
			}
		});

		// The highlight pair is stored before notifyDataSetChanged so the redraw paints the
		// clicked row; returning true consumes the click.
		elvCategory
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView expandableListView,
							View view, int groupPosition, int childPosition,
							long l) {
						adapter.setCurrentPosition(groupPosition, childPosition);
						adapter.notifyDataSetChanged();
						SecondCategory secondCategory = (SecondCategory) adapter.getChild(
								groupPosition, childPosition);

						listener.listItemClick(secondCategory);
						return true;
					}
				});

		// Started after the views are found, because the message it ends with makes the handler
		// use elvCategory.
		loadCategory();
		return rootView;
	}
	
	private PopMenu popMenu;

	/**
	 * Returns early when the fragment has no activity, since the adapter reads it for its inflater
	 * and package name. The two lists must line up by index: secondCategories.get(g) holds the
	 * children of firstCategories.get(g).
	 */
	private void loadCategory() {

		if (getActivity() == null)
			return;

		new Thread(new Runnable() {
			@Override
			public void run() {
				TreeDataLoader dataLoader = new TreeDataLoader();
				ArrayList<FirstCategory> firstCategories = dataLoader
						.readFirstCatelogData();
				ArrayList<ArrayList<SecondCategory>> secondCategories = dataLoader
						.readSecondCatelogData();

				adapter = new CategoryListAdapter(getActivity(),
						firstCategories, R.layout.elv_first_item,
						secondCategories, R.layout.elv_second_item);
				// Sent only after adapter is assigned, so the handler never sees a missing adapter
				// from this load.
				handler.sendEmptyMessage(MSG_INIT_DATA);
			}
		}).start();
	}

	@Override
	public void onResume() {
		// Read on every resume, so a change to "night_mode" made elsewhere shows on return; a
		// missing key counts as false and hides llNight.
		SharedPreferences sharedPref = getActivity()
				.getSharedPreferences("config", Context.MODE_PRIVATE);
		boolean isNight = sharedPref.getBoolean("night_mode",
				false);
		llNight.setVisibility(isNight ? View.VISIBLE : View.GONE);
		super.onResume();
	}

	/**
	 * Callbacks the host implements; listItemClick receives the SecondCategory behind the clicked
	 * child row.
	 */
	public interface IMenuListener {

		void listItemClick(SecondCategory category);

		void ivSettingClick();

		void ivHomeClick();

		void ivAbout();

		void ivExit();
	}

	class MyHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INIT_DATA:
				elvCategory.setAdapter(adapter);
				// Group indexes 1 and 2 require at least three first-level groups; group 0 stays
				// collapsed.
				elvCategory.expandGroup(1);
				elvCategory.expandGroup(2);
				Log.d(TAG, "LOAD CATEGORY COMPLETED");
				break;
			default:
				break;
			}
			// Returning true marks every message as handled, including unknown codes.
			return true;
		}

	}

	/**
	 * Groups come from categories and children from mChildData, both indexed by group position;
	 * ids are plain positions.
	 */
	class CategoryListAdapter extends BaseExpandableListAdapter {
		private final int mCollapsedGroupLayout;
		private final int mLastChildLayout;
		private final int mExpandedGroupLayout;
		private final int mChildLayout;

		private LayoutInflater mInflater;

		private ArrayList<FirstCategory> categories;
		private ArrayList<ArrayList<SecondCategory>> mChildData;

		/**
		 * -1 matches no row because positions start at 0, so nothing is highlighted until a child
		 * click.
		 */
		private int selGroupPosition = -1;
		private int selChildPosition = -1;

		public void setCurrentPosition(int groupPosition, int childPosition) {
			selGroupPosition = groupPosition;
			selChildPosition = childPosition;
		}

		/**
		 * One group layout serves both expanded and collapsed state, and one child layout serves
		 * both ordinary and last children.
		 */
		public CategoryListAdapter(Context context,
				ArrayList<FirstCategory> categories, int groupLayout,
				ArrayList<ArrayList<SecondCategory>> childData, int childLayout) {
			this(context, categories, groupLayout, groupLayout, childData,
					childLayout, childLayout);
		}

		public CategoryListAdapter(Context context,
				ArrayList<FirstCategory> categories, int expandedGroupLayout,
				int collapsedGroupLayout,
				ArrayList<ArrayList<SecondCategory>> childData, int childLayout) {
			this(context, categories, expandedGroupLayout, collapsedGroupLayout,
					childData, childLayout, childLayout);
		}

		public CategoryListAdapter(Context context,
				ArrayList<FirstCategory> categories, int expandedGroupLayout,
				int collapsedGroupLayout,
				ArrayList<ArrayList<SecondCategory>> childData, int childLayout,
				int lastChildLayout) {
			this.categories = categories;
			mExpandedGroupLayout = expandedGroupLayout;
			mCollapsedGroupLayout = collapsedGroupLayout;
			mChildData = childData;
			mChildLayout = childLayout;
			mLastChildLayout = lastChildLayout;
			// mInflater is set only while the fragment is attached; otherwise it stays null.
			if (getActivity() != null) {
				mInflater = LayoutInflater.from(getActivity());
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Indexed group first, then child; an index out of range throws
			// IndexOutOfBoundsException.
			return mChildData.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The id is the child position, so it is unique only within its group.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View v;
			SecondCategory category = (SecondCategory) getChild(groupPosition,
					childPosition);
			ChildHolder viewHolder;
			// A new row looks up its views once and keeps them in a ChildHolder tag; a recycled
			// row reuses that tag.
			if (convertView == null) {
				viewHolder = new ChildHolder();
				v = mInflater.inflate(mChildLayout, null, false);

				viewHolder.tvIndex = v.findViewById(R.id.tv_index);
				viewHolder.tvEnName = v.findViewById(R.id.tv_en_name);
				viewHolder.tvChName = v.findViewById(R.id.tv_ch_name);
				viewHolder.ivLogo = v.findViewById(R.id.iv_logo);
				viewHolder.ivLRC = v.findViewById(R.id.iv_lrc);
				viewHolder.ivSound = v.findViewById(R.id.iv_sound);
				viewHolder.ivTRAN = v.findViewById(R.id.iv_tran);
				viewHolder.ivTXT = v.findViewById(R.id.iv_txt);

				v.setTag(viewHolder);
			} else {
				v = convertView;
				viewHolder = (ChildHolder) v.getTag();
			}

			// Shown 1-based: child position 0 displays "1".
			viewHolder.tvIndex.setText(String.valueOf(childPosition + 1));
			viewHolder.tvEnName.setText(category.getEnName());
			viewHolder.tvChName.setText(category.getChName());
			// The drawable is found by the category's logo name; getIdentifier returns 0 when no
			// drawable has that name.
			viewHolder.ivLogo
					.setImageResource(getResources().getIdentifier(
							category.getLogoName(), "drawable",
							getActivity().getPackageName()));
			if (category.isHasSound())
				viewHolder.ivSound.setImageResource(R.drawable.mp3);
			else
				viewHolder.ivSound.setImageResource(R.drawable.no_mp3);
			if (category.isHasTXT())
				viewHolder.ivTXT.setImageResource(R.drawable.txt);
			else
				viewHolder.ivTXT.setImageResource(R.drawable.no_txt);
			if (category.isHasLRC())
				viewHolder.ivLRC.setImageResource(R.drawable.lrc);
			else
				viewHolder.ivLRC.setImageResource(R.drawable.no_lrc);
			if (category.isHasTran())
				viewHolder.ivTRAN.setImageResource(R.drawable.ch);
			else
				viewHolder.ivTRAN.setImageResource(R.drawable.no_ch);

			// Both indexes must match: with (1, 3) selected, only child 3 of group 1 turns orange.
			// The transparent branch is needed because a recycled convertView may still carry an
			// orange background.
			if ((selGroupPosition == groupPosition)
					&& (selChildPosition == childPosition)) {
				v.setBackgroundColor(getActivity().getResources().getColor(
						R.color.vv_dark_orange));
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}

			return v;
		}

		/**
		 * Picks mLastChildLayout for the last child of a group and mChildLayout for the rest.
		 */
		public View newChildView(boolean isLastChild, ViewGroup parent) {
			View layout;
			if (isLastChild) {
				layout = mInflater.inflate(mLastChildLayout, parent, false);
			} else {
				layout = mInflater.inflate(mChildLayout, parent, false);
			}

			return layout;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mChildData.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition) {
			return categories.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return categories.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View v;
			FirstCategory category = categories.get(groupPosition);
			GroupHolder viewHolder;

			if (convertView == null) {
				viewHolder = new GroupHolder();
				// New group rows use the expanded layout; open or closed state is shown only by
				// the arrow set below.
				v = mInflater.inflate(mExpandedGroupLayout, null, false);
				viewHolder.tvName = v.findViewById(R.id.tv_name);
				viewHolder.ivLogo = v.findViewById(R.id.iv_logo);
				v.setTag(viewHolder);
			} else {
				v = convertView;
				viewHolder = (GroupHolder) v.getTag();
			}

			viewHolder.tvName.setText(category.getName());

			// Down arrow when expanded, right arrow when collapsed.
			if (isExpanded)
				viewHolder.ivLogo.setImageResource(R.drawable.elv_down);
			else
				viewHolder.ivLogo.setImageResource(R.drawable.elv_next);

			return v;
		}

		/**
		 * Chooses the expanded or collapsed group layout from isExpanded.
		 */
		public View newGroupView(boolean isExpanded, ViewGroup parent) {
			if (isExpanded)
				return mInflater.inflate(mExpandedGroupLayout, parent, false);
			else
				return mInflater
						.inflate(mCollapsedGroupLayout, parent, false);

		}

		@Override
		public boolean hasStableIds() {
			// Ids are reported stable because they come from positions, and the adapter's data is
			// fixed after construction.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Caches a group row's view lookups in its tag.
	 */
	static class GroupHolder {
		TextView tvName;
		ImageView ivLogo;
	}

	/**
	 * Caches a child row's text and icon views in its tag.
	 */
	static class ChildHolder {
		TextView tvIndex;
		TextView tvEnName;
		TextView tvChName;

		ImageView ivLogo;
		ImageView ivLRC;
		ImageView ivSound;
		ImageView ivTRAN;
		ImageView ivTXT;
	}

}
