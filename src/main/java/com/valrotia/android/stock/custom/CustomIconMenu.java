/*
 * Shows a row of icon buttons in a popup pinned to the bottom of the screen and reports taps
 * through ItemClickListener. Callers supply items with setItems, then call show with any view in
 * the target window. show inflates the popup and builds one icon per item with pressed and normal
 * images. dismiss tears the popup down and clears it, so the next show rebuilds it from the
 * current list. The showing flag guards setItems: the list may not be swapped while it is set.
 */
package com.valrotia.android.stock.custom;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

import ph.com.utrade.stock.R;

public class CustomIconMenu {

    /**
     * onItemClick2 receives the same MenuItem object that was in the list passed to setItems.
     */
    public interface ItemClickListener {
        public void onItemClick2(MenuItem item);
    }

    private PopupWindow popupWindow;
    private ItemClickListener listener;
    private ImageView iconView;
    private ArrayList<MenuItem> items;
    private Context context;
    private LayoutInflater inflater;
    /**
     * False by default, so a tap leaves the popup open unless the caller opts in.
     */
    private boolean dismissOnClick;
    
    
    /** True if the popup is currently being shown. */
    private boolean showing;

    public CustomIconMenu(Context context, ItemClickListener listener, LayoutInflater inflater) {
		super();
        this.listener = listener;
        this.items = new ArrayList<MenuItem>();
        this.context = context;
        this.inflater = inflater;
    }

    /**
     * showing is cleared before the popup check, so the flag resets even when no popup exists;
     * exceptions from the window are printed and swallowed.
     */
    public synchronized void dismiss() {
    	
    	try {
	    	showing = false;
	    	if(popupWindow != null && popupWindow.isShowing()) {
	        	popupWindow.dismiss();
	        	popupWindow = null;
	    	}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	
    }
    
    public boolean isShowing(){
    	return showing;
    }

	public void setDismissOnClick(boolean dismissOnClick) {
		this.dismissOnClick = dismissOnClick;
	}

    /**
     * The list is kept by reference, so later changes the caller makes to it are seen by the next
     * show.
     */
    public synchronized void setItems(ArrayList<MenuItem> items) throws Exception {
        
    	if (showing){
        	throw new Exception("Menu list may not be modified while menu is displayed.");
        }
    	this.items = items;
    }

    /**
     * showing is set before the early returns, so calling show with an empty list, or while a
     * popup exists, still marks the menu as shown and makes setItems throw until dismiss runs.
     */
    public synchronized void show(View view) {
        
    	showing = true; 
    	
    	if (items.size() < 1) return;
    	
        if (popupWindow != null) {
            return;
        }
        
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        
        View anchor = inflater.inflate(R.layout.scroll_custom_menu, null);

        popupWindow = new PopupWindow(anchor, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog); 
        popupWindow.setWidth(screenWidth);
        // The popup spans the full display width and sits at the bottom of the window holding
        // view; it is shown before its rows are added.
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);

        final LinearLayout layout = (LinearLayout) anchor.findViewById(R.id.customMenuLayout);
        layout.removeAllViews();

        for (int i = 0; i < items.size(); i++) {
            final MenuItem item = items.get(i);           
            View menuItem = inflater.inflate(R.layout.custom_menu_item, null);
            // iconView is overwritten on each pass, so after the loop it refers to the last item's
            // icon.
            iconView = (ImageView) menuItem.findViewById(R.id.menuItemIcon);

            // The pressed state is added before the empty-state default because StateListDrawable
            // uses the first matching entry, and the empty set matches every state.
            StateListDrawable stateDrawable = new StateListDrawable();
            stateDrawable.addState(new int[]{android.R.attr.state_pressed}, ResourcesCompat.getDrawable(context.getResources(), ((MenuItem) item).getPressedIconResId(), null));
            stateDrawable.addState(new int[]{}, ResourcesCompat.getDrawable(context.getResources(), ((MenuItem) item).getIconResId(), null));
            iconView.setImageDrawable(stateDrawable);

            iconView.setOnClickListener(new OnClickListener() {
                
            	public void onClick(View view) {
                    listener.onItemClick2(item);
                    if (dismissOnClick) {
                        dismiss();
                    }
                }
            });

            layout.addView(menuItem);
        }
    }

}
