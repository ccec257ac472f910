/*
 * Keeps per-document reader state (each page's bookmark flag and the last viewed page) in an
 * info.xml file inside the issue folder. loadInfo reads that file if present and parses it with
 * SAX listeners, which set bookmarks on Page objects in the shared map and overwrite lastPage.
 * saveInfo serializes every page in the map plus lastPage back to XML and writes it over the file.
 * The Page map belongs to the caller, so bookmark changes made here or there are seen by both.
 */
package com.evvirel.pdfreader;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.evvirel.utils.ContentManager;

import java.io.File;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class DocumentInfo {
    private HashMap<Integer, Page> pages;
    private Integer lastPage;
    private String xmlPath;

    public DocumentInfo(String issuePath, HashMap<Integer, Page> pages, int lastPage) {
        this.pages = pages;
        this.lastPage = lastPage;
        // The file name is appended directly, so issuePath needs a trailing separator.
        xmlPath = issuePath + "info.xml";
    }

    public void setLastPage(int pageIndex) {
        lastPage = pageIndex;
    }

    public int getLastPage() {
        return lastPage;
    }

    /**
     * Both checks must pass before reading; otherwise bookmarks and lastPage keep the values given
     * to the constructor.
     */
    public void loadInfo() {
        if (ContentManager.checkFile(xmlPath))
            if (new File(xmlPath).exists()) {
                String content = ContentManager.readFile(xmlPath);
                parseXmlInfo(content);
            }
    }

    private void parseXmlInfo(String xmlStr) {
        RootElement root = new RootElement("document");

        Element pageNode = root.getChild("page");

        System.out.println();

        pageNode.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Integer.valueOf throws on a missing or non-numeric index; any exception from a
                // listener ends the whole parse and is caught below, keeping whatever earlier
                // elements already set.
                final int index = Integer.valueOf(attributes.getValue("index"));
                final Page page = pages.get(index);
                // Boolean.valueOf gives true only for "true" in any letter case, so a missing
                // attribute means not bookmarked.
                final boolean isBookmarked = Boolean.valueOf( attributes.getValue("bookmark") );
                page.setBookmark(isBookmarked);
            }
        });

        Element lastPageNode = root.getChild("lastPage");

        lastPageNode.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                DocumentInfo.this.lastPage = Integer.valueOf(attributes.getValue("index"));
            }
        });

        try {
            Xml.parse(xmlStr, root.getContentHandler());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces a document element holding one page element per map entry, in HashMap iteration
     * order, then a lastPage element; on a serializer error it returns an empty string.
     */
    private String buildInfoXml() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "document");

            final Collection<Page> pageValues = pages.values();
            for (Page p : pageValues) {
                System.out.println();
                serializer.startTag("", "page");
                serializer.attribute("", "index", String.valueOf(p.index));
                serializer.attribute("", "bookmark", String.valueOf(p.isBookmarked()));
                serializer.endTag("", "page");
            }

            serializer.startTag("", "lastPage");
            serializer.attribute("", "index", String.valueOf(lastPage));
            serializer.endTag("", "lastPage");
            serializer.endTag("", "document");

            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Overwrites the file with whatever buildInfoXml returns, including the empty string after a
     * serializer error.
     */
    public void saveInfo() {
        String saveString = buildInfoXml();
        ContentManager.writeFile(saveString, xmlPath);
    }
}
