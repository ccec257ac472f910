/*
 * Reads publication catalogue XML with a pull parser into IssueInfo objects, and restores saved
 * per-issue state onto issues held by PublicationAPI. Both list parsers walk parser events in
 * order, remember the last opened tag name, create an IssueInfo at each issue start tag and write
 * later text into the newest one. The second list parser reads a response string instead of the
 * request URL. parseLocalFile does not build issues; it updates only those that
 * PublicationAPI.getIssueById returns for each id. The constructor sets the publication id,
 * request URL and catalogue path that all three parsers use.
 */
package com.evvirel.publishlikeapi;

import android.util.Log;

import com.evvirel.utils.Dependence;
import com.evvirel.utils.XmlParserUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ParseIssuesInfo parses the information about Issues via XPP
 */

public class ParseIssuesInfo {
    /**
     * Element names compared with the parser's current tag name; changing a value changes which
     * XML element fills the matching IssueInfo field or saved flag.
     */
    private String
            hash           = "id",
            issue          = "issue",
            title          = "title",
            month          = "month",
            year           = "year",
            headline       = "headline",
            price          = "price",
            description    = "story",
            issueNum       = "issuenum",
            favorite       = "favorite",
            state          = "statusOfIssue",
            readyWithoutMedia = "readyWithoutMedia",
            sortDirectTag  = "sort_direct",
            date           = "date";

    /**
     * Stays null until a sort_direct element with non-blank text has been parsed, and keeps its
     * value across later calls.
     */
    private String sortDirect;

    /**
     * The PUB_ID placeholder is replaced by the constructor with the publication id.
     */
    private String requestText = "https://api.publishlike.com/v2/publishlike.api.php?code=PUB_ID&type=xmllist";

    private String publication;
    /**
     * Points at catalogue.xml in the publication's folder under Dependence.BASE_DIR; the list
     * parsers pass it to XmlParserUtils, and parseLocalFile reads it.
     */
    private String xmlPath;

    private String TAG = "MyLog ParseIssuesInfo";

    /**
     * constructor of ParseIssuesInfo
     * @param publication_id - the string of id
     */

    public ParseIssuesInfo(String publication_id){

        // A null id returns before any field is set, leaving publication and xmlPath null and
        // PUB_ID unreplaced in the URL.
        if(publication_id == null){
            return;
        }
        publication = publication_id;
        requestText = requestText.replace("PUB_ID", publication_id);

        xmlPath = Dependence.BASE_DIR + publication_id + "/catalogue.xml";
        Log.d("Data parse", "parseXMLInfoAboutPublication");

    }


    /**
     * parseXMLInfoAboutPublication() parse XML with PullParser and XPP Parser.
     * @return list of IssueInfo's
     **/
    public ArrayList<IssueInfo> parseXMLInfoAboutPublication(boolean localFile) {

        // Builds the issue list from requestText and xmlPath as prepared by XmlParserUtils.
        // Returns an empty list when no parser is prepared, and the issues built so far if parsing
        // stops on an XML or IO error.
        Log.d("Data parse", "parseXMLInfoAboutPublication");
        ArrayList<IssueInfo> infos = new ArrayList<IssueInfo>();

        try {
            XmlPullParser xpp = XmlParserUtils.prepareXppForXmlResult(requestText, xmlPath);

            if (xpp == null){
                return infos;
            }

            // Holds the last start tag name and is never reset at end tags, so text after a
            // closing tag is still matched against that tag; the checks below skip such text only
            // when it is exactly one newline.
            String tagName = "";

            //PullParser setting of XPP
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xpp.getEventType()) {
                    case XmlPullParser.START_TAG:
                        tagName = xpp.getName();
                        //Issue:
                        if (xpp.getName().equals(issue)) {
                            IssueInfo item = new IssueInfo();
                            item.publication = publication;

                            // Every field text that follows is written to the last entry of the
                            // list, so field elements must come after an issue start tag.
                            infos.add(item);
                        }
                        if (xpp.getName().equals(sortDirectTag)) {

                        }

                    // The start tag case has no break, so a start tag event also runs these
                    // checks; each one needs getText to be non-null before it writes anything.
                    case XmlPullParser.TEXT:
                        if (tagName.equals(hash) && xpp.getText() != null && !xpp.getText().equals("\n")) {
                                infos.get(infos.size() - 1).hash = xpp.getText();
                        }

                        if (tagName.equals(title) && infos.size() != 0 && xpp.getText() != null && !xpp.getText().equals("\n")) {
                                infos.get(infos.size() - 1).title = xpp.getText();
                        }

                        if (tagName.equals(month) && xpp.getText() != null && !xpp.getText().equals("\n")) {
                                infos.get(infos.size() - 1).month = xpp.getText();
                        }

                        if (tagName.equals(year) && xpp.getText() != null && !xpp.getText().equals("\n")) {
                                infos.get(infos.size() - 1).year = xpp.getText();
                        }

                        if (tagName.equals(headline) && xpp.getText() != null && !xpp.getText().equals("\n")) {

                                infos.get(infos.size() - 1).headline = xpp.getText();
                        }

                        // The description check also skips text that is exactly two newlines.
                        if (tagName.equals(description) && xpp.getText() != null && !xpp.getText().equals("\n") && !xpp.getText().equals("\n\n")) {
                                infos.get(infos.size() - 1).description = xpp.getText();
                        }

                        if (tagName.equals(issueNum) && xpp.getText() != null && !xpp.getText().equals("\n")) {
                            infos.get(infos.size() - 1).number = xpp.getText();
                        }

                        if (tagName.equals(price) && xpp.getText() != null && !xpp.getText().equals("\n")) {
                            // Only price and date are trimmed; the other fields keep the text
                            // exactly as the parser returns it.
                            infos.get(infos.size() - 1).price = xpp.getText().trim();
                        }

                        if (tagName.equals(date) && xpp.getText() != null && !xpp.getText().equals("\n")) {
                            String d = xpp.getText().trim();
                            // Text that is blank after trimming reaches getDate as an empty
                            // string, which sets the date to the current time.
                            infos.get(infos.size() - 1).date = getDate(d);
                        }

                        // The sort direction is stored on the parser, not on an issue, and is read
                        // back through getSortDirect. Whitespace after its closing tag is skipped.
                        if (tagName.equals(sortDirectTag) && xpp.getText() != null && !xpp.getText().trim().isEmpty()) {
                                sortDirect = xpp.getText();
                        }

                        break;
                    default:
                        break;
                }
                // next() advances one event, and the loop stops at END_DOCUMENT, so the current
                // tag and the newest issue carry across the whole document.
                xpp.next();
            }
            Log.d(TAG, "END_DOCUMENT");

        } catch (XmlPullParserException e) {
            // Errors are only logged and the partial list is returned; other exceptions, such as
            // an index error from a field tag seen before any issue tag, propagate to the caller.
            Log.d(TAG, e.toString());
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        }

        return infos;
    }


    /**
     * Same walk as the method above, but over a response string; it reads no description or sort
     * direction.
     */
    public ArrayList<IssueInfo> parseXmlInfoAboutPublication(String response)
    {
        Log.d("Data parse", "parseXMLInfoAboutPublication 2 ");
        ArrayList<IssueInfo> infos = new ArrayList<IssueInfo>();

        try {

            XmlPullParser xpp = XmlParserUtils.prepareXppFromString(response, xmlPath);

            if (xpp == null){
                return infos;
            }

            String tagName = "";

            //PullParser setting of XPP
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xpp.getEventType()) {
                    case XmlPullParser.START_TAG:
                        tagName = xpp.getName();
                        //Issue:
                        if (xpp.getName().equals(issue)) {
                            IssueInfo item = new IssueInfo();
                            item.publication = publication;

                            infos.add(item);
                        }

                    case XmlPullParser.TEXT:
                        if (tagName.equals(hash) && xpp.getText() != null && !xpp.getText().equals("\n")) {
                            infos.get(infos.size() - 1).hash = xpp.getText();
                        }

                        if (tagName.equals(title) && infos.size() != 0 && xpp.getText() != null && !xpp.getText().equals("\n")) {
                            infos.get(infos.size() - 1).title = xpp.getText();
                        }

                        if (tagName.equals(price) && xpp.getText() != null && !xpp.getText().equals("\n")) {
                            infos.get(infos.size() - 1).price = xpp.getText().trim();
                        }
                        if (tagName.equals(issueNum) && xpp.getText() != null && !xpp.getText().equals("\n")) {
                            infos.get(infos.size() - 1).number = xpp.getText();
                        }

                        if (tagName.equals(month) && xpp.getText() != null && !xpp.getText().equals("\n")) {
                            infos.get(infos.size() - 1).month = xpp.getText();
                        }

                        if (tagName.equals(year) && xpp.getText() != null && !xpp.getText().equals("\n")) {
                            infos.get(infos.size() - 1).year = xpp.getText();
                        }

                        if (tagName.equals(headline) && xpp.getText() != null && !xpp.getText().equals("\n")) {

                            infos.get(infos.size() - 1).headline = xpp.getText();
                        }

                        if (tagName.equals(date) && xpp.getText() != null && !xpp.getText().equals("\n")) {
                            String d = xpp.getText().trim();
                            // A date whose trimmed text is empty is skipped, so the field keeps
                            // its earlier value instead of the current time.
                            if(!"".equals(d)) {
                                Log.d( "Parse= ", d + "getDate(d) " + getDate(d) + " " +infos.get(infos.size() - 1).hash );
                                infos.get(infos.size() - 1).date = getDate(d);
                                Log.d( "Parse", "записалось " + infos.get(infos.size() - 1).date + " " + infos.get(infos.size() - 1).hash );
                            }
                        }

                        break;
                    default:
                        break;
                }
                xpp.next();
            }
            Log.d(TAG, "END_DOCUMENT");

        } catch (XmlPullParserException e) {
            Log.d(TAG, e.toString());
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        }

        return infos;
    }

    /**
     * Parses the pattern yyyy-MM-dd HH:mm:ss in the device's default time zone; null, empty or
     * unparsable text returns the current time, never null.
     */
    public Date getDate(String str) {
        Date date = new Date();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Log.d("Data formatter 1", "=" + formatter.format(date));
        if (!"".equals(str) && str != null) {
            Log.d("Data parse Text()1", "=" + str);
            try {
                // On a parse failure the exception is logged and date keeps the current time set
                // above.
                date = formatter.parse(str);
                Log.d("Data parse Text()", "=" + str + " " + date );
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("Data parse 2", "Exwption =" + e.toString() );
            }
        }
        Log.d("Data formatter 2", "=" + str + " " + formatter.format(date));
        return date;
    }

    /**
     * parseLocalFile() parse the local catalogue file with PullParser and XPP Parser.
     * @return true if this file exist.
     **/
    public boolean parseLocalFile() {

        // Holds the issue found for the last id text; favorite, readyWithoutMedia and status text
        // after it apply to that issue, and text seen while this is null is ignored.
        IssueInfo issueInfo = null;

        try {
            // Reads only the cached catalogue file, with no request URL, so saved flags come from
            // local storage.
            XmlPullParser xpp = XmlParserUtils.prepareXppForLocalFile(xmlPath);

            if (xpp == null){
                return false;
            }

            String tagName = "";

            //PullParser setting of XPP
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xpp.getEventType()) {
                    case XmlPullParser.START_TAG:
                        tagName = xpp.getName();

                        // Unlike the list parsers, the start tag breaks here, so only text events
                        // are checked.
                        break;

                    case XmlPullParser.TEXT:
                        if (tagName.equals(hash)) {
                            issueInfo = PublicationAPI.getInstance().getIssueById(xpp.getText());
                        }

                        if (tagName.equals(favorite) && issueInfo != null) {
                                // Boolean.valueOf gives true only for the text true in any letter
                                // case; any other text gives false.
                                issueInfo.favorite = xpp.getText() != null ? Boolean.valueOf(xpp.getText()) : false;
                        }

                        if (tagName.equals(readyWithoutMedia) && issueInfo != null) {
                                issueInfo.readyWithoutMedia = xpp.getText() != null ? Boolean.valueOf(xpp.getText()) : false;
                        }

                        if (tagName.equals(state) && issueInfo != null && xpp.getText() != null) {
                            // A saved purchase status (0) never replaces a current
                            // ready-for-download status (1): current 1 with saved 0 keeps 1, while
                            // current 0 with saved 2 becomes 2. Text that is not an integer throws
                            // NumberFormatException, which is not caught here.
                            if(issueInfo.statusOfIssue != 1 ||
                                    Integer.valueOf(xpp.getText()) != 0) {
                                issueInfo.statusOfIssue = Integer.valueOf(xpp.getText());
                                }
                        }

                        break;
                    default:
                        break;
                }

                xpp.next();
            }

            Log.d(TAG, "END_DOCUMENT");

        } catch (XmlPullParserException e) {
            Log.d(TAG, e.toString());
            // Updates already applied before the error stay on their issues.
            return false;
        } catch (IOException e) {
            Log.d(TAG, e.toString());
            return false;
        }

        // True means the file was read to the end, even if no issue matched an id.
        return true;
    }

    /**
     * Returns the last sort direction read by parseXMLInfoAboutPublication on this object, or null
     * if none was read.
     */
    public String getSortDirect() {
        return sortDirect;
    }
}
