/*
 * Checks the reader's bookmark buttons: in portrait one button shows and toggles the displayed
 * page's mark, and in landscape a left and a right button serve the two halves of a spread. The
 * marks are written to info.xml and loaded back into the static PDFActivity.pages map when the
 * reader opens again. A button's state is read as the drawable resource its background was created
 * from.
 */
package com.evvirel.pdfreader.media;

import static com.evvirel.pdfreader.ReaderTestSupport.ISSUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.evvirel.activities.PDFActivity;
import com.evvirel.pdfreader.ReaderTestSupport;
import com.evvirel.pdfreader.ReaderView;
import com.evvirel.utils.ContentManager;
import com.solteto.vinograd.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Job 19: the bookmark button over the page toggles the page's bookmark, and info.xml keeps it
 * for the next open.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkPanelTest {

    @Before
    public void setUp() throws Exception {
        // A fresh install also clears PDFActivity.pages, so no mark carries over from an earlier
        // test.
        ReaderTestSupport.installIssue(ISSUE);
    }

    @Test
    public void bookmarkTogglesAndIsKeptInInfoXml() {
        ActivityController<PDFActivity> controller = ReaderTestSupport.openReader(ISSUE);
        PDFActivity activity = controller.get();
        ReaderView reader = activity.getReaderView();
        View button = activity.findViewById(R.id.btnBookmark);

        // Index 1 is zero-based entry 1 in PDFActivity.pages.
        reader.setDisplayedViewIndex(1);
        button.performClick();
        assertEquals(R.drawable.bookmark_press, drawableOf(button));
        reader.setDisplayedViewIndex(2);
        // Moving the page must refresh the button to the new page's unmarked state.
        assertEquals("page 3 has no bookmark", R.drawable.bookmark, drawableOf(button));
        button.performClick();
        // Two taps on entry 2 leave it unmarked, and info.xml then records it with
        // bookmark="false".
        button.performClick();
        assertEquals("a second tap takes it off", R.drawable.bookmark, drawableOf(button));
        // Destroying the reader writes the marks to info.xml.
        controller.pause().stop().destroy();

        String info = ContentManager.readFile(ReaderTestSupport.issueDir(ISSUE) + "info.xml");
        assertTrue(info, info.contains("<page index=\"1\" bookmark=\"true\" />"));
        assertTrue(info, info.contains("<page index=\"2\" bookmark=\"false\" />"));

        activity = ReaderTestSupport.openReader(ISSUE).get();
        // Reopening loads the marks from info.xml back into the static pages map.
        assertTrue(PDFActivity.pages.get(1).isBookmarked());
        assertFalse(PDFActivity.pages.get(2).isBookmarked());
        activity.getReaderView().setDisplayedViewIndex(1);
        assertEquals(R.drawable.bookmark_press, drawableOf(activity.findViewById(R.id.btnBookmark)));

        // the stand-alone bookmark view moved from page 3 to page 2 shows and toggles page 2's mark
        BookmarkView view = new BookmarkView(activity, 2);
        // update(1) points the view, made for entry 2, at entry 1.
        view.update(1);
        assertEquals(R.drawable.bookmark_press, drawableOf(view));
        view.performClick();
        assertFalse(PDFActivity.pages.get(1).isBookmarked());
        assertEquals(R.drawable.bookmark, drawableOf(view));
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeEachPageOfTheSpreadHasItsOwnBookmark() {
        PDFActivity activity = ReaderTestSupport.openReader(ISSUE).get();
        ReaderView reader = activity.getReaderView();
        View left = activity.findViewById(R.id.btnBookmarkLandL);
        View right = activity.findViewById(R.id.btnBookmarkLandR);
        // At index 0 there is no left page, and in landscape the portrait button stays hidden.
        assertEquals("the cover has no left page", View.INVISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnBookmark).getVisibility());

        // At index 2 the left button serves entry 1 and the right button serves entry 2.
        reader.setDisplayedViewIndex(2);
        assertEquals(View.VISIBLE, left.getVisibility());
        left.performClick();
        assertTrue(PDFActivity.pages.get(1).isBookmarked());
        assertFalse(PDFActivity.pages.get(2).isBookmarked());
        right.performClick();
        assertTrue(PDFActivity.pages.get(2).isBookmarked());

        // At index 4 only the left button remains, serving entry 3, which is unmarked.
        reader.setDisplayedViewIndex(4);
        assertEquals("the last page has no right page", View.INVISIBLE, right.getVisibility());
        assertEquals(R.drawable.bookmark, drawableOf(left));
    }

    /** A shorter issue opened next keeps no page of this one, nor its bookmark, in its info.xml. */
    @Test
    public void aShorterIssueOpenedNextKeepsOnlyItsOwnPages() {
        // The shorter issue is installed too, and this install clears the pages map again.
        ReaderTestSupport.installIssue("vin2026_02");
        PDFActivity longer = ReaderTestSupport.openReader(ISSUE).get();
        longer.getReaderView().setDisplayedViewIndex(3);
        // Marks entry 3 of the longer issue in the static pages map.
        longer.findViewById(R.id.btnBookmark).performClick();

        // Opening the shorter issue and destroying it writes its info.xml, which must hold its
        // entry 2 but no entry 3.
        ReaderTestSupport.openReader("vin2026_02").pause().stop().destroy();
        String info = ContentManager.readFile(ReaderTestSupport.issueDir("vin2026_02") + "info.xml");
        assertTrue(info, info.contains("<page index=\"2\""));
        assertFalse(info, info.contains("<page index=\"3\""));
    }

    private static int drawableOf(View view) {
        // getCreatedFromResId tells bookmark and bookmark_press apart.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
