/*
 * Builds a popup list menu that drops below an anchor view, with an arrow view placed so it points
 * at the anchor's horizontal center. Items go into itemList through addItem/addItems, and the
 * inner adapter reads that same list. Nothing notifies the adapter when items are added, so they
 * belong in the list before the menu is shown. By default, a row click passes the item's id to the
 * listener and then dismisses the popup. setOnItemClickListener replaces that default handler.
 */
package org.vv.voa;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 自定义弹出菜单
 */
public class PopMenu {
	/**
	 * Arrow view inside the popup layout; showAsDropDown replaces its layout params on every show.
	 */
	private View vCenter;  
	private Context context;
	/**
	 * Screen width in pixels from the caller, used to tell whether the anchor sits too close to
	 * the right edge.
	 */
	private int screenWidth ;
	private PopupWindow popupWindow;
	private ArrayList<PopMenuItem> itemList;
	private ListView listView;
	private IPopMenuListener listener;
	
	public interface IPopMenuListener{
		void itemClick(int id);
	}

	/**
	 * 创建菜单
	 * @param listener 菜单某些item被点击的事件处理
	 */
	public PopMenu(Context context, IPopMenuListener listener, int screenWidth) {
		this.context = context;
		this.listener = listener;
		this.screenWidth = screenWidth;
		itemList = new ArrayList<PopMenuItem>();
		//初始化ListView
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.popmenu, null);
		//箭头
		vCenter = contentView.findViewById(R.id.v_center);
		listView = (ListView) contentView.findViewById(R.id.listView);
		PopAdapter menuAdapter = new PopAdapter();

		listView.setAdapter(menuAdapter);
		// Row clicks need the ListView to be focusable while the popup itself is focusable.
		listView.setFocusableInTouchMode(true);
		listView.setFocusable(true);
		// listView选择项监听
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View v,
					int position, long id) {
				// The item is read back through the adapter, so the id comes from the PopMenuItem
				// at that row in itemList.
				PopMenuItem item = (PopMenuItem)adapterView.getAdapter().getItem(position);
				PopMenu.this.listener.itemClick(item.getId());
				popupWindow.dismiss();
			}
		});

		// The window width is the fixed popmenu_width dimension and the height wraps the list.
		// showAsDropDown reads the same dimension again to center the popup.
		popupWindow = new PopupWindow(contentView, context.getResources().getDimensionPixelSize(R.dimen.popmenu_width),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A ColorDrawable of 0 is fully transparent, so only the inflated layout draws.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
	}

	/**
	 * 设置ListView item被点击的事件监听
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		// This replaces the default handler set in the constructor, so the IPopMenuListener
		// callback and the automatic dismiss no longer run unless the new listener does them.
		listView.setOnItemClickListener(listener);
	}

	/**
	 * 添加菜单项
	 */
	public void addItems(ArrayList<PopMenuItem> items){
		itemList.addAll(items);
	}

	/**
	 * 添加菜单项
	 */
	public void addItem(PopMenuItem item){
		itemList.add(item);
	}

	/**
	 * 显示弹出菜单
	 * @param parent parent
	 */
	public void showAsDropDown(View parent) {
		int width = parent.getWidth();
		int popWidth = context.getResources().getDimensionPixelSize(R.dimen.popmenu_width);
		int arrowW = context.getResources().getDimensionPixelSize(R.dimen.arrow_width);
		int arrowH = context.getResources().getDimensionPixelSize(R.dimen.arrow_height);
		int[] loc = new int[2];
		parent.getLocationOnScreen(loc);
		int x = loc[0];
		int y = loc[1];
		
		int center = width/2;
		int selfCenter = x + center;
		
		// 设置箭头在PopupWindow中的位置
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(arrowW,arrowH);
		
		// If the anchor's center is nearer the left screen edge than half the popup width, the
		// arrow is pinned left. For example, x=20 and width=60 give selfCenter=50; with
		// popWidth=200, 50<100, so with arrowW=20 the left margin is 50-10=40.
		if(selfCenter < popWidth/2){//太左
			lp.gravity = Gravity.LEFT;
			//使箭头指向按钮的水平中心点
			lp.setMargins(selfCenter-arrowW/2, 0, 0, 0);
		}else{
			// Distance from the anchor's center to the right screen edge. With screenWidth=1080,
			// x=1000 and width=60, right=50, which is below 100, so the arrow is pinned right with
			// a margin of 40.
			int right = screenWidth - x - center;
			if(right < popWidth/2){//太右
				System.out.println(right);
				lp.gravity = Gravity.RIGHT;
				lp.setMargins(0, 0, right-arrowW/2, 0);
			}else{
				lp.gravity = Gravity.CENTER;
			}
		}
		vCenter.setLayoutParams(lp);
		
		// A negative offset of half the width difference centers the popup under the anchor. For
		// example, popWidth=200 and width=60 give xOff=70, so the popup starts 70px left of the
		// anchor.
		int xOff = (popWidth-width)/2;//弹出菜单总是被居中在控件的底部
		System.out.println("xOffset = "+xOff);
		popupWindow.showAsDropDown(parent, -xOff, 0);
		// Focus and outside-touch settings are changed after the window is shown, so update()
		// applies them to the window already showing.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
	}

	/**
	 * 将px值转换为dip或dp值，保证尺寸大小不变
	 */
	public int px2dip(float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest value. For example, 90px at density
		// 3.0 gives 30.5 and becomes 30.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 关闭菜单
	 */
	public void dismiss() {
		popupWindow.dismiss();
	}

	/**
	 * 弹出菜单适配器
	 */
	private final class PopAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 将pomenu_item.xml文件转换成View对象
			ViewHolder holder;
			View view = convertView;
			// Rows are inflated only when no recycled view is passed. A recycled row reuses the
			// ViewHolder stored in its tag, and its image and text are always rebound.
			if (null == convertView) {
				view = LayoutInflater.from(context).inflate(R.layout.pomenu_item,
						null);
				holder = new ViewHolder();
				view.setTag(holder);
				holder.ivLogo = (ImageView) view.findViewById(R.id.iv_logo);
				holder.tvName = (TextView) view.findViewById(R.id.tv_name);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.ivLogo.setImageResource(itemList.get(position).getImageId());
			holder.tvName.setText(itemList.get(position).getName());
			return view;
		}

		private final class ViewHolder {
			TextView tvName;
			ImageView ivLogo;
		}
	}

}
