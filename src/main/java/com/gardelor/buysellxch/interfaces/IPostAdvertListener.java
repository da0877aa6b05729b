package com.gardelor.buysellxch.interfaces;

import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.AdvertPhoto;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the steps of the posting wizard ask of the fragment that holds them.
 */
public interface IPostAdvertListener {
    public double getCurrentPrice();

    public void setImagePrice(double price);

    public void setFeaturesPrice(double price);

    public void addToSummary(String name, String value);

    public HashMap<String, String> getSummary();

    public boolean isPaymentButtonClicked();

    public void paymentButtonClicked();

    public void changeTab(int tabno);

    public ArrayList<AdvertPhoto> getAdvertPhotos();

    public AdItem getAdItem();

    public String getScreenType();

    public void updatePrice();
}
