/*
 * Shows sectors in a bottom popup with two tables, one for parent sectors and one for the
 * sub-sectors of the chosen parent, and reports the chosen Sector when Done is pressed. show
 * stores the incoming selection and builds the parent rows. When that selection is a sub-sector,
 * show also builds the child rows, then posts restoreSelection to scroll and highlight after
 * layout. Tapping a parent selects it and rebuilds the child table; tapping a child selects that
 * child. parentIndex, childIndex, childPending and selectedSector are shared by these handlers and
 * restoreSelection.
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

import com.valrotia.android.stock.model.Sector;

import java.util.ArrayList;
import java.util.List;

import ph.com.utrade.stock.R;

public class SectorMenu {

	 public interface SectorSelectionListener {
		 
		 public void onSectorSelected(Sector sector);
	  
	 }
	 
	 	private PopupWindow popupWindow;
	 	private View popupView;
	 	/**
	 	 * Set when a parent tap rebuilds the child table, meaning childIndex refers to a row that
	 	 * no longer exists; the next child tap then skips clearing the old highlight.
	 	 */
	 	private boolean childPending;
	 	/**
	 	 * 0-based indexes of the highlighted parent and child rows; row ids match these indexes.
	 	 */
	 	private int parentIndex;
	    private int childIndex;
        /**
         * Either a parent or a sub-sector; a sector whose getParent is null is treated as a
         * parent.
         */
        private Sector selectedSector;
	 	
	 	private SectorSelectionListener listener;
	    private List sectors;
	    private Context context;
	    private LayoutInflater inflater;
        
        /** True if the popup is currently being shown. */
        private boolean showing;
        
        public SectorMenu(Context context, SectorSelectionListener listener, LayoutInflater inflater){
	    	super();
	        this.listener = listener;
	        this.sectors = new ArrayList();
	        this.context = context;
	        this.inflater = inflater;

	    }
        
        /**
         * Appends one row per child sector to the child table, using the list position as row id
         * so the click handler can look the sector up in the same list it captured.
         */
        private void buildChildRows(final List<Sector> childSectors){        	

        	final TableLayout table = (TableLayout) popupView.findViewById(R.id.childTable);

        	int index = 0;
            for (final Sector sector : childSectors){
            	
            	TableRow row = new TableRow(context);
            	row.setId(index);
        		row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        		row.setWeightSum(1f);
        
        		TextView childLabel = (TextView) inflater.inflate(R.layout.sector_list_item, null);       		
        		childLabel.setText(sector.getName());
        		row.addView(childLabel);
            
        		final TextView label = childLabel;
        		final TableRow row2 = row;
            
        		row.setOnClickListener(new OnClickListener() {
        			
        			public void onClick(View childView) {
        				// While childPending is set, childIndex may point past the rebuilt table,
        				// so the old highlight is left alone.
        				if (!childPending){
	        				TableRow row = (TableRow) table.getChildAt(childIndex);
	        				TextView label = (TextView) row.findViewById(R.id.sectorLabel);
	        				row.setBackgroundDrawable(null);
	        				label.setBackgroundDrawable(null);
	        				label.setTextColor(Color.BLACK);
        				}
        				childPending = false;
        				
        				// The sector comes from the captured childSectors list, so each handler
        				// picks from the list that built its row.
        				selectedSector = childSectors.get(row2.getId());
        				childIndex = row2.getId();
        				
        				row2.setBackgroundColor(Color.DKGRAY);
        				label.setBackgroundColor(Color.DKGRAY);	
        				label.setTextColor(Color.WHITE);
        			}
        			
        		});

        		table.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        		index++;
            }
        }
        
        /**
         * Appends one row per top-level sector; show calls it only on a freshly inflated popup
         * view, so rows are not repeated.
         */
        private void buildParentRows(){        	
        	final TableLayout table = (TableLayout) popupView.findViewById(R.id.parentTable);
    		
            int index = 0;
            for (final Sector sector : (List<Sector>)sectors){          
        		TableRow row = new TableRow(context);
        		row.setId(index);
        		row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        		row.setWeightSum(1f);
        
        		TextView parentLabel = (TextView) inflater.inflate(R.layout.sector_list_item, null);       		
        		parentLabel.setText(sector.getName());
        		row.addView(parentLabel);
        		
        		final TextView label = parentLabel;
        		final TableRow row2 = row;
            
        		row.setOnClickListener(new OnClickListener() {
        			
        			public void onClick(View childView) {
        				TableRow previousRow = (TableRow) table.getChildAt(parentIndex);
        				TextView previousLabel = (TextView) previousRow.findViewById(R.id.sectorLabel);
        				previousLabel.setBackgroundDrawable(null);
        				previousRow.setBackgroundDrawable(null);
        				previousLabel.setTextColor(Color.BLACK);
        		
        				// A parent tap makes the parent itself the selection, so pressing Done
        				// without picking a child reports the parent.
        				selectedSector = (Sector)sectors.get(row2.getId());
        				parentIndex = row2.getId();
        				
        				label.setBackgroundColor(Color.DKGRAY);
        				row2.setBackgroundColor(Color.DKGRAY);	
        				label.setTextColor(Color.WHITE);
        				
        				TableLayout childTable = (TableLayout) popupView.findViewById(R.id.childTable);
	            		// Old children are removed and childPending is set even when the new
	            		// parent has no sub-sectors, which leaves the child table empty.
	            		childTable.removeAllViews();
	            		childPending = true;
	            		if (!selectedSector.getSubSectors().isEmpty()){
	            			buildChildRows(selectedSector.getSubSectors());
	            		}
        		
        			}
        	
        		});

        		table.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        		index++;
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
	     * Expects selectedSector to be non-null, since getParent is called on it directly. Parent
	     * and child offsets follow the same 35-pixel row rule: parent position 4 gives 4*35 - 35 -
	     * 45 = 60.
	     */
	    public void restoreSelection(){

	    	ScrollView parentScroll = (ScrollView) popupView.findViewById(R.id.parentScroll);
	    	ScrollView childScroll = (ScrollView) popupView.findViewById(R.id.childScroll);
	    	
	    	Sector selectedParent = null;
        	Sector selectedChild = null;
        		
	    	if (selectedSector.getParent() == null){
        		selectedParent = selectedSector;
        	} else {
        		selectedParent = selectedSector.getParent();
        		selectedChild = selectedSector;
        	}
        		
        	// try to restore parent selection
        	int index = 1;
        
        	// Matches by code rather than by object identity, so a different Sector instance with
        	// the same code still finds its row.
        	for (Sector _sector : (List<Sector>)sectors) {
        		if (_sector.getCode().equals(selectedParent.getCode())) {
        			break;
        		}
        		index++;
        	}
        
        	int lineHeight = 35;
        	int scrollTo = ((index * lineHeight) - lineHeight - 45);
        	if (scrollTo > 0) {
        		parentScroll.scrollTo(0, scrollTo);
        	}

        	// Highlight selected list.
        	TableLayout table = (TableLayout) popupView.findViewById(R.id.parentTable);
        	TableRow tableRow = (TableRow) table.getChildAt(index - 1);
        	TextView label = (TextView) tableRow.getChildAt(0);
        	label.setBackgroundColor(Color.DKGRAY);
        	tableRow.setBackgroundColor(Color.DKGRAY);	
        	label.setTextColor(Color.WHITE);
        
        	// parentIndex must match the highlighted row so that a later parent tap clears this
        	// highlight.
        	parentIndex = index - 1;
        
        	// The child table was already built in show from the selection's parent, so these rows
        	// exist.
        	if (selectedChild != null) {
        		
        		index = 1;
            
	        	for (Sector _sector : selectedParent.getSubSectors()) {
	        		if (_sector.getCode().equals(selectedChild.getCode())) {
	        			break;
	        		}
	        		index++;
	        	}

	        	// Every child takes the same offset. Row 8 gives 8*35 - 35 - 45 = 200, and row 7
	        	// gives 7*35 - 80 = 165.
	        	scrollTo = (index * lineHeight);
	        	scrollTo = (scrollTo - lineHeight - 45);
	        	if (scrollTo > 0) {
	        		childScroll.scrollTo(0, scrollTo);
	        	}
            
	        	// Highlight selected list.
	        	TableLayout childTable = (TableLayout) popupView.findViewById(R.id.childTable);
	        	tableRow = (TableRow) childTable.getChildAt(index - 1);
	        	label = (TextView) tableRow.getChildAt(0);
	        	label.setBackgroundColor(Color.DKGRAY);
	        	tableRow.setBackgroundColor(Color.DKGRAY);	
	        	label.setTextColor(Color.WHITE);
	        
	        	// Clearing childPending lets the next child tap un-highlight this restored row.
	        	childIndex = index - 1; 
	        	childPending = false;
        	}
	    }
	    
	    /**
	     * The list is kept by reference; each element is cast to Sector when rows are built.
	     */
	    public synchronized void setSectors(List sectors) throws Exception {
	        
	    	if (showing){
	        	throw new Exception("Menu list may not be modified while menu is displayed.");
	        }
	    	this.sectors = sectors;
	    }

	    /**
	     * selectedSector is stored and showing set before the early returns, so both change even
	     * when no popup opens.
	     */
	    public synchronized void show(View view, Sector selectedSector) {
	        
	    	this.selectedSector = selectedSector;
	    	showing = true; 
	    	
	    	if (sectors.size() < 1) return;
	    	
	    	if (popupWindow != null) return;
	        
	    	Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	        int screenWidth = display.getWidth();
	        int screenHeight = display.getHeight();
	        
	        popupView = inflater.inflate(R.layout.sector_table_window, null);

	        buildParentRows();
	        // Child rows are built here, before display, so restoreSelection can find and
	        // highlight the selected child.
	        if (selectedSector.getParent() != null){
            	buildChildRows(selectedSector.getParent().getSubSectors());
            }       
	       	
	        Button done = (Button) popupView.findViewById(R.id.doneButton);
	        done.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					if(MainActivity.sessionTimer !=null && !MainActivity.sessionIdle)
						MainActivity.sessionTimer.reset();
	        		
					// dismiss runs first, so showing is false when the listener runs and it may
					// call setSectors.
					dismiss();
					listener.onSectorSelected(SectorMenu.this.selectedSector);
				}

			});

	        popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false);
	        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog); 
	        popupWindow.setWidth(screenWidth);
	        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
	        
	        popupView.post(new Runnable() {
        		public void run() {
        			restoreSelection();
        		}
	        });

	    }

		/**
		 * Has no effect; the popup is created with focusable set to false in show.
		 */
		public void setFocusable(boolean focusable) {
			
		}
}
