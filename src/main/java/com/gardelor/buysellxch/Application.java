package com.gardelor.buysellxch;

import android.util.Log;

import com.gardelor.buysellxch.helpers.Helper;
import com.gardelor.buysellxch.server.DB;
import com.gardelor.buysellxch.threads.DataUpdater;

import java.io.IOException;

/**
 * Copies the bundled database on first run and opens it, then starts the DataUpdater and a sync
 * with the server. The DB-in-progress flag keeps the DB from closing its handle while a batch of
 * writes runs.
 */
public class Application extends android.app.Application implements DB.IDBListener {

    private volatile boolean dbInProgress = false;
    private DataUpdater dataUpdater;

    @Override
    public void onCreate() {
        super.onCreate();
        if (!Helper.checkIfDBExists(this)) {
            try {
                Helper.copyDBFromAssets(this);
            } catch (IOException e) {
                Log.e("SVS", "unable to copy the database", e);
            }
        }
        DB.getInstance(this).openRaw();
        dataUpdater = new DataUpdater(this);
        dataUpdater.syncDataNow();
    }

    public DataUpdater getDataUpdater() {
        return dataUpdater;
    }

    @Override
    public boolean isDBInProgress() {
        return dbInProgress;
    }

    @Override
    public void setDBInProgress() {
        dbInProgress = true;
    }

    @Override
    public void DBProgressComplete() {
        dbInProgress = false;
    }
}
