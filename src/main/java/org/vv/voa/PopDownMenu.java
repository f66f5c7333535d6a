/*
 * Builds a drop-down popup menu that has an optional title header, a list of icon-and-name items,
 * and an arrow view placed under the anchor. Items are added through addItem or addItems and are
 * read live by PopAdapter. showAsDropDown positions the arrow, then shows the window below the
 * anchor. By default, tapping an item passes its id to IPopMenuListener and dismisses the popup.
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

public class PopDownMenu {
	private PopupWindow popupWindow;
	private Context context;
	private IPopMenuListener listener;
	private int screenWidth;
	private ArrayList<PopMenuItem> itemList;
	private ListView listView;
	private View vCenter;
	public PopDownMenu(Context context,IPopMenuListener listener,int screenWidth,String title) {
		this.context = context;
		this.listener = listener;
		this.screenWidth = screenWidth;
		itemList = new ArrayList<PopMenuItem>();
		 View popmenu = LayoutInflater.from(context).inflate(R.layout.popmenu_down, null);
		 vCenter = popmenu.findViewById(R.id.v_center);
		 
		 View popmenu_head = LayoutInflater.from(context).inflate(R.layout.pop_menu_head, null);
		 TextView tvTitle = (TextView)popmenu_head.findViewById(R.id.tv_title);
		 
		 // A null title hides the header text, but the header view is still added to the list.
		 if(title==null) {
			 tvTitle.setVisibility(View.GONE);
		 }else {
			 tvTitle.setText(title);
		 }
		 listView = (ListView) popmenu.findViewById(R.id.listView);
		 // The header is not selectable, so list positions start at 1 for the first item.
		 listView.addHeaderView(popmenu_head, null, false);
	    listView.setAdapter(new PopAdapter());
	    listView.setFocusableInTouchMode(true);  
        listView.setFocusable(true);  
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override  
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {  
                // parent.getAdapter() returns the ListView's header-aware wrapper, so position 1
                // maps to itemList index 0.
                PopMenuItem menuItem = (PopMenuItem)parent.getAdapter().getItem(
                        position);  
                PopDownMenu.this.listener.itemClick(menuItem.getId());
                popupWindow.dismiss();  
            }  
        });  
        
        // Width comes from the popmenu_width dimension and height wraps the content. The
        // transparent background is set with the window.
        popupWindow = new PopupWindow(popmenu,context.getResources().getDimensionPixelSize(R.dimen.popmenu_width),ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		
	}
	/**
	 * Replaces the listener set in the constructor, so the default itemClick call and dismiss no
	 * longer happen.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}
	public void addItems(ArrayList<PopMenuItem> list) {
		this.itemList.addAll(list);
	}
	public void addItem(PopMenuItem menuItem) {
		itemList.add(menuItem);
	}
	public void showAsDropDown(View anchor) {
		int vwidth = anchor.getWidth();
		int popmenu_width = context.getResources().getDimensionPixelSize(R.dimen.popmenu_width);
		int arrow_width = context.getResources().getDimensionPixelSize(R.dimen.arrow_width);
		int arrow_height = context.getResources().getDimensionPixelSize(R.dimen.arrow_height);
		
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		
		// place the arrow under the anchor's center
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(arrow_width, arrow_height);
		// Example: screenWidth 1080, popmenu_width 400, anchor x 1000 and width 60 put the anchor
		// centre at 1030. 1030 < 200 fails, but 1080 - 1030 = 50 < 200 holds, so the arrow goes to
		// the end with a right margin of 50 minus half the arrow width.
		if(x + vwidth/2 < popmenu_width/2) {
			layoutParams.gravity = Gravity.START;
		} else if(screenWidth - x - vwidth/2 < popmenu_width/2) {
			System.out.println(screenWidth - x - vwidth/2);
			layoutParams.gravity = Gravity.END;
			layoutParams.setMargins(0, 0, screenWidth - x - vwidth/2 - arrow_width/2, 0);
		} else {
			layoutParams.gravity = Gravity.CENTER;
		}
		vCenter.setLayoutParams(layoutParams);
		
		int xoff = (popmenu_width-vwidth)/2;
		System.out.println("xOffset = " + xoff);
		// END|TOP with x offset 0 places the popup against the right edge of the screen, with its
		// top at the anchor's bottom.
		popupWindow.showAtLocation(anchor, Gravity.END|Gravity.TOP, 0, location[1]+anchor.getHeight());
		
		// Focus and outside touch are set after showing, and update() applies them to the visible
		// window.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
		
		

	}
	public interface IPopMenuListener {
		void itemClick(int id);
	}
	/**
	 * Example: 300 px at density 2.0 gives 150 + 0.5 = 150.5, truncated to 150.
	 */
	public int px2dip(float pxValue) {  
		float scale = context.getResources().getDisplayMetrics().density;  
		return (int) (pxValue / scale + 0.5f);  
    }  
	  
	
	public void dismiss() {
		popupWindow.dismiss();

	}
	  
	private final class PopAdapter extends BaseAdapter { 
        
        public int getCount() {  
            return itemList.size();  
        }  
  
        public Object getItem(int position) {  
            return itemList.get(position);  
        }  
  
        public long getItemId(int position) {  
            return position;  
        }  
  
        public View getView(int position, View view, ViewGroup parent) {  
        	ViewHolder viewHolder = null;
            if(view==null){
                view = LayoutInflater.from(context).inflate(R.layout.pomenu_item, null);
                viewHolder = new ViewHolder();
                view.setTag(viewHolder);
                viewHolder.ivLogo = (ImageView) view.findViewById(R.id.iv_logo);
                viewHolder.tvName = (TextView) view.findViewById(R.id.tv_name);
            }else{
                viewHolder = (ViewHolder) view.getTag();
            }
          viewHolder.ivLogo.setImageResource(itemList.get(position).getImageId());
          viewHolder.tvName.setText(itemList.get(position).getName());
          return view;  
        }  
        private final class ViewHolder{
            ImageView ivLogo;
            TextView tvName;
        }

	}
	
}
