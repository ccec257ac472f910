/*
 * Shows a local HTML file in a WebView, with menu items for text zoom and for background and text
 * colours. The colours are read from SharedPreferences in buildUI and written back in onDestroy.
 * Picking a colour through ColorPickerDialog calls colorChanged, which rereads the file and
 * appends a script that applies both colours to the page body. The font size is kept across
 * recreation through the saved-instance bundle.
 */
package com.evvirel.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.solteto.vinograd.R;
import com.evvirel.utils.ColorPickerDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HtmlActivity extends Activity implements ColorPickerDialog.OnColorChangedListener {
    private static final String TAG          = "HtmlActivity";

    /**
     * Both colours are ARGB ints, set from preferences or defaults in buildUI before the first
     * load.
     */
    private int mBackColor = 0;
    private int mTextColor = 0;

    /**
     * Request ids passed to ColorPickerDialog and handed back in colorChanged to say which colour
     * was picked.
     */
    private static final int COLOR_BACK_REQUEST_ID    = 1;
    private static final int COLOR_TEXT_REQUEST_ID    = 2;

    public static final String APP_PREFERENCES             = "htmlReaderSettings";
    public static final String APP_PREFERENCES_BACK_COLOR  = "mBackColor";
    public static final String APP_PREFERENCES_TEXT_COLOR  = "mTextColor";

    private String mDataUrl = null;

    private SharedPreferences mSettings;
    private WebView webView;
    private int textSize;
    private int step;
    private int minTextSize;
    private int maxTextSize;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.html_viewer);

        // Must be assigned before buildUI, which reads the stored colours from it.
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        webView = (WebView) findViewById(R.id.webView);

        // Runs before loading so that mBackColor and mTextColor hold real values when the colour
        // script is built.
        buildUI(bundle);

        if (getIntent().getExtras() != null) {
            mDataUrl = getIntent().getExtras().getString("url");

            prepareActionBar();

            if (mDataUrl != null) {
                webView.getSettings().setBuiltInZoomControls(false);
                // Needed for the colour script that loadDataFromUrl appends to the page.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setLongClickable(true);

                // Consuming every long-press stops the WebView's own long-press handling from
                // running.
                webView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });

                loadDataFromUrl();
            }
            else {
                // Extras were present but had no "url", so the activity closes without a message.
                finish();
            }
        }
        else {
            // No extras at all shows an error dialog whose OK button closes the activity.
            showErrorMessage();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.html_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.minus: {
                decTextSize();
                break;
            }
            case R.id.plus: {
                incTextSize();
                break;
            }
            case R.id.select_background_color: {
                selectBackgroundColor();
                break;
            }
            case R.id.select_text_color: {
                selectTextColor();
                break;
            }
            default:
                break;
        }

        // Returns true for every item, including ones not handled here.
        return true;
    }

    public void showErrorMessage() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(getString(R.string.error_occur));
        alert.setCancelable(true);
        alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                finish();
            }
        });
        alert.create().show();
    }

    private void selectBackgroundColor() {
        ColorPickerDialog colorPickerDialog =
                new ColorPickerDialog(HtmlActivity.this,
                        this,
                        mBackColor,
                        getString(R.string.select_back_color_dialog_title),
                        COLOR_BACK_REQUEST_ID);
        colorPickerDialog.show();
    }

    private void selectTextColor() {
        ColorPickerDialog colorPickerDialog =
                new ColorPickerDialog(HtmlActivity.this,
                        this,
                        mTextColor,
                        getString(R.string.select_text_color_dialog_title),
                        COLOR_TEXT_REQUEST_ID);
        colorPickerDialog.show();
    }

    /**
     * Rereads the whole file on each call, so a colour change reloads the page with the new
     * script. readLine drops line terminators, so the lines are joined with no newlines between
     * them.
     */
    private void loadDataFromUrl() {
        try {
            File file = new File(mDataUrl);
            InputStream is = new FileInputStream(file);

            String content = "";
            String line = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF8"));
            while ((line = reader.readLine()) != null) {
                content += line;
            }
            reader.close();

            // Color.red/green/blue pull the 0-255 channels from the ARGB ints; e.g. white becomes
            // RGB(255,255,255). The script runs after the body has been parsed, so
            // getElementsByTagName finds it.
            String style = "<script type=\"text/javascript\">\n" +
                           "    bodyElementStyle = document.getElementsByTagName(\"body\")[0].style;\n" +
                           "    bodyElementStyle.background = \"RGB(" + Color.red(mBackColor)   + "," + Color.green(mBackColor) + "," + Color.blue(mBackColor) + ")\";\n" +
                           "    bodyElementStyle.color      = \"RGB(" + Color.red(mTextColor)   + "," + Color.green(mTextColor) + "," + Color.blue(mTextColor) + ")\";\n" +
                           "</script>";
            content += style;

            webView.getSettings().setDefaultTextEncodingName("utf-8");
            webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
            showErrorMessage();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            showErrorMessage();
        }
    }

    @Override
    public void colorChanged(int color, int colorId) {
        switch (colorId) {
            case COLOR_BACK_REQUEST_ID:
                mBackColor = color;
                break;
            case COLOR_TEXT_REQUEST_ID:
                mTextColor = color;
                break;
            default:
                // Unknown ids return before the reload, so nothing changes.
                return;
        }
        loadDataFromUrl();
    }

    public void incTextSize() {
        final WebSettings webSettings = webView.getSettings();
        int textZoom = webSettings.getTextZoom();
        // textZoom is a percentage, so each tap moves it by 10 points; e.g. 100 becomes 110.
        webSettings.setTextZoom(textZoom + 10);
    }

    public void decTextSize() {
        final WebSettings webSettings = webView.getSettings();
        int textZoom = webSettings.getTextZoom();
        // The zoom stays above zero, so the text never vanishes.
        if (textZoom > 10) {
            webSettings.setTextZoom(textZoom - 10);
        }
    }

    public void buildUI(Bundle savedInstanceState) {
        int defFontSize = webView.getSettings().getDefaultFontSize();
        // Step is a tenth of the default font size, truncated; e.g. 16 gives 1.
        step = (int)(defFontSize * 0.1f);
        if (savedInstanceState != null) {
            // Restores the size stored by onSaveInstanceState, falling back to the WebView
            // default.
            textSize = savedInstanceState.getInt("fontsize", defFontSize);
            webView.getSettings().setDefaultFontSize(textSize);
        } else{
            textSize = defFontSize;
        }

        minTextSize = webView.getSettings().getMinimumFontSize();
        // Algebraically this is textSize + minTextSize; e.g. 16 + 8 = 24, which the next line
        // raises to the floor of 32.
        maxTextSize = (int)(textSize * (1.0f + minTextSize / (textSize * 1.0f)));
        maxTextSize = maxTextSize < 32 ? 32 : maxTextSize;

        Log.d("MyLog_Font", "def = " + textSize + "  min = " + minTextSize + " max = " + maxTextSize);

        int backColor = Color.parseColor("#ffffff");
        int textColor = Color.parseColor("#000000");

        if (mSettings.contains(APP_PREFERENCES_BACK_COLOR)) {
            // Получаем цвета
            mBackColor = mSettings.getInt(APP_PREFERENCES_BACK_COLOR, backColor);
        }
        else {
            mBackColor = backColor;
        }

        if (mSettings.contains(APP_PREFERENCES_TEXT_COLOR)) {
            // Получаем цвета
            mTextColor = mSettings.getInt(APP_PREFERENCES_TEXT_COLOR, textColor);
        }
        else {
            mTextColor = textColor;
        }
    }

    public void prepareActionBar() {
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            // A single space gives an empty-looking title.
            actionBar.setTitle(" ");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("fontsize", textSize);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // apply writes the colours asynchronously, so they are stored even though the activity is
        // going away.
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(APP_PREFERENCES_BACK_COLOR, mBackColor);
        editor.putInt(APP_PREFERENCES_TEXT_COLOR, mTextColor);
        editor.apply();

        super.onDestroy();
    }
}
