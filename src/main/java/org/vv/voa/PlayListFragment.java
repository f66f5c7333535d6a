/*
 * Lists the articles held in the shared Commons.playList, highlights the playing one and lets the
 * user pick or remove entries. Loading runs on a worker thread that reads playlist entries from
 * DBManager, drops those whose resources SDCardHelper reports missing from the files directory,
 * and posts the result to a Handler. The Handler refills Commons.playList in place and keeps
 * Commons.currentPosition on the same article. The adapter reads Commons.playList on every call,
 * so the rows follow that shared list, while picks are reported to the host through the listener
 * and the highlight is tracked by article id.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.vv.business.FormatUtils;
import org.vv.business.SDCardHelper;
import org.vv.dao.DBManager;
import org.vv.data.Commons;
import org.vv.vo.Catelog;

/**
 * 播放列表 Fragment
 */
public class PlayListFragment extends Fragment {
    private static final String TAG = "PlayListFragment";

    private ListView lvCatelog;
    private MyAdapter adapter;
    /**
     * Built with the creating thread's looper, normally the main thread, so worker results are
     * applied to the list and adapter on that thread.
     */
    Handler handler = new Handler(new MyHandlerCallback());

    /**
     * Message code for a freshly loaded list whose obj is an ArrayList of Catelog.
     */
    private static final int MSG_CATELOG_REFRESH = 0x2006;

    // 当前的播放位置，将以高亮形式显示
    private int catelogId = -1;

    /**
     * Told of the article the user taps; the click handler calls it directly.
     */
    private IPlayListFragmentListener listener;

    public interface IPlayListFragmentListener {
        void sel(Catelog cat);
    }

    public void setListener(IPlayListFragmentListener listener) {
        this.listener = listener;
    }

    public void setCurrentPosition(int currentPosition) {
        // A position past the end is clamped to the last index, e.g. size 3 and position 5 become
        // 2; the highlight then moves by that article's id.
        if (currentPosition >= Commons.playList.size()) currentPosition = Commons.playList.size() - 1;
        Commons.currentPosition = currentPosition;
        setCurrentId(Commons.playList.get(currentPosition).getId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player_list, container, false);
        lvCatelog = view.findViewById(R.id.lv_catelog);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        lvCatelog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Catelog catelog = (Catelog) parent.getAdapter().getItem(position);
                PlayListFragment.this.listener.sel(catelog);
                Commons.currentPosition = position;
                setCurrentId(catelog.getId());
            }
        });
        // The adapter must exist before loading starts, as the Handler calls notifyDataSetChanged
        // on it.
        adapter = new MyAdapter(getActivity());
        lvCatelog.setAdapter(adapter);
        loadCatelog();

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Reloads the list from the database on demand, like loadCatelog but without its delay.
     */
    public void refresh() {
        // Read while attached: the fragment may be detached before the worker thread gets to it.
        final File filesDir = getActivity().getFilesDir();
        // 开一个线程获取播放列表
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Catelog> catelogs = DBManager.getInstance().getAllPlayList();
                Iterator<Catelog> iter = catelogs.iterator();
                while (iter.hasNext()) {
                    // 判断资源是否完整，不完整则将其移除列表。
                    Catelog catelog = iter.next();
                    // Every entry whose resources are incomplete is removed, so the posted list
                    // holds only playable articles.
                    boolean exists = SDCardHelper.isResourceExist(catelog, filesDir);
                    if (!exists) iter.remove();
                }


                // 把找到的列表发送出去
                Message msg = handler.obtainMessage(MSG_CATELOG_REFRESH);
                msg.obj = catelogs;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Called once from onViewCreated; the worker pauses 300 ms, then queries and filters the same
     * way as refresh.
     */
    private void loadCatelog() {
        Log.d(TAG, "load from play list catelog from DB");
        // Read on the calling thread while the fragment is attached, as in refresh.
        final File filesDir = getActivity().getFilesDir();
        // 开一个线程获取播放列表
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // On interrupt the flag is restored and loading still goes on.
                    Thread.currentThread().interrupt();
                }

                // 从数据库中查询所有在播放列表中的 Catelog
                ArrayList<Catelog> catelogs = DBManager.getInstance().getAllPlayList();
                Iterator<Catelog> iter = catelogs.iterator();
                while (iter.hasNext()) {
                    // 判断资源是否完整，不完整则将其移除列表。
                    Catelog catelog = iter.next();
                    boolean exists = SDCardHelper.isResourceExist(catelog, filesDir);
                    if (!exists) iter.remove();
                }


                // 把找到的列表发送出去
                Message msg = handler.obtainMessage(MSG_CATELOG_REFRESH);
                msg.obj = catelogs;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * 设置当前播放的 标题id
     */
    public void setCurrentId(int catelogId) {
        // Redraws only when the id changes; before onViewCreated there is no adapter, so the id is
        // just stored and used at the first draw.
        if (this.catelogId != catelogId) {
            Log.d(TAG, "catelogId = " + catelogId);
            this.catelogId = catelogId;
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * 自定义适配器
     */
    class MyAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public MyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return Commons.playList.size();
        }

        @Override
        public Object getItem(int position) {
            // Reads straight from the shared list, so the position must be valid for it at the
            // time of the call.
            return Commons.playList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is its position, not the article id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            View row = view;
            // Recycled rows keep old content, so each field and icon is set again from the entry
            // at this position.
            final Catelog catelog = Commons.playList.get(position);
            if (row == null) {
                viewHolder = new ViewHolder();
                row = inflater.inflate(R.layout.player_list_item, null, false);

                viewHolder.tvTitle = row.findViewById(R.id.tv_title);
                viewHolder.tvDate = row.findViewById(R.id.tv_date);
                viewHolder.tvCatelog = row.findViewById(R.id.tv_catelog);
                viewHolder.ivLRC = row.findViewById(R.id.iv_lrc);
                viewHolder.ivSound = row.findViewById(R.id.iv_sound);
                viewHolder.ivTRAN = row.findViewById(R.id.iv_tran);
                viewHolder.ivTXT = row.findViewById(R.id.iv_txt);
                viewHolder.tvSub = row.findViewById(R.id.tv_sub);

                row.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) row.getTag();
            }
            viewHolder.tvTitle.setText(catelog.getTitle());
            viewHolder.tvDate.setText(FormatUtils.convertDate(catelog.getDate()));
            viewHolder.tvCatelog.setText(catelog.getCategoryName());

            if (catelog.isHasSound()) {
                viewHolder.ivSound.setImageResource(R.drawable.mp3);
            } else {
                viewHolder.ivSound.setImageResource(R.drawable.no_mp3);
            }
            if (catelog.isHasTXT()) {
                viewHolder.ivTXT.setImageResource(R.drawable.txt);
            } else {
                viewHolder.ivTXT.setImageResource(R.drawable.no_txt);
            }
            if (catelog.isHasLRC()) {
                viewHolder.ivLRC.setImageResource(R.drawable.lrc);
            } else {
                viewHolder.ivLRC.setImageResource(R.drawable.no_lrc);
            }
            if (catelog.isHasTran()) {
                viewHolder.ivTRAN.setImageResource(R.drawable.ch);
            } else {
                viewHolder.ivTRAN.setImageResource(R.drawable.no_ch);
            }

            // Set on every bind so the listener holds this row's article and position, not those
            // of the row the view was first made for.
            viewHolder.tvSub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 数据库中删除
                    DBManager.getInstance().setPlayList(catelog.getId(), 0);
                    // 从 播放列表中移除
                    Commons.playList.remove(catelog);

                    // Removing at or before the playing index shifts it down: with current 3,
                    // removing 1 gives 2 and removing 3 itself gives 2; an empty list gives -1.
                    if (Commons.playList.size() == 0) {
                        Commons.currentPosition = -1;
                    } else {
                        if (Commons.currentPosition >= position) {
                            Commons.currentPosition--;
                        }
                    }
                    // The count is read from the shared list, so this redraw shows the shorter
                    // list.
                    adapter.notifyDataSetChanged();
                }

            });

            // The highlight follows the article id, so it stays correct after removals shift
            // positions.
            if (catelogId == catelog.getId()) {
                row.setBackgroundResource(R.drawable.btn_bg_sel);
            } else {
                row.setBackgroundResource(R.drawable.btn_bg);
            }
            return row;
        }
    }


    //静态类不持有外部类的对象，所以调用外部变量需要外部类 名. 进行调用
    static class ViewHolder {
        TextView tvTitle;
        TextView tvCatelog;
        TextView tvDate;
        ImageView ivSound;
        ImageView ivTRAN;
        ImageView ivLRC;
        ImageView ivTXT;
        TextView tvSub;
    }

    class MyHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CATELOG_REFRESH:
                    Object o = msg.obj;
                    if (o != null) {
                        // The list is refilled in place rather than replaced, so every holder of
                        // Commons.playList sees the new contents. The position follows its article.
                        int pos = Commons.currentPosition;
                        // Remembers the playing article before clearing; a position out of range,
                        // including -1, gives none.
                        Catelog current = pos >= 0 && pos < Commons.playList.size() ? Commons.playList.get(pos) : null;
                        Commons.playList.clear();
                        Commons.playList.addAll((ArrayList<Catelog>) o);
                        // Becomes -1 when indexOf finds no matching entry in the new list.
                        if (current != null) Commons.currentPosition = Commons.playList.indexOf(current);
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
            // Every message is reported as handled.
            return true;
        }
    }
}
