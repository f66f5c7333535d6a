/*
 * Daily sign-in screen listing every stored sign-in record. Tapping the sign-in text checks
 * whether a sign-in exists since the start of the local day. If none exists, it stores a random
 * English/Chinese word pair with the current time and reloads. loadData reads all records on a
 * worker thread and hands them to the handler, which swaps them into the shared list, refreshes
 * the adapter and re-enables the sign-in button. A long press copies a record's two lines to the
 * clipboard, and a tap toggles its sentence panel.
 */
package org.vv.voa;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.vv.dao.DBManager;
import org.vv.data.WordsLoader;
import org.vv.vo.SignIn;

public class SignInFragment extends Fragment {

	private static final String TAG = SignInFragment.class.getSimpleName();
	
	private static final int MSG_LOAD_START = 0x2100;
	private static final int MSG_LOAD_COMPLETE = 0x2101;

	/**
	 * Backing list for the adapter. It is only changed on the handler's thread, after a load
	 * completes.
	 */
	ArrayList<SignIn> list = new ArrayList<>();
	
	TextView tvSignIn;
	ListView lvSignIn;
	SignInAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public SignInFragment() {
		
	}

	public static SignInFragment newInstance() {
		SignInFragment fragment = new SignInFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sign_in, container, false);
		lvSignIn = (ListView)v.findViewById(R.id.lv_card);
		tvSignIn = (TextView)v.findViewById(R.id.tv_sign_in);
		tvSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//检测今天有没有签过到，如果没有签到则签到并加载数据
				Calendar c = new GregorianCalendar();
				// Clears hour, minute and second to get the start of the current local day, which
				// is passed to the DAO check.
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
                boolean isSignedToday = DBManager.getInstance().isSignInToday(c.getTimeInMillis());
				if(isSignedToday){
					// The button is disabled in both branches. Only a completed load re-enables
					// it, so after an "already signed" tap it stays off until the next load
					// finishes.
					tvSignIn.setEnabled(false);
					showToast(R.string.sign_in_already);
				}else{
					tvSignIn.setEnabled(false);
					WordsLoader loader = new WordsLoader();
					// The random pair is read by its "en" and "ch" keys, which become the stored
					// English and Chinese texts.
					HashMap<String, String> signInData = loader.getRandomWords();
					DBManager.getInstance().addSignIn(System.currentTimeMillis(), signInData.get("en"), signInData.get("ch"));
					loadData();
					showToast(R.string.sign_in_complete);
				}
			}
		});

		lvSignIn.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				SignIn item = (SignIn)parent.getAdapter().getItem(position);
				
				// Both branches copy the English line, a newline, then the Chinese line: as plain
				// text on API levels below Honeycomb, and as ClipData from Honeycomb on.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
					ClipboardManager clip = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					clip.setText(item.getEn()+"\n"+item.getCh());
				}else{
					android.content.ClipboardManager clip = (android.content.ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData cd = ClipData.newPlainText("", item.getEn()+"\n"+item.getCh());
					clip.setPrimaryClip(cd);
				}
				showToast(R.string.copy_to_clip);
				// Returning true consumes the long press, so the row's normal click does not also
				// fire.
				return true;
			}
		});
		lvSignIn.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SignIn item = (SignIn)parent.getAdapter().getItem(position);
				// Matches the tag getView binds to the sentence panel, the item id. Only rows
				// currently inflated can be found, so null means the row is off screen and nothing
				// is toggled.
				LinearLayout llSentence = (LinearLayout)lvSignIn.findViewWithTag(item.getId());
				if (llSentence != null) {
					int visibility = llSentence.getVisibility();
					if(visibility == View.GONE){
						llSentence.setVisibility(View.VISIBLE);
					}else{
						llSentence.setVisibility(View.GONE);
					}
				}
			}
		});
		
		adapter = new SignInAdapter();
		lvSignIn.setAdapter(adapter);
		
		loadData();
		return v;
	}

    /**
     * MSG_LOAD_START is sent first, on the calling thread. The DAO read runs on a new thread, and
     * its result comes back in MSG_LOAD_COMPLETE's obj.
     */
    private void loadData(){
    	handler.sendEmptyMessage(MSG_LOAD_START);
    	new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<SignIn> list = DBManager.getInstance().getAllSignIn();
				Message msg = handler.obtainMessage(MSG_LOAD_COMPLETE);
				msg.obj = list;
				handler.sendMessage(msg);
			}
		}).start();
    }


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	class MyHandlerCallback implements Handler.Callback {
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_START:

				break;
			case MSG_LOAD_COMPLETE:
				// A null result leaves the current list unchanged, but the button is still
				// re-enabled.
				if(msg.obj != null){
					list.clear();
					list.addAll((ArrayList<SignIn>)msg.obj);
					adapter.notifyDataSetChanged();
				}
				tvSignIn.setEnabled(true);
				break;
			default:
				break;
			}
			return true;
		}
	}
	/**
	 * Created during fragment construction without a Looper, so messages are handled on the
	 * creating thread, normally the main thread.
	 */
	Handler handler = new Handler(new MyHandlerCallback());
	
	class SignInAdapter extends BaseAdapter{
		/**
		 * The inflater comes from getActivity() when the adapter is created in onCreateView, so it
		 * depends on the fragment being attached at that point.
		 */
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
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View ret = null;
			SignIn item = list.get(position);
			
			if(convertView == null){
				holder = new ViewHolder();
				ret = inflater.inflate(R.layout.sign_list_item, null, false);
				holder.tvSignDate = (TextView)ret.findViewById(R.id.tv_sign_date);
				holder.llSentence = (LinearLayout)ret.findViewById(R.id.ll_sentence);
				holder.tvEn = (TextView)ret.findViewById(R.id.tv_en);
				holder.tvCh = (TextView)ret.findViewById(R.id.tv_ch);
				ret.setTag(holder);
			}else{
				ret = convertView;
				holder = (ViewHolder)ret.getTag();
			}
			
			// Re-tagging on every bind keeps recycled rows findable by their current item id.
			holder.llSentence.setTag(item.getId());//绑定ID方便使用findViewWithTag(id)查找

			// Each bind collapses the panel, so an expanded sentence closes again when its row is
			// rebound by scrolling or by notifyDataSetChanged.
			holder.llSentence.setVisibility(View.GONE);
			// The format gives the date, 24-hour time and abbreviated weekday in the device's
			// default locale.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E", Locale.getDefault());
			holder.tvSignDate.setText(sdf.format(new Date(item.getSignTime())));
			holder.tvCh.setText(item.getCh());
			holder.tvEn.setText(item.getEn());
			
			return ret;
		}
	}
	static class ViewHolder{
		LinearLayout llSentence;
		TextView tvSignDate;
		TextView tvCh;
		TextView tvEn;
	} 
	
	private void showToast(int resId){
		Toast t = new Toast(getActivity());
		TextView txt = new TextView(getActivity());
		txt.setBackgroundColor(getResources().getColor(R.color.vv_dark_blue));
		int p = getResources().getDimensionPixelSize(R.dimen.toast_text_padding);
		txt.setPadding(p, p, p, p);
		txt.setText(resId);
		txt.setTextColor(getResources().getColor(R.color.white));
		t.setView(txt);
		t.show();
	}
	
}
