package com.gardelor.buysellxch.models;

/**
 * A brand the server lists. Brands order by title, then by id.
 */
public class Brand implements Comparable<Brand> {

    private long brandid;
    private String title;
    private String iconUrl;
    private String dataUrl;
    private String lastupdated;

    @Override
    public int compareTo(Brand another) {
        int compare = String.valueOf(title).compareToIgnoreCase(String.valueOf(another.title));
        return compare != 0 ? compare : Long.valueOf(brandid).compareTo(another.brandid);
    }

    public long getBrandid() { return brandid; }
    public void setBrandid(long brandid) { this.brandid = brandid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public String getDataUrl() { return dataUrl; }
    public void setDataUrl(String dataUrl) { this.dataUrl = dataUrl; }
    public String getLastupdated() { return lastupdated; }
    public void setLastupdated(String lastupdated) { this.lastupdated = lastupdated; }
}
