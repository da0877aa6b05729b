package com.gardelor.buysellxch.interfaces;

/**
 * Hears the results of the requests queued on the DataUpdater, on its worker thread.
 */
public interface NetworkOperationListener {
    public void onDataLoadedSuccessfully(Object parsedObject, int tag);

    public void onNetworkFail(int tag);

    public void onCacheValid(int tag);
}
