package com.gardelor.buysellxch.models;

import java.util.ArrayList;

/**
 * A photo slot of an advert being posted: its place in the grid and the picked file, if any.
 */
public class AdvertPhoto {

    /**
     * Slots offered by the photo step: one free, then the priced tiers of PhotoAdapter.
     */
    public static final int MAX_PHOTOS = 9;

    private int order;
    private String filePath;

    public static ArrayList<AdvertPhoto> getEmptyPhotos() {
        ArrayList<AdvertPhoto> photos = new ArrayList<AdvertPhoto>();
        for (int i = 0; i < MAX_PHOTOS; i++) {
            AdvertPhoto photo = new AdvertPhoto();
            photo.setOrder(i);
            photos.add(photo);
        }
        return photos;
    }

    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
}
