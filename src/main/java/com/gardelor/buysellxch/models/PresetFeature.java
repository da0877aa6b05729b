/*
 * Holds one suggested feature key, with the category it belongs to and a sort number. DataUpdater
 * loads these into a TreeSet for tag 7, so the set iterates them by that number.
 */
package com.gardelor.buysellxch.models;

/**
 * A feature key the server proposes for ads of one category, ordered by its order number.
 */
public class PresetFeature implements Comparable<PresetFeature> {

    private int order;
    private long categoryid;
    private String featurekey;

    @Override
    public int compareTo(PresetFeature another) {
        // Only order is compared. A TreeSet therefore treats two features with the same order as
        // equal and keeps just the first one, even when their keys differ. Example: orders 2 and 5
        // give -1.
        return Integer.valueOf(order).compareTo(another.order);
    }

    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
    public long getCategoryid() { return categoryid; }
    public void setCategoryid(long categoryid) { this.categoryid = categoryid; }
    public String getFeaturekey() { return featurekey; }
    public void setFeaturekey(String featurekey) { this.featurekey = featurekey; }
}
