// Stand-in for the device's broadcast delivery: a receiver registered at run time gets the context it was registered on, as on a device (Robolectric hands it the sender's).
package com.solteto.vinograd.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

/**
 * On a device, Context.registerReceiver keeps the outer context of the registering ContextImpl
 * (the activity, when an activity registers) and onReceive gets that one; the archive's receiver
 * casts it to its activity. Robolectric delivers the sending ContextImpl instead, so this shadow
 * looks the receiver up among the registered ones and hands on the outer context of its
 * registration. Receivers not registered at run time keep the context Robolectric gives.
 */
@Implements(BroadcastReceiver.class)
public class ShadowRegisteredReceiver extends ShadowBroadcastReceiver {

    @RealObject
    private BroadcastReceiver realReceiver;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        for (ShadowApplication.Wrapper wrapper : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver == realReceiver) {
                Context outer = ReflectionHelpers.callInstanceMethod(wrapper.context, "getOuterContext");
                context = outer != null ? outer : wrapper.context;
                break;
            }
        }
        super.onReceive(context, intent, abort);
    }
}
