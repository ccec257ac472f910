/*
 * Checks the reader's contents list, which is built from the issue's contents XML file. The file
 * is fetched when the reader opens if none exists on disk, or read as it is when the test writes
 * it first. Rows are selected through the options menu and clicked through the list, and row text
 * is read back from the section or article views. One case moves the installed issue under an
 * unknown hash, so the fetch fails and the menu item shows an alert instead of the list.
 */
package com.evvirel.pdfreader.media.content;

import static com.evvirel.pdfreader.ReaderTestSupport.ISSUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.evvirel.activities.PDFActivity;
import com.evvirel.pdfreader.ReaderTestSupport;
import com.solteto.vinograd.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 20: the reader menu's Contents item lists the issue's sections and articles from
 * <hash>_toc.xml, fetched from the backend (type=one_xml_toc) when the issue has none on disk; a
 * tap opens the article's page.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentListTest {

    @Before
    public void setUp() throws Exception {
        // Each test begins from a freshly installed issue.
        ReaderTestSupport.installIssue(ISSUE);
    }

    @Test
    public void contentsAreFetchedListedAndOpenTheArticlePage() {
        // The contents file lives in the issue folder, named with the hash followed by "_toc.xml".
        File toc = new File(ReaderTestSupport.issueDir(ISSUE) + ISSUE + "_toc.xml");
        // The file is absent before the reader opens, so whatever exists afterwards came from the
        // fetch made while opening.
        assertFalse(toc.exists());
        PDFActivity activity = ReaderTestSupport.openReader(ISSUE).get();
        ContentList list = activity.contentList;
        assertTrue(toc.length() > 0);
        // Five items: two section rows and three article rows, as the row text below shows.
        assertEquals("the list is built from the fetched file", 5, list.getCount());

        select(activity, R.id.btnContents);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // getCount counts adapter items, but child views exist only after layout, so the test
        // waits until all five rows have been laid out.
        ReaderTestSupport.waitFor(() -> list.getChildCount() == 5);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(text(list.getChildAt(i))).append('|');
        }
        // A section row shows only its title, and an article row shows its title, a space and its
        // page number.
        assertEquals("Сезон|Итоги сезона 2|Хранение гроздей 3|Советы|Календарь работ 4|", rows.toString());

        // Row 2 is the article marked page 3, which is view index 2 in the reader's 0-based
        // counting.
        int row = 2;
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        assertEquals("the article on page 3", 2, activity.getReaderView().getDisplayedViewIndex());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void issueWithoutContentsSaysSo() throws Exception {
        // an issue the backend has no contents for: the downloaded issue under a hash it does not know
        String hash = "vin2026_00";
        File dir = new File(ReaderTestSupport.issueDir(hash));
        // Renaming the folder and its .fty file to the new hash leaves a readable issue that the
        // backend has no contents for.
        assertTrue(new File(ReaderTestSupport.issueDir(ISSUE)).renameTo(dir));
        assertTrue(new File(dir, ISSUE + ".fty").renameTo(new File(dir, hash + ".fty")));

        PDFActivity activity = ReaderTestSupport.openReader(hash).get();
        assertFalse("the failed fetch leaves no file", new File(dir, hash + "_toc.xml").exists());
        select(activity, R.id.btnContents);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.contentsNotFound), shadowOf(alert).getMessage().toString());
        assertEquals(View.GONE, activity.contentList.getVisibility());
    }

    @Test
    public void textSplitByAnEscapedCharacterIsKeptWhole() throws Exception {
        // Because the file already exists, no fetch is made; the entity references put an
        // ampersand in the name and turn the page into 12 once the parser resolves them.
        Files.write(Paths.get(ReaderTestSupport.issueDir(ISSUE) + ISSUE + "_toc.xml"), ("<toc><section title=\"Сад\">\n"
                + "<article><name>Лоза &amp; почва</name><page>1&#50;</page></article>\n</section></toc>").getBytes(StandardCharsets.UTF_8));
        ContentList list = ReaderTestSupport.openReader(ISSUE).get().contentList;
        // One section plus one article makes 2 items.
        assertEquals(2, list.getCount());
        // Row 1 is built straight from the adapter, so no layout is needed to read its text.
        assertEquals("Лоза & почва 12", text(list.getAdapter().getView(1, null, list)));
    }

    static void select(PDFActivity activity, int id) {
        // Uses the options menu the activity actually created and passes the found item to
        // onOptionsItemSelected, just as a menu tap would.
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    private static String text(View row) {
        // A row counts as a section only if it has the section text view; any other row is read as
        // an article.
        if (row.findViewById(R.id.list_item_section_text) != null) {
            return ((TextView) row.findViewById(R.id.list_item_section_text)).getText().toString();
        }
        return ((TextView) row.findViewById(R.id.list_item_entry_title)).getText() + " "
                + ((TextView) row.findViewById(R.id.textViewPageNum)).getText();
    }
}
