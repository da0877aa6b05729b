package com.gardelor.buysellxch;

import android.util.Log;

import com.gardelor.buysellxch.helpers.Helper;
import com.gardelor.buysellxch.server.DB;

import java.io.IOException;

/**
 * Copies the bundled database on first run and opens it. The DB-in-progress flag keeps the DB
 * from closing its handle while a batch of writes runs.
 */
public class Application extends android.app.Application implements DB.IDBListener {

    private volatile boolean dbInProgress = false;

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
