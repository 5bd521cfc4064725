/*
 * Builds a sector tree from mutable nodes, where each node points up to its parent and down to its
 * sub-sectors. Neither setter updates the other link, so code that builds the tree must set both.
 */
package com.valrotia.android.stock.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A sector of an exchange, with its sub-sectors and the number of stocks listed in it.
 */
public class Sector {
    private String code;
    private String name;
    /**
     * Stays null for a top-level sector; adding a node to another node's subSectors does not set
     * this field.
     */
    private Sector parent;
    /**
     * Starts empty so the tree can be walked without null checks. The getter returns this same
     * list, so adding to it changes the tree in place.
     */
    private List<Sector> subSectors = new ArrayList<>();
    /**
     * Stored as given; it is not summed from the sub-sectors.
     */
    private int stockCount;
    private String detail;

    public Sector() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Sector getParent() {
        return parent;
    }

    public void setParent(Sector parent) {
        this.parent = parent;
    }

    public List<Sector> getSubSectors() {
        return subSectors;
    }

    public void setSubSectors(List<Sector> subSectors) {
        this.subSectors = subSectors;
    }

    public int getStockCount() {
        return stockCount;
    }

    public void setStockCount(int stockCount) {
        this.stockCount = stockCount;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
