/*
 * Describes one media record: its id, pixel size, a type string, a URL and a description, all
 * filled through setters with no checks. Until they are set, the numbers stay 0 and the strings
 * stay null.
 */
package com.gardelor.buysellxch.models;

/**
 * An image of an advert as the server describes it.
 */
public class MediaItem {

    private long mediaID;
    /**
     * Width and height are taken as given and never checked against the image itself.
     */
    private int width;
    private int height;
    private String mediaType;
    private String mediaUrl;
    private String description;

    public long getMediaID() { return mediaID; }
    public void setMediaID(long mediaID) { this.mediaID = mediaID; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public String getMediaType() { return mediaType; }
    public void setMediaType(String mediaType) { this.mediaType = mediaType; }
    public String getMediaUrl() { return mediaUrl; }
    public void setMediaUrl(String mediaUrl) { this.mediaUrl = mediaUrl; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
