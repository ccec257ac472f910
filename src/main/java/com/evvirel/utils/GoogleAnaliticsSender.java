package com.evvirel.utils;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt: each event is only written to the log.
 */
public class GoogleAnaliticsSender {

    private static final String TAG = "MyLog Analytics";

    /**
     * Called on the UI thread, so it only logs. The strings are the screen, the category, the
     * action and the label of the event.
     */
    public static void sendGoogleAnalitics(Context context, String screen, String category, String action, String label) {
        Log.i(TAG, screen + " | " + category + " | " + action + " | " + label);
    }
}
