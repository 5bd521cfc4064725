/*
 * Holds the header of one news article: its id, its source and category codes, its headline, the
 * stock it concerns (code and name) and its date. All fields are plain storage set through
 * setters.
 */
package com.valrotia.android.stock.model;

import java.util.Date;

/**
 * A news article's header: id, source, category, headline, the stock it is about and its date.
 */
public class NewsItem {
    private String newsId;
    private String newsSource;
    private String categoryCode;
    private String headline;
    private String symbolCode;
    private String symbolName;
    /**
     * The Date object is stored and returned as the same reference, with no copy, so changing it
     * through the getter changes this item.
     */
    private Date date;

    public NewsItem() {
    }

    public String getNewsId() {
        return newsId;
    }

    public void setNewsId(String newsId) {
        this.newsId = newsId;
    }

    public String getNewsSource() {
        return newsSource;
    }

    public void setNewsSource(String newsSource) {
        this.newsSource = newsSource;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public void setCategoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getSymbolCode() {
        return symbolCode;
    }

    public void setSymbolCode(String symbolCode) {
        this.symbolCode = symbolCode;
    }

    public String getSymbolName() {
        return symbolName;
    }

    public void setSymbolName(String symbolName) {
        this.symbolName = symbolName;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
