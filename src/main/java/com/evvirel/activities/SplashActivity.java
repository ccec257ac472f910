/*
 * Runs a short zoom animation on the splash layout, then records a device identifier and opens the
 * archive screen suited to the device. Control goes from onCreate to the animation listener, whose
 * end callback calls continueRunning; onRequestPermissionsResult reaches the same method once
 * every requested permission is granted. continueRunning sets Dependence.DEVICE_ID before starting
 * ArchiveTabletActivity or ArchivePhoneActivity and finishing, so the splash is not left on the
 * back stack.
 */
package com.evvirel.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solteto.vinograd.R;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.DeviceUtils;

/**
 * Drawing and running floating animation with logotype, checking "unique ID"
 *
 */
public class SplashActivity extends Activity {
    String TAG = "MyLog Splash";

    int showTime = 2000; /* Splash screen will be shown for showTime * 2 time period */


    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    private static String uniqueID;

    public SplashActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceUtils.isTablet();

        // Window features must be requested before setContentView below, or requestFeature throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.splash);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        int height = size.y;

        // The scale grows from 1 to 1.05 about a pivot given in absolute pixels at half the screen
        // width and height, so the layout swells about the screen centre; on a 1080 by 1920
        // display the pivot is 540, 960.
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlSplash);

        //divides percent for both coordinates(x and y)
        Animation animation = new ScaleAnimation(1, 1.05f, 1, 1.05f, (float) width / 2, (float) height / 2);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The next screen opens only after the full animation has ended.
                continueRunning();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        //animation duration 4000
        animation.setDuration(showTime * 2);

        rl.startAnimation(animation);
    }


    /* Processing user answer on needed permission getting */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled: any denied entry, or an empty result array, shows a
        // toast and closes the splash, while all granted continues exactly as after the animation.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(getApplicationContext(), getString(R.string.no_permissions), Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                    }
                    continueRunning();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_permissions), Toast.LENGTH_SHORT).show();
                    finish();
                }
        }
    }


    //Checking all steps and opening archive screen
    private void continueRunning() {
        storeDeviceId();
        showArchive();
    }

    //Stores unique device ID
    private void storeDeviceId() {
        // A null or empty ANDROID_ID falls back to Build.SERIAL; NoSuchFieldError is caught, so
        // the placeholder text stays when that field is absent.
        String androidId = device_id(getApplicationContext());

        if (androidId == null || androidId.length() == 0) {
            androidId = "unable to get unique device ID";

            try {
                androidId = android.os.Build.SERIAL;
            } catch (NoSuchFieldError e) {
            }
        }

        // Set before showArchive runs, so the archive screen starts with the identifier in place.
        Dependence.DEVICE_ID = androidId;
    }

    /**
     * Static and synchronized because it writes the shared uniqueID field; the value is read fresh
     * from Settings.Secure on every call.
     */
    public static synchronized String device_id(Context context) {

        uniqueID = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return uniqueID;

    }

    /**
     * Back and outside taps cannot dismiss this dialog; OK is the only way out, and it finishes
     * the activity.
     */
    public void notifyAndClose() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
        builder.setMessage(R.string.device_not_supported);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    //Start archive activity according platform type
    private void showArchive() {
        Intent intent = new Intent();
        // The extra key here is "pubId", while PDFActivity reads "pub_id" from its own intent.
        intent.putExtra("pubId", Dependence.PUB_ID);

        if (DeviceUtils.isTablet()) {
            intent.setClass(this, ArchiveTabletActivity.class);
        } else {
            intent.setClass(this, ArchivePhoneActivity.class);
        }
        this.startActivity(intent);
        SplashActivity.this.finish();
    }
}
