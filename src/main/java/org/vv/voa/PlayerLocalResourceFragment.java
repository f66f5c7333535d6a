/*
 * Shows the downloaded catalog entries whose local files are all still present, and lets the user
 * put entries on the play list or delete their files. Each reload runs on a new thread: it queries
 * DBManager, drops entries that fail isResourceExist, and posts the result as MSG_REFRESH_DATA.
 * The handler then replaces the shared list on its own looper and notifies MyAdapter. The
 * sortByCategory flag chooses between the two queries. Row buttons write play-list and download
 * state through DBManager, and removeResource ends with another reload.
 */
package org.vv.voa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.vv.business.FormatUtils;
import org.vv.dao.DBManager;
import org.vv.data.Commons;
import org.vv.vo.Catelog;

public class PlayerLocalResourceFragment extends Fragment {
	private static final String TAG = "PlayerLocalResourceFragment";
	/**
	 * The handler matches on this value; msg.obj carries the filtered ArrayList built by a load
	 * thread.
	 */
	private static final int MSG_REFRESH_DATA = 12289;

	ListView lvCatelog;
	ImageView ivClose;
	ImageView ivRefresh;
	ImageView  ivSort;
	TextView tvAddAll;
	
	private MyAdapter adapter;
	String packageName;
	/** Read in onCreate, so the load threads need no attached activity. */
	File filesDir;
	/**
	 * Backing data of MyAdapter. Its contents are replaced only in MyHandlerCallback; click
	 * handlers only change fields of the entries it holds.
	 */
	ArrayList<Catelog> list = new ArrayList<Catelog>();
	
	private IPlayerLocalResourceFragmentListener listener;
	/**
	 * Current ordering mode. The sort icon flips it, and refresh reads it to choose which query to
	 * run.
	 */
	private boolean sortByCategory = false;
	public void setListener(IPlayerLocalResourceFragmentListener listener) {
		this.listener = listener;
	}
	public interface IPlayerLocalResourceFragmentListener{
		void close();
	}
	/**
	 * Built without a Looper argument, so it binds to the looper of the thread that constructs the
	 * fragment, and load results are applied on that thread.
	 */
	Handler handler = new Handler(new MyHandlerCallback());
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both values are read before super.onCreate. filesDir is kept so that isResourceExist on
		// worker threads needs no activity.
		packageName = getActivity().getPackageName();
		filesDir = getActivity().getFilesDir();
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_player_local_resource,
				container, false);
		ivClose = (ImageView)view.findViewById(R.id.iv_close);
		ivRefresh = (ImageView)view.findViewById(R.id.iv_refresh);
		ivSort = (ImageView) view.findViewById(R.id.iv_sort);
		tvAddAll = (TextView)view.findViewById(R.id.tv_add_all);
		lvCatelog = (ListView)view.findViewById(R.id.lv_catelog);
		
		ivClose.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				
				// Relies on setListener having been called before the close icon is tapped.
				listener.close();
			}
		});
		
		ivRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reloads in the current sort mode. The spin animation runs for its own length and
				// does not wait for the load.
				refresh();
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_rotate);
				ivRefresh.startAnimation(animation);
			}
		});
		
		ivSort.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each branch starts the load with a fixed query, so flipping the flag afterwards
				// does not change which query runs. fillAfter keeps the icon at 180 degrees while
				// category order is active and back at 0 otherwise.
				if(sortByCategory) {
					refreshSortByDate();
					sortByCategory = false;
					RotateAnimation ra = new RotateAnimation(180, 0,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f); 
					ra.setFillEnabled(true); 
					ra.setFillAfter(true); 
					ra.setFillBefore(false); 
					ra.setDuration(1000); 
					ivSort.startAnimation(ra); 
				} else {
					
					refreshSortByCategory();
					sortByCategory = true;
					RotateAnimation ra = new RotateAnimation(0,180,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f); 
					ra.setFillEnabled(true); 
					ra.setFillAfter(true); 
					ra.setFillBefore(false); 
					ra.setDuration(1000); 
					ivSort.startAnimation(ra); 
				}		
			}
		});
		
		tvAddAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only entries with playList 0 are written. Each is set to 1 in the database and
				// in memory, so notifyDataSetChanged redraws those rows with the sub label.
				for (Catelog c : list) {
					if(c.getPlayList() == 0) {
						DBManager.getInstance().setPlayList(c.getId(), 1);
						c.setPlayList(1);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
		adapter = new MyAdapter(getActivity());
		lvCatelog.setAdapter(adapter);
		refresh();
		return view;
	}
	

	/**
	 * Loads the list off the UI thread and hands it to the handler. The existence filter reads the
	 * files directory taken in onCreate; a detached fragment loads nothing.
	 */
	protected void refreshSortByCategory() {
		if(getActivity() == null) return ;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				ArrayList<Catelog> clist = DBManager.getInstance().getCatelogDownloadedSortByCategory();
				Iterator<Catelog> it = clist.iterator();
				while(it.hasNext()) {
					// Removing through the iterator lets entries be dropped during the walk. The
					// worker filters its own fresh list, so the adapter's list is untouched until
					// the handler swaps it in.
					if(!isResourceExist(it.next())) {
						it.remove();
					}
				}
				Message msg = handler.obtainMessage(MSG_REFRESH_DATA);
				msg.obj = clist;
				handler.sendMessage(msg);
			}
		}).start();
	}


	/**
	 * Same flow as refreshSortByCategory, but it uses the getCatelogDownloaded query.
	 */
	protected void refreshSortByDate() {
		if(getActivity() == null) return ;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				ArrayList<Catelog> clist = DBManager.getInstance().getCatelogDownloaded();
				Iterator<Catelog> it = clist.iterator();
				while(it.hasNext()) {
					if(!isResourceExist(it.next())) {
						it.remove();
					}
				}
				Message msg = handler.obtainMessage(MSG_REFRESH_DATA);
				msg.obj = clist;
				handler.sendMessage(msg);
			}
		}).start();

	}


	@Override
	public void onResume() {
		super.onResume();
		
	}

	/**
	 * The query is chosen from sortByCategory as it stands when the thread runs. The same filter
	 * and message follow as in the two sort-specific loads.
	 */
	protected void refresh() {
		if(getActivity() == null) return ;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				ArrayList<Catelog> clist;
				if(sortByCategory) {
					clist = DBManager.getInstance().getCatelogDownloadedSortByCategory();
				} else {
					 clist = DBManager.getInstance().getCatelogDownloaded();
				}
				Iterator<Catelog> it = clist.iterator();
				while(it.hasNext()) {
					if(!isResourceExist(it.next())) {
						it.remove();
					}
				}
				Message msg = handler.obtainMessage(MSG_REFRESH_DATA);
				msg.obj = clist;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * Reads the fragment's list field directly, so its count and rows follow the most recent
	 * handler update.
	 */
	class MyAdapter extends BaseAdapter {
		LayoutInflater inflater;
		
		
		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int index) {
			return list.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View cacheView, ViewGroup root) {
			final Catelog catelog = list.get(index);
			ViewHolder vh= null;
			View view = null;
			// Rows are inflated only when no recycled view is offered. A recycled view reuses the
			// ViewHolder stored in its tag.
			if(cacheView == null) {
				vh = new ViewHolder();
				view = inflater.inflate(R.layout.local_resource_list_item, null, false);
				vh.tvTitle = (TextView)view.findViewById(R.id.tv_title);
				vh.tvDate = (TextView)view.findViewById(R.id.tv_date);
				vh.tvCatelog = (TextView)view.findViewById(R.id.tv_catelog);
				vh.ivLRC = (ImageView)view.findViewById(R.id.iv_lrc);
				vh.ivSound = (ImageView)view.findViewById(R.id.iv_sound);
				vh.ivTRAN = (ImageView)view.findViewById(R.id.iv_tran);
				vh.ivTXT = (ImageView)view.findViewById(R.id.iv_txt);
		
				vh.tvAdd = (TextView)view.findViewById(R.id.tv_add);
				vh.ivRemove = (ImageView)view.findViewById(R.id.iv_remove);
				view.setTag(vh);
			} else {
				vh = (ViewHolder)cacheView.getTag();
				view = cacheView;
			}
			vh.tvTitle.setText(catelog.getTitle());
			vh.tvDate.setText(FormatUtils.convertDate(catelog.getDate()));
			vh.tvCatelog.setText(catelog.getCategoryName());

			if(catelog.isHasSound()) {
				vh.ivSound.setImageResource(R.drawable.mp3);
			} else {
				vh.ivSound.setImageResource(R.drawable.no_mp3);
			}
			if(catelog.isHasTXT()) {
				vh.ivTXT.setImageResource(R.drawable.txt);
			} else {
				vh.ivTXT.setImageResource(R.drawable.no_txt);
			}
			if(catelog.isHasLRC()) {
				vh.ivLRC.setImageResource(R.drawable.lrc);
			} else {
				vh.ivLRC.setImageResource(R.drawable.no_lrc);
			}
			if(catelog.isHasTran()) {
				vh.ivTRAN.setImageResource(R.drawable.ch);
			} else {
				vh.ivTRAN.setImageResource(R.drawable.no_ch);
			}
			
			// The tag joins the entry id with "add", for example id 42 gives "42add". Every bind
			// resets it, so a recycled view stops matching the entry it showed before.
			vh.tvAdd.setTag(catelog.getId()+"add");
			vh.tvAdd.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A null result means no row currently shows this entry. In that case neither
					// the database nor the in-memory flag changes.
					TextView tvAdd = (TextView)lvCatelog.findViewWithTag(catelog.getId()+"add");
					if(tvAdd != null) {
						// Toggles playList between 0 and 1 in the database and on the entry, then
						// swaps the label and the right-hand icon to match.
						if(catelog.getPlayList() == 0) {
							DBManager.getInstance().setPlayList(catelog.getId(), 1);
							catelog.setPlayList(1);
							Drawable drawableRight = getActivity().getResources().getDrawable(
									R.drawable.ic_menu_sub);
							drawableRight.setBounds(0, 0,
									drawableRight.getIntrinsicWidth(),
									drawableRight.getIntrinsicHeight());
							tvAdd.setCompoundDrawables(null,
									null, drawableRight, null);
							tvAdd.setText(getText(R.string.sub));
							
						} else {
							DBManager.getInstance().setPlayList(catelog.getId(), 0);
							catelog.setPlayList(0);
							Drawable drawableRight = getActivity().getResources().getDrawable(
									R.drawable.ic_menu_add);
							drawableRight.setBounds(0, 0,
									drawableRight.getIntrinsicWidth(),
									drawableRight.getIntrinsicHeight());
							tvAdd.setCompoundDrawables(null,
									null, drawableRight, null);
							tvAdd.setText(getText(R.string.add));
						}
					}
				}
			});
			
			vh.ivRemove.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Files are deleted only through the positive button. The neutral button only
					// closes the dialog.
					AlertDialog dialog = new AlertDialog.Builder(getActivity())
					    .setTitle(getString(R.string.alert_remove_title))
					    .setPositiveButton(getString(R.string.alert_remove_ok),new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								removeResource(catelog);
							}
						})
					    .setNeutralButton(getString(R.string.alert_remove_cancel), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}).create();
					dialog.getWindow().setGravity(Gravity.CENTER);
					dialog.show();
				}
			});
			
			// Label and icon are set from playList on every bind, because a recycled view may
			// still show another entry's state.
			if(catelog.getPlayList() == 0) {
				vh.tvAdd.setText(getText(R.string.add));
				Drawable drawableRight = getActivity().getResources().getDrawable(
						R.drawable.ic_menu_add);
				drawableRight.setBounds(0, 0,
						drawableRight.getIntrinsicWidth(),
						drawableRight.getIntrinsicHeight());
				vh.tvAdd.setCompoundDrawables(null,
						null, drawableRight, null);
			} else {
				vh.tvAdd.setText(getText(R.string.sub));
				Drawable drawableRight = getActivity().getResources().getDrawable(
						R.drawable.ic_menu_sub);
				drawableRight.setBounds(0, 0,
						drawableRight.getIntrinsicWidth(),
						drawableRight.getIntrinsicHeight());
				vh.tvAdd.setCompoundDrawables(null,
						null, drawableRight, null);
			}
			return view;
		}
		
	}
	static class ViewHolder {
		TextView tvDate;
		TextView tvTitle;
		TextView tvCatelog;
		ImageView ivTXT;
		ImageView ivSound;
		ImageView ivLRC;
		ImageView ivTRAN;
		TextView tvAdd;
		ImageView ivRemove;
	
	}
	/**
	 * The entry is set back to the online download state first. Then each file its flags claim is
	 * deleted if present, and refresh reloads the list.
	 */
	private void removeResource(Catelog c) {
		DBManager.getInstance().setDownloadState(c, Commons.DOWNLOAD_STATE_ONLINE);
		if(c.isHasSound()) {
			File f = new File(getActivity().getFilesDir(),c.getId()+".mp3");
			if(f.exists()) {
				f.delete();
			}
		}
		if(c.isHasLRC()) {
			File f = new File(getActivity().getFilesDir(),c.getId()+".lrc");
			if(f.exists()) {
				f.delete();
			}
		}
		if(c.isHasTXT()) {
			File f = new File(getActivity().getFilesDir(),c.getId()+".txt");
			if(f.exists()) {
				f.delete();
			}
		}
		if(c.isHasTran()) {
			File f = new File(getActivity().getFilesDir(),c.getId()+".tran");
			if(f.exists()) {
				f.delete();
			}
		}
		refresh();
	}
	/**
	 * An entry passes only if every file its flags claim exists; a flag that is not set counts as
	 * present. Example: hasSound and hasLRC set, with only 7.mp3 on disk: lrcExists becomes false,
	 * so the result is false and the entry is dropped.
	 */
	private boolean isResourceExist(Catelog c) {

		boolean soundExists=true,lrcExists=true,txtExists=true,tranExists=true;
		if(c.isHasSound()) {
			File f = new File(filesDir,c.getId()+".mp3");
			soundExists = f.exists();
		}
		if(c.isHasLRC()) {
			File f = new File(filesDir,c.getId()+".lrc");
			lrcExists = f.exists();
		}
		if(c.isHasTXT()) {
			File f = new File(filesDir,c.getId()+".txt");
			txtExists = f.exists();
		}
		if(c.isHasTran()) {
			File f = new File(filesDir,c.getId()+".tran");
			tranExists = f.exists();
		}
		return (soundExists && txtExists && lrcExists && tranExists);

	}
	class MyHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_REFRESH_DATA:
				// A null payload leaves the current list as it is, but the completion is still
				// logged.
				if(msg.obj != null) {
					list.clear();
					list.addAll((ArrayList<Catelog>)msg.obj);
					adapter.notifyDataSetChanged();
				}
				
				Log.d(TAG,"LOAD CATEGORY COMPLETED");
				break;
			}
			
			return true;
		}
		
	}

}
