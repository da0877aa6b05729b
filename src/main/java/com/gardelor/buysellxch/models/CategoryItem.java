/*
 * Holds one category as read from the server or the DB: its ids, title, end-node flag, last update
 * time and child list, all filled through setters. compareTo lets categories sit in sorted
 * collections, and the title comparison ignores case.
 */
package com.gardelor.buysellxch.models;

import com.gardelor.buysellxch.helpers.Helper;

import java.util.ArrayList;
import java.util.Date;

/**
 * A node of the category tree. Categories order by title, then by id.
 */
public class CategoryItem implements Comparable<CategoryItem> {

    private long id;
    private long parentid;
    private String title;
    private boolean endNode;
    private Date lastupdated;
    /**
     * Stays null until setCategoryItems is called, so callers walking the tree must allow for a
     * missing child list.
     */
    private ArrayList<CategoryItem> categoryItems;

    @Override
    public int compareTo(CategoryItem another) {
        // String.valueOf turns a null title into the text "null", so a missing title sorts among
        // the n's instead of throwing. Example: "cars" with id 7 against "Cars" with id 3 gives 0
        // on the title, so the ids decide and id 3 comes first. Two distinct ids never compare
        // equal, so a TreeSet keeps both categories.
        int compare = String.valueOf(title).compareToIgnoreCase(String.valueOf(another.title));
        return compare != 0 ? compare : Long.valueOf(id).compareTo(another.id);
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getParentid() { return parentid; }
    public void setParentid(long parentid) { this.parentid = parentid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public boolean isEndNode() { return endNode; }
    public void setEndNode(boolean endNode) { this.endNode = endNode; }
    public Date getLastupdated() { return lastupdated; }

    /**
     * Takes the "yyyy-MM-dd HH:mm:ss" text the server and the DB use.
     */
    public void setLastupdated(String lastupdated) {
        this.lastupdated = Helper.getDateFromString(lastupdated);
    }

    public ArrayList<CategoryItem> getCategoryItems() { return categoryItems; }
    public void setCategoryItems(ArrayList<CategoryItem> categoryItems) { this.categoryItems = categoryItems; }
}
