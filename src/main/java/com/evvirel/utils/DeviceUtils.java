package com.evvirel.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.solteto.vinograd.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Facts about the device and the screen. The methods without a context use MyApp's.
 */
public class DeviceUtils {

    private static final String TAG = "MyLog DeviceUtils";

    private static Resources getResources() {
        return MyApp.getContext().getResources();
    }

    /**
     * Tablet layout from a smallest width of 600 dp on.
     */
    public static boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * E.g. "Samsung SM-G960F"; the model alone when it already starts with the maker.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex digits.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, e.toString());
        } catch (java.io.UnsupportedEncodingException e) {
            Log.d(TAG, e.toString());
        }
        return "";
    }

    /**
     * The stored mail value. It is kept as md5, which can not be turned back into the address,
     * so the stored value is returned as it is.
     */
    public static String getDecodedEmail(String stored) {
        return stored;
    }

    public static float convertPixelsToDp(float px, Context context) {
        return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Size in pixels of a reader media button: that of the audio button picture.
     */
    public static Point getMediaButtonSize() {
        Drawable d = getResources().getDrawable(R.drawable.btn_audio_norm);
        return new Point(d.getIntrinsicWidth(), d.getIntrinsicHeight());
    }

    /**
     * Names of the Google accounts on the device; empty, never null, when none can be seen.
     */
    public static String[] getUserGoogleAccounts() {
        try {
            Account[] accounts = AccountManager.get(MyApp.getContext()).getAccountsByType("com.google");
            String[] names = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++) {
                names[i] = accounts[i].name;
            }
            return names;
        } catch (SecurityException e) {
            Log.d(TAG, e.toString());
            return new String[0];
        }
    }

    /**
     * Screen density in dpi, e.g. 160 or 320.
     */
    public static int getDensity() {
        return getResources().getDisplayMetrics().densityDpi;
    }
}
