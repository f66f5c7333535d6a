/*
 * Shows the entries of one second-level category whose downloaded files are present in the app's
 * files directory, and lets the user play or delete them. The category comes in through
 * newInstance and is read in onCreate, before onViewCreated starts the first load that needs its
 * id. Each load queries the database on a worker thread, drops entries whose files are missing,
 * and posts the result to a Handler, which refills the shared list and redraws the adapter.
 * Tapping an entry puts it in the shared play list, starts the media service and opens the player,
 * while removal resets the download state, deletes the files and reloads.
 */
package org.vv.voa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import org.vv.business.FormatUtils;
import org.vv.business.SDCardHelper;
import org.vv.dao.DBManager;
import org.vv.data.Commons;
import org.vv.vo.Catelog;
import org.vv.vo.SecondCategory;

public class ListOfflineFragment extends Fragment {
    private static final String TAG = "ListOfflineFragment";
    private static final int MSG_CATELOG_REFRESH = 8198;
    private MyAdapter adapter;
    private ListView lvCatelogOffline;
    /**
     * The adapter reads this same instance, so loads refill it in place and never reassign it.
     */
    private ArrayList<Catelog> list = new ArrayList<>();
    private SecondCategory secondCategory;

    /**
     * Built with no explicit Looper, so it runs on the thread that creates the fragment, and list
     * and adapter change there rather than on the loader threads.
     */
    Handler handler = new Handler(new MyHandlerCallback());

    public ListOfflineFragment() {
        // Required empty public constructor
    }

    /**
     * Passes the category through the arguments bundle, so the fragment gets it back from onCreate
     * even when the system recreates the fragment from saved state.
     */
    public static ListOfflineFragment newInstance(SecondCategory secondCategory) {
        ListOfflineFragment fragment = new ListOfflineFragment();
        Bundle args = new Bundle();
        args.putSerializable("secondCategory", secondCategory);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            secondCategory = (SecondCategory) bundle.getSerializable("secondCategory");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_offline, container, false);
    }

    /**
     * Flags the entry as queued both in the database and on the object. indexOf depends on Catelog
     * equality: a match reuses its slot, otherwise the entry is appended. For example, a list of 3
     * with no match grows to 4 and currentPosition becomes 3.
     */
    void play(Catelog catelog) {
        DBManager.getInstance().setPlayList(catelog.getId(), 1);
        catelog.setPlayList(1);
        int index = Commons.playList.indexOf(catelog);
        if (index != -1) {
            Commons.currentPosition = index;
        } else {
            Commons.playList.add(catelog);
            Commons.currentPosition = Commons.playList.size() - 1;
        }

        Intent it = new Intent(getActivity(), MediaPlayerService.class);
        it.putExtra("msg", Commons.MEDIA_PLAYER_PLAYNEW);
        // Sends whatever sits at currentPosition, which can be an equal instance already in the
        // play list rather than the argument itself.
        it.putExtra("catelog", Commons.playList.get(Commons.currentPosition));
        getActivity().startService(it);
    }

    /** Plays the entry and opens the player on its text. */
    void playAndOpen(Catelog catelog) {
        play(catelog);
        Intent it = new Intent(getActivity(), PlayerActivity.class);
        it.putExtra("showTxt", true);
        startActivity(it);
        getActivity().overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        lvCatelogOffline = view.findViewById(R.id.lv_catelog_offline);
        lvCatelogOffline.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the item from the adapter, that is, from the shared list as it was when it
                // was last refilled.
                Catelog catelog = (Catelog) adapterView.getAdapter().getItem(i);
                if (catelog.isResourceExist()) {
                    playAndOpen(catelog);
                } else {
                    // Takes the url text between the last "/" and the last "."; for a url ending
                    // in "/abc/123.html" the page path is "123". A url without those characters
                    // makes substring throw.
                    String pageUrl = "http://m.51voa.com/"
                            + catelog.getUrl().substring(
                            catelog.getUrl().lastIndexOf("/") + 1,
                            catelog.getUrl().lastIndexOf("."));
                    Uri uri = Uri.parse(pageUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });
        // The adapter is set before the load starts, so the Handler finds it when the result comes
        // back.
        adapter = new MyAdapter(getActivity());
        lvCatelogOffline.setAdapter(adapter);
        loadCatelogOffline();
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Does the same reload as the first load and can be called again at any time, as
     * removeResource does. It needs the fragment to be attached when called, because getActivity()
     * is read right away.
     */
    public void refresh() {
        // Read on the calling thread, so the worker thread never touches the fragment.
        final File filesDir = getActivity().getFilesDir();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Catelog> list = DBManager.getInstance().getCatelogOfflineByCategoryId(secondCategory.getId());
                // keep only entries whose files are present on the device
                for (Iterator<Catelog> ite = list.iterator(); ite.hasNext(); ) {
                    Catelog catelog = ite.next();
                    if (SDCardHelper.isResourceExist(catelog, filesDir)) {
                        catelog.setResourceExist(true);
                    } else {
                        catelog.setResourceExist(false);
                        ite.remove();
                    }
                }
                // The filtered list is handed over as the message object and is not used by this
                // thread after it is sent.
                Message msg = handler.obtainMessage(MSG_CATELOG_REFRESH);
                msg.obj = list;
                handler.sendMessage(msg);
            }
        }).start();
    }

    private void loadCatelogOffline() {
        Log.d(TAG, "load from offline catelog from DB");
        // Taken while attached: the fragment may be gone before the thread runs.
        final File filesDir = getActivity().getFilesDir();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new list for each load, so filtering it never touches the list that the
                // adapter is showing.
                ArrayList<Catelog> list = DBManager.getInstance().getCatelogOfflineByCategoryId(secondCategory.getId());
                for (Iterator<Catelog> ite = list.iterator(); ite.hasNext(); ) {
                    Catelog catelog = ite.next();
                    if (SDCardHelper.isResourceExist(catelog, filesDir)) {
                        catelog.setResourceExist(true);
                    } else {
                        catelog.setResourceExist(false);
                        ite.remove();
                    }
                }
                Message msg = handler.obtainMessage(MSG_CATELOG_REFRESH);
                msg.obj = list;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Handles only the refresh message. Every message is reported as handled, including ones with
     * any other what.
     */
    class MyHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CATELOG_REFRESH:
                    // A message with no obj leaves the list untouched and only redraws it.
                    if (msg.obj != null) {
                        list.clear();
                        // The unchecked cast relies on the loaders always sending an ArrayList of
                        // Catelog as obj.
                        list.addAll((ArrayList<Catelog>) msg.obj);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Marks the entry as online in the database before deleting anything, then removes each file
     * that the entry's flags say it has, each named by id plus extension in the files directory;
     * for id 42 with sound and LRC that means 42.mp3 and 42.lrc. A file that is already gone is
     * skipped.
     */
    private void removeResource(Catelog catelog) {
        DBManager.getInstance().setDownloadState(catelog, Commons.DOWNLOAD_STATE_ONLINE);
        Objects.requireNonNull(getActivity()).getPackageName();
        if (catelog.isHasSound()) {
            File file = new File(getActivity().getFilesDir(), catelog.getId() + ".mp3");
            if (file.exists()) {
                file.delete();
            }
        }
        if (catelog.isHasLRC()) {
            File file = new File(getActivity().getFilesDir(), catelog.getId() + ".lrc");
            if (file.exists()) {
                file.delete();
            }
        }
        if (catelog.isHasTXT()) {
            File file = new File(getActivity().getFilesDir(), catelog.getId() + ".txt");
            if (file.exists()) {
                file.delete();
            }
        }
        if (catelog.isHasTran()) {
            File file = new File(getActivity().getFilesDir(), catelog.getId() + ".tran");
            if (file.exists()) {
                file.delete();
            }
        }
        // Reloaded like the first load, so entries with missing files stay out and the rest
        // stay playable.
        refresh();
    }

    /**
     * Backed directly by the fragment's list, so getCount and getItem always match the last refill
     * made by the Handler.
     */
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
            // The position doubles as the id, so ids are not stable across refills.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            View row = null;
            final Catelog catelog = list.get(i);
            // A new row is inflated and its child views looked up only once; recycled rows get
            // their holder back from the tag.
            if (view == null) {
                holder = new ViewHolder();
                // Inflated with no parent, so layout parameters of the item's root are not applied
                // from the list.
                row = inflater.inflate(R.layout.offline_list_item,
                        null, false);
                holder.tvTitle = (TextView) row
                        .findViewById(R.id.tv_title);
                holder.tvDate = (TextView) row
                        .findViewById(R.id.tv_date);
                holder.tvCatelog = (TextView) row
                        .findViewById(R.id.tv_catelog);
                holder.ivLRC = (ImageView) row.findViewById(R.id.iv_lrc);
                holder.ivSound = (ImageView) row.findViewById(R.id.iv_sound);
                holder.ivTRAN = (ImageView) row.findViewById(R.id.iv_tran);
                holder.ivTXT = (ImageView) row.findViewById(R.id.iv_txt);
                holder.tvState = (TextView) row.findViewById(R.id.tv_state);
                holder.ivRemove = (ImageView) row.findViewById(R.id.iv_remove);
                row.setTag(holder);
            } else {
                row = view;
                holder = (ViewHolder) row.getTag();
            }
            holder.tvTitle.setText(catelog.getTitle());
            holder.tvDate.setText(FormatUtils
                    .convertDate(catelog.getDate()));
            holder.tvCatelog.setText(catelog.getCategoryName());

            // Each icon is set in both branches, so a recycled row never keeps an icon from its
            // previous entry.
            if (catelog.isHasSound()) {
                holder.ivSound.setImageResource(R.drawable.mp3);
            } else {
                holder.ivSound.setImageResource(R.drawable.no_mp3);
            }
            if (catelog.isHasTXT()) {
                holder.ivTXT.setImageResource(R.drawable.txt);
            } else {
                holder.ivTXT.setImageResource(R.drawable.no_txt);
            }
            if (catelog.isHasLRC()) {
                holder.ivLRC.setImageResource(R.drawable.lrc);
            } else {
                holder.ivLRC.setImageResource(R.drawable.no_lrc);
            }
            if (catelog.isHasTran()) {
                holder.ivTRAN.setImageResource(R.drawable.ch);
            } else {
                holder.ivTRAN.setImageResource(R.drawable.no_ch);
            }
            // Set again on every bind, so a recycled row's remove button acts on the entry bound
            // to it now, captured as the final catelog.
            holder.ivRemove.setOnClickListener(v -> {
                // Removal runs only from the positive button; the neutral button just closes the
                // dialog.
                new AlertDialog.Builder(ListOfflineFragment.this.getActivity())
                        .setTitle(getString(R.string.alert_remove_title))
                        .setPositiveButton(getString(R.string.alert_remove_ok), (dialog, which) -> removeResource(catelog))
                        .setNeutralButton(getString(R.string.alert_remove_cancel), (dialog, which) -> {

                        }).create().show();
            });
            // Always set to complete, since every load keeps only entries whose files exist.
            holder.tvState.setText(getText(R.string.msg_download_complete));
            return row;
        }

    }

    /**
     * Static, so holders keep no reference to the fragment; they only cache one row's views.
     */
    static class ViewHolder {
        TextView tvTitle;
        TextView tvDate;
        TextView tvCatelog;
        TextView tvState;
        ImageView ivLRC;
        ImageView ivSound;
        ImageView ivTRAN;
        ImageView ivTXT;
        ImageView ivRemove;
    }
}
