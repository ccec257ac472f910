package com.evvirel.pdfreader.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.evvirel.activities.PDFActivity;
import com.evvirel.archive.ArchiveHost;
import com.evvirel.pdfreader.ReaderTestSupport;
import com.evvirel.pdfreader.media.panel.MediaButton;
import com.evvirel.pdfreader.quickaction.MediaPopup;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: issue vin2026_03 with its media (ReaderTestSupport downloads it), opened in the
 * reader as the archive opens it, and the taps on its media buttons.
 */
public class MediaIssue {

    public static final String PUB = "1u3v";
    public static final String HASH = "vin2026_03";

    public static String dir() {
        return ReaderTestSupport.issueDir(HASH);
    }

    /** The issue with its media, downloaded as the archive's download button does. */
    public static void download() {
        ReaderTestSupport.installIssue(HASH);
    }

    /** The reader started with the extras BaseArchiveActivity.openPdf puts, shown at the page index. */
    public static PDFActivity openReader(int page) {
        PDFActivity reader = ReaderTestSupport.openReader(HASH).get();
        // the first frame lays the panel out before the user can turn a page
        ArchiveHost.idle(100);
        reader.getReaderView().setDisplayedViewIndex(page);
        ArchiveHost.idle(100);
        return reader;
    }

    /** The visible media button of that type on the reader's panel. */
    public static <T extends MediaButton> T button(PDFActivity reader, Class<T> type) {
        T found = ArchiveHost.find(reader.mediaPanel, type);
        assertTrue(type.getSimpleName() + " shown", found != null && found.getVisibility() == View.VISIBLE);
        return found;
    }

    /** Taps the button; returns the media popup it opened. */
    public static MediaPopup tap(MediaButton button) {
        button.performClick();
        ArchiveHost.idle(100);
        return (MediaPopup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The popup's item views, in order. */
    public static ViewGroup items(MediaPopup popup) {
        return (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
    }
}
