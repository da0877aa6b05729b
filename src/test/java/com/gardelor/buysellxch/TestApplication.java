/*
 * Sets the DB singleton's static field to null by reflection before the app's own start-up runs,
 * so each test's new Application opens the database with its own Context.
 */
package com.gardelor.buysellxch;

import com.gardelor.buysellxch.server.DB;

import java.lang.reflect.Field;

/**
 * Robolectric uses this in place of Application for tests: each test gets a new Application, so
 * the DB singleton, which keeps the first Context it was given, is dropped before the app opens it.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        try {
            Field database = DB.class.getDeclaredField("database");
            database.setAccessible(true);
            // The receiver is null because the field is static; if DB has no field of this name,
            // onCreate throws an IllegalStateException.
            database.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
