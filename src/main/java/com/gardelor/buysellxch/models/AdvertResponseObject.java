package com.gardelor.buysellxch.models;

import java.util.ArrayList;

/**
 * The server's reply to a new advert.
 */
public class AdvertResponseObject {

    private final int status;
    private final int code;
    private final String message;
    private final long adid;
    private final ArrayList<AdFeature> features;

    public AdvertResponseObject(int status, int code, String message, long adid, ArrayList<AdFeature> features) {
        this.status = status;
        this.code = code;
        this.message = message;
        this.adid = adid;
        this.features = features;
    }

    public int getStatus() { return status; }
    public int getCode() { return code; }
    public String getMessage() { return message; }
    public long getAdid() { return adid; }
    public ArrayList<AdFeature> getFeatures() { return features; }
}
