/*
 * Turns a server reply into a list of issue IDs by pulling every non-blank text node out of the
 * XML, trimmed and in document order, whatever tag encloses it. For example, a reply whose only
 * text is " 12 " inside an issueID element gives ["12"].
 */
package com.evvirel.billing.subscriptions;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SubscriptionIssuesParser {

  public final static String ROOT_TAG = "subscription_issues_list";
  public final static String ISSUE_TAG = "issueID";
  private String input = null;

  public SubscriptionIssuesParser(String xml) {
    input = xml;
  }

  public ArrayList<String> parseIssuesArray() {
    ArrayList<String> issues = new ArrayList<>();
    // The literal reply "false" maps to null, which is not the same as an empty list; a null input
    // throws here.
    if (input.equals("false"))
      return null;
    try {
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(new StringReader(input));

      // A parse error breaks out of the loop, but the IDs collected before it are still returned.
      while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
        if (parser.getEventType() == XmlPullParser.TEXT && parser.getText() != null
            && !parser.getText().trim().equals("")) {
          issues.add(parser.getText().trim());
        }
        parser.next();
      }
    } catch (XmlPullParserException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return issues;
  }

}
