/*
 * Turns a publication's issue list, as PublicationAPI holds it, into a catalogue XML document and
 * writes it to catalogue.xml in that publication's folder under Dependence.BASE_DIR. buildXml
 * emits a catalogue root with one publication element, which carries the id attribute and holds
 * one issue element per entry. saveToFile fetches the list, passes the folder to
 * ContentManager.checkDir and writes the text through ContentManager.writeFile.
 */
package com.evvirel.publishlikeapi;

import android.util.Log;
import android.util.Xml;

import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;

import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class SaveIssuesInfo {

    /**
     * Element and attribute names. hash and id hold the same name: hash names each issue's child
     * element, and id names the publication's attribute.
     */
    private String issue = "issue";
    private String hash = "id";
    private String title = "title";
    private String month = "month";
    private String year = "year";
    private String headline = "headline";
    private String price = "price";
    private String description = "story";
    private String issueNum = "issuenum";
    private String favorite = "favorite";
    private String state = "statusOfIssue";
    private String publication = "publication";
    private String id = "id";
    private String date = "date";

    /**
     * Writes the catalogue in the element names that the local parser reads. Any exception yields
     * an empty string, which saveToFile does not write out.
     */
    private String buildXml(ArrayList<IssueInfo> issuesInfo, String publication) {
        // Output collects in a StringWriter and comes back as one string, so nothing reaches disk
        // unless the whole document builds.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "catalogue");
            // The publication element gets its id attribute and an empty title before the issues.
            serializer.startTag("", this.publication);
            serializer.attribute("", this.id, publication);
            serializer.startTag("", title);
            serializer.endTag("", title);

            for (IssueInfo issuesItem : issuesInfo) {
                serializer.startTag("", issue);
                    // Each issue writes its fields in a fixed order. A null title, month, year,
                    // headline, description or number is written as an empty element.
                    serializer.startTag("",hash);
                    serializer.text(issuesItem.hash);
                    serializer.endTag("",hash);

                    serializer.startTag("", this.title);
                        serializer.text(issuesItem.title == null ? "" : issuesItem.title);
                    serializer.endTag("", this.title);

                    serializer.startTag("", this.price);
                        serializer.text(issuesItem.price);
                    serializer.endTag("", this.price);

                    serializer.startTag("", month);
                        serializer.text(issuesItem.month == null ? "" : issuesItem.month);
                    serializer.endTag("", month);

                    serializer.startTag("", year);
                        serializer.text(issuesItem.year == null ? "" : issuesItem.year);
                    serializer.endTag("", year);

                    serializer.startTag("", headline);
                        serializer.text(issuesItem.headline == null ? "" : issuesItem.headline);
                    serializer.endTag("", headline);

                    serializer.startTag("", description);
                        serializer.text(issuesItem.description == null ? "" : issuesItem.description);
                    serializer.endTag("", description);

                    serializer.startTag("", issueNum);
                        serializer.text(issuesItem.number == null ? "" : issuesItem.number);
                    serializer.endTag("", issueNum);

                    serializer.startTag("", favorite);
                        // Values that are not text go through String.valueOf, so favorite true
                        // becomes "true" and a status of 3 becomes "3".
                        serializer.text(String.valueOf(issuesItem.favorite));
                    serializer.endTag("", favorite);

                    serializer.startTag("", state);
                        serializer.text(String.valueOf(issuesItem.statusOfIssue));
                    serializer.endTag("", state);

                    serializer.startTag("", date);
                        serializer.text(String.valueOf(issuesItem.date));
                        Log.d("Data Save", "=" + issuesItem.date);
                    serializer.endTag("", date);

                serializer.endTag("", issue);
            }
            serializer.endTag("", this.publication);
            serializer.endTag("", "catalogue");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Saves the current publication named by Dependence.PUB_ID. The result is true whatever the
     * write did.
     */
    public boolean saveToFile() {
        saveToFile(Dependence.PUB_ID);
        return true;
    }

    /**
     * Reads the list from PublicationAPI, so the publication must be registered there, since
     * getPublication uses the lookup result without a null check. With BASE_DIR "/sd/app/" and
     * publication "p1", the file is "/sd/app/p1/catalogue.xml".
     */
    public void saveToFile(String publication) {
        String issueInfoXml = buildXml(PublicationAPI.getInstance().getPublication(publication), publication);
        String path = Dependence.BASE_DIR + publication + "/";

        ContentManager.checkDir(path);
        // A catalogue that could not be built leaves the saved one as it is.
        if (issueInfoXml.isEmpty()) return;
        ContentManager.writeFile(issueInfoXml, path + "catalogue.xml");
    }

}
