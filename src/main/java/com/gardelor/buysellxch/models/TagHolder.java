/*
 * Public fields with no methods. An adapter fills them once per row view; position lets a late
 * image load check that the row was not reused.
 */
package com.gardelor.buysellxch.models;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views of one advert row, kept in the row's tag, and the position the row shows.
 */
public class TagHolder {
    public int position;
    public TextView adTitle, adDesc, adPrice, datePosted, location, imageCount, adType;
    public LinearLayout adInfoContainer, imagelayout, imagelayout1;
    public ImageView adImage, imgStarred, featuredImg;
}
