/*
 * Stand-in for the Flurry analytics agent (an analytics service that no registry serves here). It
 * writes each event to the log instead of sending it anywhere.
 */
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    public static void onEvent(String eventId) {
        Log.i("FlurryAgent", eventId);
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        Log.i("FlurryAgent", eventId + " " + parameters);
    }
}
