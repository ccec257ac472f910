// Stand-in for the device's SAX parser (Expat through JNI, which the host lacks): a Robolectric shadow of android.util.Xml.parse(String, ContentHandler) over the JDK's own SAX parser.
package com.solteto.vinograd.host;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Only the String form is shadowed (DocumentMedia and DocumentInfo call it). As on the device the
 * reader is namespace aware, so android.sax's RootElement finds its elements by local name, and
 * any failure reaches the caller as a SAXException.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (IOException | ParserConfigurationException e) {
            throw new AssertionError(e);
        }
    }
}
