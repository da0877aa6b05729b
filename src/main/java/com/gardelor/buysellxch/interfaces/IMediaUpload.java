package com.gardelor.buysellxch.interfaces;

/**
 * Hears the photo uploads of an advert: one call per photo, then one when all are done.
 */
public interface IMediaUpload {
    public void onMediaUploadComplete(int tag, long mediaid, long adid, String json);

    public void onMediaUploadAllComplete(int tag, long adid);
}
