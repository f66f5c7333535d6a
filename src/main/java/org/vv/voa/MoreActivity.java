/*
 * Lists apps described in a bundled XML resource and opens the one tapped. A worker thread parses
 * org/vv/data/more.xml into App objects, resolving each drawable id by icon name, then posts the
 * whole list with LOAD_DATA_COMPLETE. The handler callback appends the list and refreshes
 * MyAdapter. Tapping this app's own entry finishes the activity, an installed app is launched at
 * its WelcomeActivity, and any other app opens a market details link, with a toast if no app
 * handles it. checkInstall drives both that choice and the installed label on each row.
 */
package org.vv.voa;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.vv.vo.App;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MoreActivity extends Activity {

	ListView lvApps;
	ArrayList<App> list = new ArrayList<App>();
	MyAdapter adapter;

	Handler handler = new Handler(new MyHandlerCallback());

	/**
	 * Message codes for MyHandlerCallback; the worker posts START and then COMPLETE.
	 */
	private static final int LOAD_DATA_START = 0x1000;
	private static final int LOAD_DATA_COMPLETE = 0x1001;
	private static final int LOAD_DATA_ERROR = 0x1002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);

		lvApps = (ListView) findViewById(R.id.lv_apps);
		lvApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Adapter adapter = parent.getAdapter();
				App app = (App) adapter.getItem(position);

				// Tapping the entry for this app closes the screen instead of starting another
				// copy of it.
				if (getPackageName().equals(app.getPackageName())) {
					finish();
					return;
				}
				if (checkInstall(app.getPackageName())) {
					// The target class is the package name plus ".WelcomeActivity", e.g. "a.b"
					// gives "a.b.WelcomeActivity", so listed apps need an activity with that name.
					ComponentName component = new ComponentName(
							app.getPackageName(), app.getPackageName()
									+ ".WelcomeActivity");
					Intent intent = new Intent();
					intent.setComponent(component);
					intent.setAction("android.intent.action.VIEW");
					startActivity(intent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id="
							+ app.getPackageName()));

					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(MoreActivity.this,
								"not find any market", Toast.LENGTH_SHORT)
								.show();
						return;
					}
				}
			}
		});
		adapter = new MyAdapter(this);
		lvApps.setAdapter(adapter);

		new Thread(new Runnable() {
			@Override
			public void run() {

				// START is sent before parsing; the handler does nothing with it.
				handler.sendEmptyMessage(LOAD_DATA_START);
				loadData();
			}
		}).start();
	}

	private void loadData() {
		Document dom = null;
		try {
			dom = javax.xml.parsers.DocumentBuilderFactory.newInstance()
					.newDocumentBuilder()
					.parse(this.getClass().getClassLoader()
							.getResourceAsStream("org/vv/data/more.xml"));
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		// Each <app> element supplies name, intro, icon and packageName attributes, in document
		// order.
		NodeList appNodes = dom.getDocumentElement().getElementsByTagName(
				"app");
		// Filled here and handed to the main thread whole, as the list view reads list there.
		ArrayList<App> apps = new ArrayList<App>();
		for (int i = 0; i < appNodes.getLength(); i++) {
			Element appElement = (Element) appNodes.item(i);
			String name = appElement.getAttribute("name");
			String intro = appElement.getAttribute("intro");
			String icon = appElement.getAttribute("icon");
			String packageName = appElement.getAttribute("packageName");
			App app = new App(name, intro, icon, packageName);
			// getIdentifier returns 0 when no drawable has that icon name.
			int resId = getResources().getIdentifier(icon, "drawable",
					getPackageName());
			app.setIconResId(resId);

			apps.add(app);
		}

		// The finished list is the message object, so only the handler thread touches list.
		handler.obtainMessage(LOAD_DATA_COMPLETE, apps).sendToTarget();

	}

	/**
	 * 检查应用是否已安装
	 * 
	 * @param packageName
	 *            包名
	 * @return true-已安装 false-未安装
	 */
	private boolean checkInstall(String packageName) {
		// getPackageInfo throws NameNotFoundException when the package is not installed, which
		// maps to false.
		try {
			getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class MyHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_DATA_START:
				break;

			case LOAD_DATA_COMPLETE:
				// The posted list is appended to list, not swapped in, before the adapter redraws.
				list.addAll((ArrayList<App>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			}
			return true;
		}

	}

	/**
	 * Reads the outer list directly, so it shows only what the handler has added; item ids are
	 * positions.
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
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			App app = list.get(position);
			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.more_item, null, false);
				holder.tvName = (TextView) view.findViewById(R.id.tv_name);
				holder.tvIntro = (TextView) view.findViewById(R.id.tv_intro);
				holder.ivLogo = (ImageView) view.findViewById(R.id.iv_logo);
				holder.tvInstall = (TextView) view.findViewById(R.id.tv_install);

				view.setTag(holder);
			} else
				holder = (ViewHolder) view.getTag();

			holder.tvName.setText(app.getName());
			holder.tvIntro.setText(app.getIntro());
			holder.ivLogo.setImageResource(app.getIconResId());

			// PackageManager is asked on each bind, so the label follows install changes whenever
			// a row is redrawn.
			if (checkInstall(app.getPackageName()))
				holder.tvInstall.setVisibility(View.VISIBLE);
			else
				holder.tvInstall.setVisibility(View.GONE);

			return view;
		}

	}

	/**
	 * Caches a row's view lookups in its tag.
	 */
	static class ViewHolder {
		TextView tvName;
		TextView tvIntro;
		ImageView ivLogo;
		TextView tvInstall;
	}
}
