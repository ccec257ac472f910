// Stand-in for the Appirater library (rate-this-app prompt): counts launches and offers the store page.
package com.sbstrm.appirater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.solteto.vinograd.R;

public class Appirater {

    private static final String PREFS = "appirater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DONT_SHOW_AGAIN = "dont_show_again";
    /** The prompt comes on this launch, and again this many launches after "later". */
    private static final int LAUNCHES_UNTIL_PROMPT = 10;

    /**
     * Counts this launch and, once enough launches are counted, asks the user to rate the app.
     * The context must be able to show a dialog (an activity). storeUrl is the page to open;
     * null means the store page of this package.
     */
    public static void appLaunched(Context context, String storeUrl) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }
        int launches = prefs.getInt(LAUNCH_COUNT, 0) + 1;
        prefs.edit().putInt(LAUNCH_COUNT, launches).apply();
        if (launches >= LAUNCHES_UNTIL_PROMPT) {
            showRateDialog(context, prefs, storeUrl != null ? storeUrl
                    : "http://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs, final String storeUrl) {
        String appName = context.getString(R.string.app_name);
        new AlertDialog.Builder(context)
                .setTitle(R.string.appirater_rate_title)
                .setMessage(context.getString(R.string.appirater_rate_message, appName))
                .setPositiveButton(R.string.appirater_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                        } catch (ActivityNotFoundException e) {
                            Log.d("Appirater", e.toString());
                        }
                    }
                })
                .setNeutralButton(R.string.appirater_rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt(LAUNCH_COUNT, 0).apply();
                    }
                })
                .setNegativeButton(R.string.appirater_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }
}
