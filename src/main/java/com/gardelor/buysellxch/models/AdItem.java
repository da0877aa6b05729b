package com.gardelor.buysellxch.models;

import com.gardelor.buysellxch.helpers.Helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * One classified advert. Ads order newest first by their publish date, then by id, so distinct
 * ads never compare equal.
 */
public class AdItem implements Comparable<AdItem> {

    private long id = -1;
    private long categoryid;
    private String title;
    private String description;
    private String location;
    private String datePublished;
    private String endDate;
    private boolean featured;
    private boolean visibleOnMenu;
    private boolean urgent;
    private boolean starred;
    private String publisher;
    private int status;
    private String displayPrice = "";
    private String lastupdated;
    private int numDays = 7; // the wizard's run length: a free week (TabFeaturesFragment)
    private ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
    private SortedSet<AdFeature> features = new TreeSet<AdFeature>();
    private ContactInfo contactInfo = new ContactInfo();

    /**
     * The publish date relative to now, e.g. "3 days ago", or "" when it does not parse.
     */
    public String getAdAge() {
        Date date = Helper.getDateFromString(datePublished);
        if (date == null)
            return "";
        return new PrettyTime(Locale.getDefault()).format(date);
    }

    @Override
    public int compareTo(AdItem another) {
        String mine = datePublished == null ? "" : datePublished;
        String other = another.datePublished == null ? "" : another.datePublished;
        int compare = other.compareTo(mine);
        return compare != 0 ? compare : Long.valueOf(another.id).compareTo(id);
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getCategoryid() { return categoryid; }
    public void setCategoryid(long categoryid) { this.categoryid = categoryid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getDatePublished() { return datePublished; }
    public void setDatePublished(String datePublished) { this.datePublished = datePublished; }
    public String getEndDate() { return endDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }
    public boolean isFeatured() { return featured; }
    public void setFeatured(boolean featured) { this.featured = featured; }
    public boolean isVisibleOnMenu() { return visibleOnMenu; }
    public void setVisibleOnMenu(boolean visibleOnMenu) { this.visibleOnMenu = visibleOnMenu; }
    public boolean isUrgent() { return urgent; }
    public void setUrgent(boolean urgent) { this.urgent = urgent; }
    public boolean isStarred() { return starred; }
    public void setStarred(boolean starred) { this.starred = starred; }
    public String getPublisher() { return publisher; }
    public void setPublisher(String publisher) { this.publisher = publisher; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getDisplayPrice() { return displayPrice; }
    public void setDisplayPrice(String displayPrice) { this.displayPrice = displayPrice; }
    public String getLastupdated() { return lastupdated; }
    public void setLastupdated(String lastupdated) { this.lastupdated = lastupdated; }
    public int getNumDays() { return numDays; }
    public void setNumDays(int numDays) { this.numDays = numDays; }
    public ArrayList<MediaItem> getMediaItems() { return mediaItems; }
    public void setMediaItems(ArrayList<MediaItem> mediaItems) { this.mediaItems = mediaItems; }
    public SortedSet<AdFeature> getFeatures() { return features; }
    public void setFeatures(SortedSet<AdFeature> features) { this.features = features; }
    public ContactInfo getContactInfo() { return contactInfo; }
    public void setContactInfo(ContactInfo contactInfo) { this.contactInfo = contactInfo; }
}
