package com.valrotia.android.stock.model;

/**
 * A watchlist of the user: its id on the server and its name.
 */
public class Watchlist {
    private String id;
    private String name;

    public Watchlist() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
