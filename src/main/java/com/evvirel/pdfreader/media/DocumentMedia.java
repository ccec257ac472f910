/*
 * Loads an issue's media description from media/mmedia.xml under the issue's folder and turns it
 * into one PageMedia per page, stored in pagesMedia by zero-based page index. The constructor
 * records the ids and calls loadFromXml, which reads the file only if it exists, clears the map
 * and passes the text to parseMediaXml. That method attaches android.sax listeners to issue > page
 * and to each page's link, video, audio, html, image and gallery children. While Xml.parse runs,
 * those listeners share pageNumber, url, text, info and nameOfGallery: child text is written into
 * these fields, and an entry is added to the current page when an element closes.
 */
package com.evvirel.pdfreader.media;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class DocumentMedia {

    /**
     * These are static, so every instance shares them, and each constructor call overwrites the
     * values set by the previous one.
     */
    public static String pubId;
    public static String issueId;

    /**
     * Holds the gallery name that closed most recently, and gallery images are filed under it, so
     * a gallery's name must come before its images.
     */
    public String nameOfGallery;

    static final String ISSUE_TAG = "issue";
    static final String PAGE_TAG = "page";
    static final String LINK_TAG = "link";
    static final String VIDEO_TAG = "video";
    static final String AUDIO_TAG = "audio";
    static final String HTML_TAG = "html";
    static final String IMAGE_TAG = "image";
    static final String GALLERY = "gallery";

    public HashMap<Integer, PageMedia> pagesMedia = new HashMap<Integer, PageMedia>();

    /**
     * Index of the page being parsed; every listener calls pagesMedia.get(pageNumber), so child
     * elements rely on the page start having put that entry first.
     */
    private int pageNumber = 0;

    private String url = null;
    private String info = null;
    private String text = null;

    public DocumentMedia(String issueId, String pubId) {

        DocumentMedia.pubId = pubId;
        DocumentMedia.issueId = issueId;

        String basePath = Dependence.BASE_DIR + pubId + "/" + issueId + "/";

        loadFromXml(basePath + "media/mmedia.xml");

    }

    public void loadFromXml(String path) {
        File file = new File(path);
        // When the file is missing nothing is cleared, so entries from an earlier load stay in
        // place.
        if (file.exists()) {
            String mediaXML = ContentManager.readFile(path);
            // The map is cleared before parsing, so null or empty content leaves it empty rather
            // than holding the previous file's pages.
            pagesMedia.clear();
            parseMediaXml(mediaXML);
        }
    }

    private void parseMediaXml(String mediaXML) {
        if (mediaXML == null)
            return;

        if (mediaXML.equalsIgnoreCase(""))
            return;

        RootElement root = new RootElement(ISSUE_TAG);
        Element page = root.getChild(PAGE_TAG);
        Element link = page.getChild(LINK_TAG);
        Element video = page.getChild(VIDEO_TAG);
        Element audio = page.getChild(AUDIO_TAG);
        Element html = page.getChild(HTML_TAG);
        // An image directly under page is kept apart from gallery > image below: the same tag name
        // goes to addImage here and to a gallery list there.
        Element currentImage = page.getChild(IMAGE_TAG);
        Element gallery = page.getChild(GALLERY);
        Element image = gallery.getChild(IMAGE_TAG);


        page.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Example: number="5" gives key 4. A repeated number replaces the earlier
                // PageMedia with a fresh one. A missing or non-numeric attribute throws, which
                // ends the parse in the catch below.
                pageNumber = Integer.valueOf(attributes.getValue("number")) - 1;
                pagesMedia.put(pageNumber, new PageMedia());
            }
        });

        gallery.getChild("name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                nameOfGallery = s;
                // Starts an empty image list for this gallery on the current page; a second
                // gallery with the same name on that page replaces the list.
                pagesMedia.get(pageNumber).imagesOfGallery.put(nameOfGallery, new ArrayList<PageMedia.ContentImage>());
            }
        });

        // url, text and info are shared by every element type. Each link, video, audio, html and
        // image starts with all three cleared, so a child it lacks stays null.
        StartElementListener clearValues = new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                url = null;
                text = null;
                info = null;
            }
        };
        link.setStartElementListener(clearValues);
        video.setStartElementListener(clearValues);
        audio.setStartElementListener(clearValues);
        html.setStartElementListener(clearValues);
        currentImage.setStartElementListener(clearValues);

        image.getChild("url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                url = s;
            }
        });

        // Files the image under the current page's most recent gallery name; addImagesToGallery
        // expects that name to be a key already.
        image.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                pagesMedia.get(pageNumber).addImagesToGallery(nameOfGallery, url);
            }
        });

        link.getChild("text").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                text = s;
            }
        });

        link.getChild("url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                url = s;
                // The link is added as soon as its url closes, so text is attached only when the
                // text element comes before url; otherwise text is still null from the start of
                // the link.
                pagesMedia.get(pageNumber).addLink(url, text);
            }
        });


        video.getChild("url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                url = s;
            }
        });

        video.getChild("text").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                text = s;
            }
        });
        
        video.getChild("info").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                info = s;
            }
        });

        // Video, html, audio and page image entries are added only when their element closes, so
        // their children may appear in any order.
        video.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                pagesMedia.get(pageNumber).addVideo(url, text, info);
            }
        });

        html.getChild("url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                url = s;
            }
        });

        html.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                pagesMedia.get(pageNumber).addHtml(url);
            }
        });

        audio.getChild("info").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                info = s;
            }
        });

        audio.getChild("url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                url = s;
            }
        });

        audio.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                pagesMedia.get(pageNumber).addAudio(url, info);
            }
        });

        currentImage.getChild("url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                url = s;
            }
        });

        currentImage.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                pagesMedia.get(pageNumber).addImage(url);
            }
        });

        // Parse errors are only logged; pages added before the failure stay in pagesMedia.
        try {
            Xml.parse(mediaXML, root.getContentHandler());
        } catch (Exception e) {
            System.out.println();
            Log.d("ERROR PARSE",e.toString());
            e.printStackTrace();
        }

    }


}
