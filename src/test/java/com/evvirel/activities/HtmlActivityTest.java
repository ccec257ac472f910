/*
 * Tests HtmlActivity by reading the HTML that Robolectric recorded as the WebView's last
 * loadDataWithBaseURL call. The first test opens the text from the reader's text button and checks
 * the default white background and black text declarations. It then uses the options menu to zoom
 * and to pick colours through the colour dialog, and builds a new activity from the same intent to
 * check that the colours are kept. The second test writes an HTML file holding '#' and '%' and
 * checks that the page begins with that text unchanged. The pick and swatch helpers find a colour
 * swatch by walking the latest dialog's view tree.
 */
package com.evvirel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evvirel.pdfreader.media.MediaIssue;
import com.evvirel.pdfreader.media.panel.TextButton;
import com.solteto.vinograd.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HtmlActivityTest {

    /**
     * Job 24: page 2's text button opens its one html text at once; the menu zooms the text and
     * picks background and text colours, which the next opening keeps.
     */
    @Test
    public void textButtonOpensHtmlWithZoomAndKeptColours() throws Exception {
        MediaIssue.download();
        PDFActivity reader = MediaIssue.openReader(1);
        MediaIssue.button(reader, TextButton.class).performClick();
        Intent open = shadowOf(reader).getNextStartedActivity();
        assertEquals(HtmlActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<HtmlActivity> controller = Robolectric.buildActivity(HtmlActivity.class, open).setup();
        HtmlActivity html = controller.get();
        WebView web = html.findViewById(R.id.webView);
        // The data field holds the whole page the activity composed: the text followed by its
        // colour declarations.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h2>Урожай 2026</h2>"));
        // The spacing inside "color      =" has to match the activity's output exactly, because
        // these checks compare plain substrings.
        assertTrue(page, page.contains("background = \"RGB(255,255,255)\"") && page.contains("color      = \"RGB(0,0,0)\""));

        Menu menu = shadowOf(html).getOptionsMenu();
        // Each plus step adds 10 to the text zoom and each minus step takes 10 away; from 100, one
        // plus and two minus steps give 110 and then 90, which is zoom - 10.
        int zoom = web.getSettings().getTextZoom();
        html.onOptionsItemSelected(menu.findItem(R.id.plus));
        assertEquals(zoom + 10, web.getSettings().getTextZoom());
        html.onOptionsItemSelected(menu.findItem(R.id.minus));
        html.onOptionsItemSelected(menu.findItem(R.id.minus));
        assertEquals(zoom - 10, web.getSettings().getTextZoom());

        html.onOptionsItemSelected(menu.findItem(R.id.select_background_color));
        // 0xFF0D2C6C must appear as RGB(13,44,108): 0x0D = 13, 0x2C = 44 and 0x6C = 108, with the
        // alpha byte left out.
        pick(0xFF0D2C6C);
        html.onOptionsItemSelected(menu.findItem(R.id.select_text_color));
        // 0xFFFFF8DC gives RGB(255,248,220) in the same way.
        pick(0xFFFFF8DC);
        // After a colour is picked, the page is loaded again with the same text and the new
        // colours.
        page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h2>Урожай 2026</h2>"));
        assertTrue(page, page.contains("background = \"RGB(13,44,108)\"") && page.contains("color      = \"RGB(255,248,220)\""));
        // Destroying this instance before building the next one means the second activity cannot
        // take the colours from the first; it has to find them in what the activity kept.
        controller.pause().stop().destroy();

        html = Robolectric.buildActivity(HtmlActivity.class, open).setup().get();
        page = shadowOf((WebView) html.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("background = \"RGB(13,44,108)\"") && page.contains("color      = \"RGB(255,248,220)\""));
    }

    /** Job 24: a text whose markup holds '#' and '%' reaches the page whole. */
    @Test
    public void htmlWithHashAndPercentIsShownWhole() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "juice.html");
        // '#' and '%' both have special meaning in URL encoding, so they show whether the text is
        // passed to the WebView unaltered.
        String text = "<p style=\"color:#800000\">100% сок</p><p>конец</p>";
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), HtmlActivity.class).putExtra("url", file.getPath());

        HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, open).setup().get();
        String page = shadowOf((WebView) html.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        // startsWith means the file's text comes first and whole; the default background
        // declaration follows it.
        assertTrue(page, page.startsWith(text) && page.contains("background = \"RGB(255,255,255)\""));
    }

    /** Taps the swatch of that colour in the open colour picker. */
    private static void pick(int color) {
        // The latest dialog is the colour picker that the menu item just opened.
        View swatch = swatch(ShadowDialog.getLatestDialog().getWindow().getDecorView(), color);
        swatch.performClick();
        // Tapping a swatch must also close the picker.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Depth-first search of the view tree; it returns the first view whose background is a
     * GradientDrawable with exactly this default colour, or null if no view matches.
     */
    private static View swatch(View view, int color) {
        if (view.getBackground() instanceof GradientDrawable
                && ((GradientDrawable) view.getBackground()).getColor().getDefaultColor() == color) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = swatch(((ViewGroup) view).getChildAt(i), color);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
