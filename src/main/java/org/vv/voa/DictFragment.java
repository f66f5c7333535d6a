/*
 * Shows the saved word entries from DBManager as a list. A worker thread reads them and sends them
 * through handler, whose callback replaces the contents of list and refreshes DictAdapter. A tap
 * shows or hides a row's translation panel, which it finds by the entry id that getView stores as
 * the panel's tag. A long press deletes the entry's cached sound file and database row, then
 * reloads. The sound icon plays the cached file through the one shared mediaPlayer, first fetching
 * it with AlertDict on a worker thread when it is missing.
 */
package org.vv.voa;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.vv.business.MD5Utils;
import org.vv.dao.DBManager;
import org.vv.vo.Dict;

public class DictFragment extends Fragment {
	private static final String TAG = "DictFragment";
	ListView lvDict;
	ArrayList<Dict> list = new ArrayList<Dict>();
	DictAdapter adapter;
	/**
	 * Handler(Callback) binds to the Looper of the thread that constructs the fragment, so
	 * loadData's worker can hand results here and list is changed only on that thread.
	 */
	Handler handler = new Handler(new MyHandlerCallback());
	private static final int MSG_LOAD_START = 8480;
	private static final int MSG_LOAD_COMPLETE = 8481;
	MediaPlayer mediaPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public static DictFragment newInstance() {
		DictFragment fragment = new DictFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_dict, container, false);
		// A view made again for the same fragment keeps its player; onDestroy releases it.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		lvDict = (ListView) rootView.findViewById(R.id.lv_dict);
		lvDict.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Dict dict = list.get(position);
				// The panel is matched by equality with the tag getView set from dict.getId().
				LinearLayout ll = (LinearLayout) lvDict.findViewWithTag(dict.getId());
				if (ll != null) {
					if (ll.getVisibility() == View.GONE) {
						ll.setVisibility(View.VISIBLE);
					} else {
						ll.setVisibility(View.GONE);
					}
				}
			}
		});
		lvDict.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				Dict dict = list.get(position);
				// The name is "word_" plus the MD5 of the word plus ".mp3", the same as in the
				// play path in getView, so this deletes exactly the file playback would use.
				File destFile = new File(getActivity().getFilesDir(), "word_" + MD5Utils.toMd5(dict.getWord()) + ".mp3");
				if (destFile.exists()) {
					destFile.delete();
				}
				DBManager.getInstance().removeDict(dict.getId());
				// Reloading from the database instead of editing list directly keeps the rows
				// equal to what removeDict left.
				loadData();
				return true;
			}
		});
		adapter = new DictAdapter();
		lvDict.setAdapter(adapter);
		loadData();
		return rootView;
	}

	private void loadData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Dict> dictList = DBManager.getInstance().getAllDict();
				Message msg = handler.obtainMessage(MSG_LOAD_COMPLETE);
				msg.obj = dictList;
				handler.sendMessage(msg);
			}
		}).start();
	}

	class MyHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
				case MSG_LOAD_START:
					break;
				case MSG_LOAD_COMPLETE:
					// A null result keeps the old entries but still notifies the adapter.
					if (msg.obj != null) {
						list.clear();
						list.addAll((ArrayList<Dict>) msg.obj);
					}
					adapter.notifyDataSetChanged();
					break;
				default:
					break;
			}
			return true;
		}

	}

	@Override
	public void onDestroy() {
		if (mediaPlayer != null) {
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	class DictAdapter extends BaseAdapter {
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, not entry ids; both click listeners look entries up in list
			// by position.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final Dict dict = list.get(position);
			ViewHolder holder = null;
			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.dict_list_item, null, false);
				holder.ivState = (ImageView) view.findViewById(R.id.iv_state);
				holder.llTranslate = (LinearLayout) view.findViewById(R.id.ll_translate);
				holder.tvWord = (TextView) view.findViewById(R.id.tv_word);
				holder.tvTranslate = (TextView) view.findViewById(R.id.tv_translate);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Every bind retags the panel with the current entry's id and collapses it, so a
			// recycled view never keeps the tag or expanded state of the entry it showed before.
			holder.llTranslate.setTag(dict.getId());
			holder.llTranslate.setVisibility(View.GONE);
			holder.tvWord.setText(dict.getWord());
			holder.tvTranslate.setText(Html.fromHtml(dict.getTranslate()));
			holder.ivState.setOnClickListener(v -> {
				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
				}
				// reset returns the player to idle so setDataSource can be called again after an
				// earlier sound.
				mediaPlayer.reset();
				File destFile = new File(getActivity().getFilesDir(), "word_" + MD5Utils.toMd5(dict.getWord()) + ".mp3");
				if (!destFile.exists()) {
					new Thread(() -> {
						AlertDict alertDict = new AlertDict(getActivity());
						alertDict.downloadSound(dict.getWord());
						// The tap is played once its sound has been fetched.
						if (destFile.exists()) {
							handler.post(() -> v.performClick());
						}
					}).start();
					// Nothing plays on this tap; the worker clicks again only if the file now
					// exists, so a failed fetch ends silently instead of repeating.
					return;
				}
				try {
					mediaPlayer.setDataSource(destFile.getAbsolutePath());
					mediaPlayer.prepare();
					mediaPlayer.start();
				}
				catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
					// Playback errors are printed and dropped, and the tap plays nothing.
					e.printStackTrace();
				}
			});
			return view;
		}

	}

	static class ViewHolder {
		ImageView ivState;
		TextView tvWord;
		TextView tvTranslate;
		LinearLayout llTranslate;
	}
}
