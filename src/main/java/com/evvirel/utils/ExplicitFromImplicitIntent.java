package com.evvirel.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

/**
 * Android 5.0 and later refuse to start a service from an implicit intent, so the service that
 * answers the action is looked up and named in the intent.
 */
public class ExplicitFromImplicitIntent {

    /**
     * A copy of the intent (action and extras kept) aimed at the first service of this app that
     * resolves it; the given intent itself when none does.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        Intent query = new Intent(implicitIntent);
        query.setPackage(context.getPackageName());
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(query, 0);
        if (resolveInfo == null || resolveInfo.isEmpty()) {
            Log.d("MyLog ExplicitIntent", "no service for " + implicitIntent.getAction());
            return implicitIntent;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(new ComponentName(serviceInfo.serviceInfo.packageName,
                serviceInfo.serviceInfo.name));
        return explicitIntent;
    }
}
