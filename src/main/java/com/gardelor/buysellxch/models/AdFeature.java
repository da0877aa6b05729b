package com.gardelor.buysellxch.models;

/**
 * One key/value line of an advert's specification, ordered by its order number.
 */
public class AdFeature implements Comparable<AdFeature> {

    private int order;
    private long featureid;
    private String key;
    private String value;

    @Override
    public int compareTo(AdFeature another) {
        return Integer.valueOf(order).compareTo(another.order);
    }

    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
    public long getFeatureid() { return featureid; }
    public void setFeatureid(long featureid) { this.featureid = featureid; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
