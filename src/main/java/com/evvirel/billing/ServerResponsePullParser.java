/*
 * Reads an XML server response from the given stream and returns a map with the text of the
 * hashToken and issueId elements, whose tag names are matched ignoring case. If an element is
 * missing, its key is left out of the map. The stream is consumed and closed, so parse can only be
 * used once.
 */
package com.evvirel.billing;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerResponsePullParser {

	private InputStream document = null;
	public final static String HASHTOKEN = "hashToken";
	public final static String ISSUEID = "issueId";

	public ServerResponsePullParser(InputStream parsedDocument) {

		document = parsedDocument;

	}

	public HashMap<String, String> parse()
			throws XmlPullParserException, IOException {

		HashMap<String, String> response = new HashMap<String, String>();

		XmlPullParser parser = Xml.newPullParser();

		int event;
		// A null encoding lets the parser detect the encoding from the document.
		parser.setInput(document, null);
		event = parser.getEventType();

		while (event != XmlPullParser.END_DOCUMENT) {

			switch (event) {

			case XmlPullParser.START_TAG:

				if (HASHTOKEN.equalsIgnoreCase(parser.getName())) {

					// nextText takes the element's text. If the tag repeats, later text overwrites
					// earlier text, so the last value wins.
					response.put(HASHTOKEN, parser.nextText());

				} else if (ISSUEID.equalsIgnoreCase(parser.getName())) {

					response.put(ISSUEID, parser.nextText());

				}

			}

			event = parser.next();

		}

		// Close the input stream.
		document.close();
		return response;

	}
}
