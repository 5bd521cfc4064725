/*
 * Holds one pie-chart slice: its id, its label, a sweep angle in degrees converted from a
 * percentage, and a screen position, plus a copy constructor that keeps the base slice's position
 * as its own start point.
 */
package com.valrotia.android.stock.custom;

/**
 * Represents a slice of pie.
 */ 
public class PieSlice {
    private int id;
    private float sweepAngle;
    private String label;
            
    private float startX;
    private float startY;
    private float x;
    private float y;
    
    int priority = 5;
    
    public int getId() {
		return id;
	}
    
    public float getY() {
		return y;
	}

	public float getX() {
		return x;
	}

	public float getSweepAngle() {
		return sweepAngle;
	}

	public String getLabel() {
		return label;
	}
	
	/**
	 * An id of 0 counts as having no id.
	 */
	boolean hasId() {
        return id != 0;
    }
	
	/**
	 * Converts back to a whole percentage by truncation: a sweep of 90 gives 25%, and 120 gives
	 * 33% because 33.33 is cut down.
	 */
	String formatPercent() {
        int percentAngle = (int) ((sweepAngle / 360) * 100);
        return "" + ((percentAngle)) + "%";
    }

	public void setPosition(float x2, float y2) {
		x = x2;
		y = y2;
		
	}
		
	public PieSlice(float startAngleInDegrees, int id) {
        
		this(startAngleInDegrees, null, id);
    }
	
    PieSlice(float startAngleInDegrees, String label, int id) {
        // Converts a percentage (0-100) into a sweep angle in degrees.
        sweepAngle = startAngleInDegrees * 360 / 100;
        this.label = label;
        this.id = id;
    }
	
	/**
	 * The base's current position becomes this slice's start point, and the given coordinates
	 * become its new position.
	 */
	PieSlice(float startX, float startY, PieSlice base) {
    	this.x = startX;
    	this.y = startY;
    	this.startX = base.getX();
    	this.startY = base.getY();
    	sweepAngle = base.getSweepAngle();
    	label = base.getLabel();
    	id = base.getId();
    }
	
}
