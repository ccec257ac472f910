package com.evvirel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solteto.vinograd.R;

/**
 * A message with one button. It is shown as soon as it is created, so callers keep no reference.
 */
public class MyAlert {

    public MyAlert(Context context, String message) {
        this(context, message, R.string.btn_ok);
    }

    public MyAlert(Context context, String message, int buttonTextRes) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(buttonTextRes, null)
                .create()
                .show();
    }

    /**
     * For a screen that can not work on without what the message is about: closing the message
     * closes the activity too.
     */
    public static void showAlert(final Activity activity, String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                activity.finish();
            }
        });
        dialog.show();
    }
}
