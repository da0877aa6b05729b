/*
 * Holds the code and message of an update reply and the advert features it returned. The features
 * list stays null until setFeatures is called.
 */
package com.gardelor.buysellxch.models;

import java.util.ArrayList;

/**
 * The server's reply to an advert update.
 */
public class UpdateAdObj {

    private int code;
    private String message;
    private ArrayList<AdFeature> features;

    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public ArrayList<AdFeature> getFeatures() { return features; }
    public void setFeatures(ArrayList<AdFeature> features) { this.features = features; }
}
