package com.valrotia.android.stock.custom;

/**
 * One entry of the CustomIconMenu: the id handled by MainActivity.onItemClick2, a title, and the
 * icon drawn normally and when pressed.
 */
public class MenuItem {

    private int id;
    private String title;
    private int iconResId;
    private int pressedIconResId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIcon(int iconResId) {
        this.iconResId = iconResId;
    }

    public int getPressedIconResId() {
        return pressedIconResId;
    }

    public void setSelectedIcon(int pressedIconResId) {
        this.pressedIconResId = pressedIconResId;
    }
}
