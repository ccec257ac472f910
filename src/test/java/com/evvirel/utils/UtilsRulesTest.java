/*
 * Tests helpers in com.evvirel.utils and its neighbours. It checks how the issue hash is pulled
 * from a URL's code parameter, and how receipts go out as JSON and are filtered by the server's
 * answer. It covers how XML is read from the server, falling back to a local file, and that the
 * catalogue request runs off the caller's thread. It also checks which files deleting an issue
 * removes. The XML checks flatten a pull parser into "name=text" lines so a test can tell by
 * content whether a document came from the server or from the local copy.
 */
package com.evvirel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvirel.billing.Receipt;
import com.evvirel.billing.secure.PurchaseValidation;
import com.evvirel.publishlikeapi.IssueInfo;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** The rules the jobs rest on in com.evvirel.utils. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    /**
     * The tests reuse this catalogue request, swapping its code or host to make the server answer
     * fail or become unreachable.
     */
    private static final String CATALOGUE = "https://api.publishlike.com/v2/publishlike.api.php?code=1u3v&type=xmllist";

    /** The service finds a download's issue by the code parameter, wherever it stands. */
    @Test
    public void hashFromUrl() {
        // The code parameter is found whether it comes first or last in the query.
        assertEquals("vin2026_03", TextUtils.extractHashFromUrl("https://api.issues.example/v2/reader.api.php?code=vin2026_03&type=zip"));
        assertEquals("vin2026_03", TextUtils.extractHashFromUrl("https://api.issues.example/v2/media.api.php?barcode=1&type=mmzip2&code=vin2026_03"));
        // A URL with no code parameter gives null.
        assertNull(TextUtils.extractHashFromUrl("https://api.issues.example/v2/reader.api.php?type=zip"));
        // A "code=" that sits in the path rather than the query also gives null.
        assertNull(TextUtils.extractHashFromUrl("https://api.issues.example/v2/code=vin2026_03"));
        assertNull(TextUtils.extractHashFromUrl(null));
    }

    /**
     * The receipts reach the server whole (quotes and signatures intact); its answer of valid
     * products keeps those receipts, "[]" keeps none, and an answer that is no such array is no
     * answer (null).
     */
    @Test
    public void receiptsJsonRoundTrip() throws Exception {
        ArrayList<Receipt> receipts = new ArrayList<>();
        // The signature contains "+", "/" and "=", and the JSON contains quotes; each must come
        // back unchanged.
        receipts.add(new Receipt("vin2026_02", "{\"orderId\":\"GPA.1\",\"productId\":\"vin2026_02\"}", "c2ln+/bmF0dXJl=="));
        // Escaped quotes, a backslash and non-Latin text check the escaping done when the array is
        // built.
        receipts.add(new Receipt("vin2025_02", "{\"note\":\"«номер» \\\" \\\\\"}", "sig/2"));
        // Reparsing the built array's text confirms it is valid JSON, and then that every field
        // survived.
        JSONArray sent = new JSONArray(JsonUtils.createReceiptsArray(receipts).toString());
        assertEquals(2, sent.length());
        for (int i = 0; i < receipts.size(); i++) {
            JSONObject item = sent.getJSONObject(i);
            assertEquals(receipts.get(i).sku, item.getString("sku"));
            assertEquals(receipts.get(i).originalJson, item.getString("originalJson"));
            assertEquals(receipts.get(i).signature, item.getString("signature"));
        }

        PurchaseValidation validation = new PurchaseValidation(receipts, "key", null);
        // An answer naming only the second receipt's sku keeps that receipt alone, dropping the
        // first.
        assertEquals(List.of(receipts.get(1)), validation.filterValidReceipts(JsonUtils.parseJsonArray("[\"vin2025_02\"]")));
        assertEquals(0, validation.filterValidReceipts(JsonUtils.parseJsonArray("[]")).size());
        // Null, empty, blank, an HTML page, a JSON object and an unterminated array must each give
        // null, not a parser.
        for (String bad : new String[]{null, "", " ", "<html>502</html>", "{\"error\":\"no\"}", "[\"vin2025_02\""}) {
            assertNull(bad, JsonUtils.parseJsonArray(bad));
        }
    }

    /**
     * The server's XML is read, on any thread, and the local copy when the server fails or is out
     * of reach. The local catalogue is never written over.
     */
    @Test
    public void xmlFallsBackToLocalFile() throws Exception {
        // The local copy holds favorite=true, which the server's answer in these checks does not
        // show, so that text marks the local source.
        File local = new File(Dependence.BASE_DIR + "1u3v/catalogue.xml");
        local.getParentFile().mkdirs();
        String kept = "<catalogue><publication id=\"1u3v\"><issue><id>vin2026_03</id><favorite>true</favorite></issue></publication></catalogue>";
        Files.write(local.toPath(), kept.getBytes(StandardCharsets.UTF_8));
        String path = local.getPath();

        // The server's answer lists vin2025_01, showing the server was reached and its answer
        // used.
        assertTrue(text(XmlParserUtils.prepareXppForXmlResult(CATALOGUE, path)).contains("id=vin2025_01"));
        // An unknown code makes the server request fail, so the local copy is read.
        assertTrue(text(XmlParserUtils.prepareXppForXmlResult(CATALOGUE.replace("1u3v", "none"), path)).contains("favorite=true"));
        assertTrue(text(XmlParserUtils.prepareXppForXmlResult(CATALOGUE.replace("api.publishlike.com", "offline.example"), path)).contains("favorite=true"));
        // With the server failing and no local file, the result is null.
        assertNull(XmlParserUtils.prepareXppForXmlResult(CATALOGUE.replace("1u3v", "none"), path + ".missing"));
        // An empty string falls back to the local file, while a non-empty string is parsed as the
        // document itself.
        assertTrue(text(XmlParserUtils.prepareXppFromString("", path)).contains("favorite=true"));
        assertTrue(text(XmlParserUtils.prepareXppFromString("<catalogue><id>x</id></catalogue>", path)).contains("id=x"));
        // Byte-for-byte equality after all these calls shows that no call wrote the local file.
        assertArrayEquals(kept.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(local.toPath()));
    }

    /**
     * The catalogue request leaves the caller's thread (the main thread here, as in the archive's
     * reload), which Android would refuse network to; the caller gets its answer.
     */
    @Test
    public void catalogueRequestLeavesTheCallersThread() throws Exception {
        List<Thread> connecting = new ArrayList<>();
        ProxySelector before = ProxySelector.getDefault();
        // Each connection that consults the default ProxySelector records the thread it runs on,
        // and NO_PROXY lets it connect directly.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                connecting.add(Thread.currentThread());
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            assertTrue(text(XmlParserUtils.prepareXppForXmlResult(CATALOGUE, null)).contains("id=vin2025_01"));
        } finally {
            // The previous selector is restored even when the assertion fails, so later tests
            // connect normally.
            ProxySelector.setDefault(before);
        }
        // Exactly one connection, and not on the test's own thread.
        assertEquals(1, connecting.size());
        assertFalse(connecting.contains(Thread.currentThread()));
    }

    /** Deleting an issue takes its whole folder and leaves its cover, the catalogue and the other issues. */
    @Test
    public void deleteIssueTakesOnlyItsFolder() throws Exception {
        // One file deep inside the issue folder, plus the cover, the catalogue and another issue's
        // file, which must all survive.
        File media = new File(Dependence.BASE_DIR + "1u3v/vin2026_03/media/html/harvest.html");
        File cover = new File(Dependence.COVER_DIR + "/vin2026_03");
        File catalogue = new File(Dependence.BASE_DIR + "1u3v/catalogue.xml");
        File other = new File(Dependence.BASE_DIR + "1u3v/vin2026_01/vin2026_01.fty");
        for (File f : new File[]{media, cover, catalogue, other}) {
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        IssueInfo issue = new IssueInfo();
        issue.hash = "vin2026_03";
        issue.publication = "1u3v";
        ContentManager.deleteIssue(issue);

        // The issue folder itself is gone, not just the files inside it.
        assertFalse(new File(Dependence.BASE_DIR + "1u3v/vin2026_03").exists());
        assertTrue(cover.isFile() && catalogue.isFile() && other.isFile());
    }

    /** Each element with its text, as "name=text" lines. */
    private static String text(XmlPullParser xpp) throws Exception {
        StringBuilder out = new StringBuilder();
        // The name of the last start tag is kept, so each text is paired with its nearest opening
        // tag.
        String name = "";
        for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
            if (event == XmlPullParser.START_TAG) {
                name = xpp.getName();
            } else if (event == XmlPullParser.TEXT && !xpp.getText().trim().isEmpty()) {
                out.append(name).append('=').append(xpp.getText().trim()).append('\n');
            }
        }
        return out.toString();
    }
}
