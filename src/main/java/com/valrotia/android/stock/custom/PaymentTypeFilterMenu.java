/*
 * Lets the user pick one payment type from a scrolling table in a bottom popup and reports the
 * pick when Done is pressed. show stores the incoming selection, inflates the window, builds a row
 * per type, wires Done, displays the popup and posts scrollToSelection so scrolling and
 * highlighting run after layout. Row taps move the highlight and update selectedIndex and
 * selectedType, which the click handlers and scrollToSelection share. setTypes is refused while
 * showing is set.
 */
package com.valrotia.android.stock.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ph.com.utrade.stock.R;

public class PaymentTypeFilterMenu {

	 public interface SelectionListener {
	        public void onPaymentTypeSelected(String paymentType);
	    }
	 
	 	private PopupWindow popupWindow;
	    private SelectionListener listener;
	    /**
	     * Raw list; each element is cast to String when read, so a non-String entry throws
	     * ClassCastException.
	     */
	    private List types;
	    private Context context;
	    private LayoutInflater inflater;
        /**
         * Index of the highlighted row in the table; row ids equal list indexes, so it also
         * indexes types.
         */
        private int selectedIndex;
        private String selectedType;
        private View anchorView;
        private boolean showing;
        
        public PaymentTypeFilterMenu(Context context, SelectionListener listener, LayoutInflater inflater){
	    	super();
	        this.listener = listener;
	        this.types = new ArrayList();
	        this.context = context;
	        this.inflater = inflater;

	    }
        
        /**
         * If show was given a null type, the first type becomes the selection.
         */
        private void buildRows(){        	
        	final TableLayout table = (TableLayout) anchorView.findViewById(R.id.payTypeFilterTable);
    		
            for (int i = 0; i < types.size(); i++){            	 	 
        		if (selectedType == null && i == 0){
        			selectedType = (String)types.get(0);
        		}
            
        		final String type = (String)types.get(i);	 	
        		
        		TableRow row = new TableRow(context);
        		// The row id is its list index, which the click handler reads back to find the
        		// selected type.
        		row.setId(i);
        		row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        		row.setWeightSum(1f);

        		TextView payTypeLabel = (TextView) inflater.inflate(R.layout.payment_type_list_item, null);       		
        		payTypeLabel.setText(type);
        		row.addView(payTypeLabel);
            
        		final TextView label = payTypeLabel;
        		final TableRow row2 = row;
            
        		row.setOnClickListener(new OnClickListener() {
        			
        			public void onClick(View v) {
        				// The highlight is cleared from the row at selectedIndex before this one
        				// is marked; when both are the same row, it simply ends up highlighted
        				// again.
        				TableRow previousRow = (TableRow) table.getChildAt(selectedIndex);
        				TextView previousLabel = (TextView) previousRow.findViewById(R.id.payTypeFilterLabel);
        				previousLabel.setBackgroundDrawable(null);
        				previousRow.setBackgroundDrawable(null);
        				previousLabel.setTextColor(Color.BLACK);
        		
        				selectedIndex = row2.getId();
        				selectedType = (String)types.get(selectedIndex);
        				
        				label.setBackgroundColor(Color.DKGRAY);
        				row2.setBackgroundColor(Color.DKGRAY);	
        				label.setTextColor(Color.WHITE);
        		
        			}
        	
        		});

        		table.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }
        
	    public synchronized void dismiss() {
	    	
	    	try {
		    	showing = false;
	        	if (popupWindow != null && popupWindow.isShowing()) {
	            	popupWindow.dismiss();
	            	popupWindow = null;
	        	}
	    	} catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	
	    }
	    
	    public boolean isShowing(){
	    	return showing;
	    }
	    
	    /**
	     * Finds the 1-based position of selectedType, scrolls so that row sits near the top,
	     * highlights it and records its 0-based index. Rows are taken as 35 pixels high with a
	     * 45-pixel offset: position 5 gives 5*35 - 35 - 45 = 95, while positions 1 and 2 give -45
	     * and -10 and leave the scroll unchanged.
	     */
	    public void scrollToSelection(){
	    	
	    	ScrollView scroll = (ScrollView) anchorView.findViewById(R.id.payTypeFilterScroll);
 	
        	int index = 1;
        	String selectedPaymentType = selectedType;
        
        	for (int i = 0; i < types.size(); i++) {
        		String type = (String) types.get(i);
        		if (type.equals(selectedPaymentType)) {
        			break;
        		}
        		index++;
        	}
        
        	int lineHeight = 35;
        	int scrollTo = ((index * lineHeight) - lineHeight - 45);
        	if (scrollTo > 0) {
        		scroll.scrollTo(0, scrollTo);
        	}

        	// Highlight selected list.
        	TableLayout table = (TableLayout) anchorView.findViewById(R.id.payTypeFilterTable);
        	TableRow tableRow = (TableRow) table.getChildAt(index - 1);
        	TextView label = (TextView) tableRow.getChildAt(0);
        	label.setBackgroundColor(Color.DKGRAY);
        	tableRow.setBackgroundColor(Color.DKGRAY);	
        	label.setTextColor(Color.WHITE);
        
        	selectedIndex = index - 1;
	    	
	    }
	    
	    /**
	     * The list is kept by reference, so later changes the caller makes to it show up in the
	     * next show.
	     */
	    public synchronized void setTypes(List types) throws Exception {
	        
	    	if (showing){
	        	throw new Exception("Menu list may not be modified while menu is displayed.");
	        }
	    	this.types = types;
	    }

	    /**
	     * The selected type is stored and showing set before the early returns, so both change
	     * even when no new popup opens.
	     */
	    public synchronized void show(View view, String selectedType) {
	        
	    	this.selectedType = selectedType;
	    	showing = true; 
	    	
	    	if (types.size() < 1) return;
	    	
	    	if (popupWindow != null) return;
	        
	    	Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	        int screenWidth = display.getWidth();
	        int screenHeight = display.getHeight();
	        
	        anchorView = inflater.inflate(R.layout.payment_type_filter_table_window, null);

	        buildRows();
	        
	        Button done = (Button) anchorView.findViewById(R.id.payTypeFilterDoneButton);
	        done.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					// The session timer is reset only when one exists and the session is not
					// marked idle.
					if(MainActivity.sessionTimer !=null && !MainActivity.sessionIdle)
						MainActivity.sessionTimer.reset();
	        		
					// dismiss runs before the listener, so showing is already false and the
					// listener may call setTypes without an exception.
					dismiss();
					listener.onPaymentTypeSelected(PaymentTypeFilterMenu.this.selectedType);
				}

			});

	        popupWindow = new PopupWindow(anchorView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false);
	        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog); 
	        popupWindow.setWidth(screenWidth);
	      	popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
	        
	        // Deferred with post so it runs on a later pass of the message queue, after the
	        // popup's view has been attached and laid out.
	        anchorView.post(new Runnable() {
        		public void run() {
        			scrollToSelection();
        		}
	        });

	    }
}
