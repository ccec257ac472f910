/*
 * Logs a debug line for each broadcast it receives and does nothing else.
 */
package com.solteto.vinograd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MyLog_GCM", "in UpdateReceiver");
    }
}
