/*
 * Shows one category's articles a page at a time from the local database, and fetches them from
 * the site on a worker thread when needed. Every load runs off the UI thread and posts its result
 * to handler. Only that handler's callback changes list, currentPage and lastPage, so the adapter
 * reads list on one thread. The loading flag is set before each worker starts and cleared when
 * MSG_PAGE_LOADED arrives, which keeps the scroll listener from starting a second load while one
 * is in flight.
 */
package org.vv.voa;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.vv.business.FormatUtils;
import org.vv.business.IFetchCatelog;
import org.vv.business.SDCardHelper;
import org.vv.dao.DBManager;
import org.vv.data.Commons;
import org.vv.download.DownloadService;
import org.vv.vo.Catelog;
import org.vv.vo.SecondCategory;

/**
 * One category: its articles from the database above, its downloaded ones (ListOfflineFragment)
 * below. The database is filled by the category's fetchCatelogClass on first open, when nothing
 * is stored, and on refresh(). A tap queues an article that is not downloaded and plays one that
 * is.
 */
public class CatelogFragment extends Fragment {
	private static final String TAG = "CatelogFragment";
	/**
	 * Message codes used between the workers and the handler. MSG_PAGE_LOADED carries the page
	 * number in arg1 and the rows in obj. MSG_FETCH_PROGRESS carries the finished count in arg1
	 * and the total in arg2. MSG_FETCH_COMPLETE carries the number of fetched entries in arg1,
	 * which is 0 when creating the fetcher failed.
	 */
	private static final int MSG_PAGE_LOADED = 0x4001;
	private static final int MSG_FETCH_PROGRESS = 0x4002;
	private static final int MSG_FETCH_COMPLETE = 0x4003;
	private static final int PAGE_SIZE = 20;

	private SecondCategory secondCategory;
	private ListView lvCatelog;
	private TextView tvFetchProgress;
	private MyAdapter adapter;
	private ArrayList<Catelog> list = new ArrayList<>();
	private ListOfflineFragment listOfflineFragment;
	/**
	 * Kept in a field so onDestroyView can cancel a fetch that is still running. Each call to
	 * fetchOnline replaces it.
	 */
	private IFetchCatelog fetchCatelog;
	/**
	 * Paging state, only touched on the handler's thread. A page shorter than PAGE_SIZE is the
	 * last one.
	 */
	private int currentPage = 0;
	private boolean loading = false;
	private boolean lastPage = false;

	/**
	 * Handler(Callback) binds to the looper of the thread that constructs the fragment, normally
	 * the main thread. Workers only post to it.
	 */
	Handler handler = new Handler(new MyHandlerCallback());

	public CatelogFragment() {
		// Required empty public constructor
	}

	public static CatelogFragment newInstance(SecondCategory secondCategory) {
		CatelogFragment fragment = new CatelogFragment();
		Bundle args = new Bundle();
		// The category is Serializable, so it stays in the arguments Bundle when the fragment is
		// recreated.
		args.putSerializable("secondCategory", secondCategory);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// Without arguments, secondCategory stays null. Every later load reads its id, so
		// instances should come from newInstance.
		if (bundle != null) {
			secondCategory = (SecondCategory) bundle.getSerializable("secondCategory");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_catelog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		tvFetchProgress = view.findViewById(R.id.tv_fetch_progress);
		lvCatelog = view.findViewById(R.id.lv_catelog);
		adapter = new MyAdapter(getActivity());
		lvCatelog.setAdapter(adapter);
		lvCatelog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				itemClick((Catelog) adapterView.getAdapter().getItem(i));
			}
		});
		// The next page is read once the last row comes into view.
		lvCatelog.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires once the last adapter row is visible. For example, with 20 rows, first
				// visible 14 and 6 visible, 14 + 6 >= 20, so page currentPage + 1 loads.
				// totalItemCount > 0 skips the empty list shown before the first page arrives.
				if (!loading && !lastPage && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadPage(currentPage + 1, false);
				}
			}
		});

		listOfflineFragment = ListOfflineFragment.newInstance(secondCategory);
		// replace rather than add, so a recreated view gets one offline list in fl_offline instead
		// of a stacked second one.
		getChildFragmentManager().beginTransaction().replace(R.id.fl_offline, listOfflineFragment).commit();

		// First open: fetch only when the database holds nothing for this category.
		loadPage(0, true);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		if (fetchCatelog != null) {
			// Stops the fetcher's item loop. Rows it has already produced are still inserted and
			// posted, and the handler drops the messages once getView() is null.
			fetchCatelog.setCancel(true);
		}
		super.onDestroyView();
	}

	/**
	 * Fetches the category's listing again into the database, then shows its first page.
	 */
	public void refresh() {
		// Set before the thread starts so scrolling cannot start a page load during the refetch.
		// sendPage(0) then replaces the whole list.
		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetchOnline();
				sendPage(0);
			}
		}).start();
	}

	/**
	 * Reloads both lists from the database, e.g. after the download manager changed states.
	 */
	public void refreshOnlineLocalCatelog() {
		// Page 0 clears the list in the handler, so rows from later pages disappear until the user
		// scrolls to them again.
		loadPage(0, false);
		if (listOfflineFragment != null) {
			listOfflineFragment.refresh();
		}
	}

	private void loadPage(final int page, final boolean fetchIfEmpty) {
		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// With fetchIfEmpty false the site is never contacted, and a category with no
				// stored rows just shows an empty page.
				if (fetchIfEmpty && DBManager.getInstance().getCatelogCountByCategoryId(secondCategory.getId()) == 0) {
					fetchOnline();
				}
				sendPage(page);
			}
		}).start();
	}

	private void sendPage(int page) {
		// Reads the page on the calling worker thread and passes the page number in arg1, so the
		// handler can tell whether to clear the list (page 0) or append to it.
		Message msg = handler.obtainMessage(MSG_PAGE_LOADED, page, 0,
				DBManager.getInstance().getCatelogByCategoryId(secondCategory.getId(), PAGE_SIZE, page));
		handler.sendMessage(msg);
	}

	/**
	 * Runs on a worker thread. The fetch class is named by the category and created by reflection,
	 * as DownloadThread does for the content class.
	 */
	private void fetchOnline() {
		// The catch names java.lang.InstantiationException: inside a Fragment the bare name is
		// Fragment.InstantiationException.
		try {
			// Class.newInstance needs an accessible no-argument constructor. Any failure posts
			// MSG_FETCH_COMPLETE with count 0, which hides the progress line and shows the empty
			// toast.
			fetchCatelog = (IFetchCatelog) Class.forName(secondCategory.getFetchCatelogClass()).newInstance();
		} catch (java.lang.InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			e.printStackTrace();
			handler.obtainMessage(MSG_FETCH_COMPLETE, 0, 0).sendToTarget();
			return;
		}
		ArrayList<Catelog> catelogs = fetchCatelog.fetch(secondCategory, secondCategory.getUrl(),
				new IFetchCatelog.ICatelogProgress() {
					@Override
					public void updateProcess(int all, int index) {
						// index goes in arg1 and all in arg2, the order in which the handler
						// passes them to the progress string.
						handler.obtainMessage(MSG_FETCH_PROGRESS, index, all).sendToTarget();
					}
				});
		// The count is only logged. Whether the empty toast shows depends on catelogs.size()
		// alone.
		int count = DBManager.getInstance().insertNew(catelogs);
		Log.d(TAG, "fetched " + catelogs.size() + ", new " + count);
		handler.obtainMessage(MSG_FETCH_COMPLETE, catelogs.size(), 0).sendToTarget();
	}

	private void itemClick(Catelog catelog) {
		// The stored state is read, since downloads change the database but not this list.
		int state = DBManager.getInstance().getDownloadState(catelog.getId());
		catelog.setDownloadState(state);
		// Plays only when the stored state is complete and the files are actually present. A
		// complete state with missing files falls through to the next branch and queues the
		// article again.
		if (state == Commons.DOWNLOAD_STATE_COMPLETE && SDCardHelper.isResourceExist(catelog, getActivity().getFilesDir())) {
			listOfflineFragment.playAndOpen(catelog);
		} else if (state != Commons.DOWNLOAD_STATE_WAITING && state != Commons.DOWNLOAD_STATE_DOWNLOADING) {
			// The service field is null until MainActivity sets it, which is why the toast branch
			// exists.
			DownloadService downloadService = ((MainActivity) getActivity()).downloadService;
			if (downloadService == null) {
				Toast.makeText(getActivity(), R.string.catelog_no_service, Toast.LENGTH_SHORT).show();
				return;
			}
			downloadService.addToDownloadTask(catelog);
		}
	}

	class MyHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			// Results that arrive after the view is gone are dropped.
			if (getView() == null) {
				return true;
			}
			switch (msg.what) {
				case MSG_PAGE_LOADED:
					ArrayList<Catelog> page = (ArrayList<Catelog>) msg.obj;
					// Page 0 replaces the list; any later page is appended.
					if (msg.arg1 == 0) {
						list.clear();
					}
					list.addAll(page);
					currentPage = msg.arg1;
					// A page of 7 rows sets lastPage to true and scrolling stops loading. A full
					// page of 20 leaves it false, so one more page is read, even if that page
					// comes back empty.
					lastPage = page.size() < PAGE_SIZE;
					loading = false;
					adapter.notifyDataSetChanged();
					break;
				case MSG_FETCH_PROGRESS:
					tvFetchProgress.setVisibility(View.VISIBLE);
					tvFetchProgress.setText(getString(R.string.catelog_fetch_progress, msg.arg1, msg.arg2));
					break;
				case MSG_FETCH_COMPLETE:
					tvFetchProgress.setVisibility(View.GONE);
					// 0 covers both a listing with no entries and a fetch class that could not be
					// created.
					if (msg.arg1 == 0) {
						Toast.makeText(getActivity(), R.string.catelog_fetch_empty, Toast.LENGTH_SHORT).show();
					}
					break;
			}
			return true;
		}
	}

	class MyAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public MyAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int i) {
			return list.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			// A recycled row view keeps its holder in the tag, so the findViewById calls run only
			// once per row view.
			if (view == null) {
				view = inflater.inflate(R.layout.catelog_list_item, viewGroup, false);
				holder = new ViewHolder();
				holder.tvTitle = view.findViewById(R.id.tv_title);
				holder.tvDate = view.findViewById(R.id.tv_date);
				holder.tvCatelog = view.findViewById(R.id.tv_catelog);
				holder.ivSound = view.findViewById(R.id.iv_sound);
				holder.ivTXT = view.findViewById(R.id.iv_txt);
				holder.ivLRC = view.findViewById(R.id.iv_lrc);
				holder.ivTRAN = view.findViewById(R.id.iv_tran);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			Catelog catelog = list.get(i);
			holder.tvTitle.setText(catelog.getTitle());
			holder.tvDate.setText(FormatUtils.convertDate(catelog.getDate()));
			holder.tvCatelog.setText(catelog.getCategoryName());
			// Each icon is set on every bind, in both states, so a recycled row never keeps the
			// previous article's icons.
			holder.ivSound.setImageResource(catelog.isHasSound() ? R.drawable.mp3 : R.drawable.no_mp3);
			holder.ivTXT.setImageResource(catelog.isHasTXT() ? R.drawable.txt : R.drawable.no_txt);
			holder.ivLRC.setImageResource(catelog.isHasLRC() ? R.drawable.lrc : R.drawable.no_lrc);
			holder.ivTRAN.setImageResource(catelog.isHasTran() ? R.drawable.ch : R.drawable.no_ch);
			return view;
		}
	}

	static class ViewHolder {
		TextView tvTitle;
		TextView tvDate;
		TextView tvCatelog;
		ImageView ivSound;
		ImageView ivTXT;
		ImageView ivLRC;
		ImageView ivTRAN;
	}
}
