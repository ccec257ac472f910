package com.evvirel.publishlikeapi;

import com.evvirel.utils.Dependence;
import com.evvirel.utils.XmlParserUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ParseMagazineList parses the catalogue of magazines
 * for getting actual list of editors and magazines.
 */

public class ParseMagazineList {

    /**
     * parseList parses the file constructs the list of Publishers
     *
     * @return ArrayList<Publication> with the actual list of magazines.
     */
    public static ArrayList<Publication> parseList() {
        // The code parameter is empty, so the request asks for the whole magazine list.
        String requestText = "https://api.publishlike.com/v2/download2.php?code=&type=magazineslist_xml";
        String xmlPath = Dependence.MAGAZINE_LIST_PATH;
        ArrayList<Publication> publications = new ArrayList<Publication>();

        try {
            XmlPullParser xpp = XmlParserUtils.prepareXppForXmlResult(requestText, xmlPath);

            // Unlike the issue parsers, this returns null on failure, so callers must tell null
            // apart from an empty list.
            if (xpp == null) {
                return null;
            }

            // The last opened tag name, not text content. It is cleared at end tags, so the
            // whitespace between elements is matched against no tag.
            String tagName = "";

            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xpp.getEventType()) {
                    case XmlPullParser.START_TAG:
                        tagName = xpp.getName();
                        if (tagName.equals("publication")) {
                            publications.add(new Publication());
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Fields go into the latest publication. An id, name or editor_email tag
                        // that comes before any publication tag throws IndexOutOfBoundsException,
                        // which is not caught here.
                        if (tagName.equals("id") && xpp.getText() != null && !xpp.getText().equals("\n")) {
                            publications.get(publications.size() - 1).hash = xpp.getText();
                        }
                        if (tagName.equals("name") && xpp.getText() != null && !xpp.getText().equals("\n")) {
                            publications.get(publications.size() - 1).name = xpp.getText();
                        }
                        if (tagName.equals("editor_email") && xpp.getText() != null && !xpp.getText().equals("\n")) {
                            publications.get(publications.size() - 1).editor_email = xpp.getText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tagName = "";
                        break;
                    default:
                        break;
                }
                xpp.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }

        return publications;
    }
}
