package com.valrotia.android.stock.model;

import android.app.Activity;

import com.valrotia.android.stock.AppConfig;

import java.util.ArrayList;
import java.util.Map;

/**
 * A news or research category of the news server: the source it belongs to, its category code and its name. The
 * categories come from the settings' NewsCategories list (dicts with Source, Category, Name and the optional
 * Searchable, default true).
 */
public class NewsCategory {
    private String source;
    private String category;
    private String name;

    public NewsCategory() {
    }

    /** The categories of one source; with forSearch, only those the search dialog may search. */
    public static ArrayList<NewsCategory> load(String sourceCode, Activity activity, boolean forSearch) {
        ArrayList<NewsCategory> categories = new ArrayList<NewsCategory>();
        for (Map<String, Object> entry : AppConfig.settings.getNewsCategories()) {
            if (String.valueOf(entry.get("Source")).equals(sourceCode) && (!forSearch || isSearchable(entry))) {
                categories.add(from(entry));
            }
        }
        return categories;
    }

    /** One entry per source, in the order the sources first appear; with forSearch, only searchable ones. */
    public static ArrayList<NewsCategory> loadSources(Activity activity, boolean forSearch) {
        ArrayList<NewsCategory> sources = new ArrayList<NewsCategory>();
        ArrayList<String> seen = new ArrayList<String>();
        for (Map<String, Object> entry : AppConfig.settings.getNewsCategories()) {
            String source = String.valueOf(entry.get("Source"));
            if (!seen.contains(source) && (!forSearch || isSearchable(entry))) {
                seen.add(source);
                NewsCategory category = new NewsCategory();
                category.setSource(source);
                category.setCategory("");
                category.setName(entry.containsKey("SourceName") ? String.valueOf(entry.get("SourceName")) : source);
                sources.add(category);
            }
        }
        return sources;
    }

    private static boolean isSearchable(Map<String, Object> entry) {
        Object searchable = entry.get("Searchable");
        return searchable == null || Boolean.parseBoolean(searchable.toString());
    }

    private static NewsCategory from(Map<String, Object> entry) {
        NewsCategory category = new NewsCategory();
        category.setSource(String.valueOf(entry.get("Source")));
        category.setCategory(String.valueOf(entry.get("Category")));
        category.setName(String.valueOf(entry.get("Name")));
        return category;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
