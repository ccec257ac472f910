package com.evvirel.pdfreader.media.content;

import android.util.Log;

import com.evvirel.pdfreader.AsyncTask;
import com.evvirel.utils.Dependence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads the table of contents from an XML file into section-to-articles lists, in document order.
 */
public class ParseXMLIndex {

    SAXParser saxParser;
    public LinkedHashMap<String, ArrayList<Article>> indexHashMap = new LinkedHashMap<String, ArrayList<Article>>();
    String TAG = "MyLog XMLIndex";
    private String hash;

    public ParseXMLIndex(String hash) {
        this.hash = hash;
        try {
            saxParser = SAXParserFactory.newInstance().newSAXParser();
            DefaultHandler handler = new DefaultHandler() {

                boolean bfname = false;
                boolean bauthor = false;
                boolean bdescription = false;
                boolean bpage = false;
                boolean bsection = false;
                boolean barticle = false;

                // The name of the section currently open. Articles outside any section are stored
                // under "".
                String currentSectionName = "";

                @Override
                public void startElement(String uri, String localName,
                        String qName, Attributes attributes)
                throws SAXException {
                    System.out.println("Start Element :" + qName);
                    if(qName.equalsIgnoreCase("section")) {
                        // The section name is taken from the element's first attribute, whatever
                        // that attribute is called.
                        currentSectionName = attributes.getValue(0);
                        bsection = true;
                    }

                    if(qName.equalsIgnoreCase("article")) {
                        barticle = true;
                    }

                    if (qName.equalsIgnoreCase("name")) {
                        bfname = true;
                    }

                    if (qName.equalsIgnoreCase("author")) {
                        bauthor = true;
                    }

                    if (qName.equalsIgnoreCase("description")) {
                        bdescription = true;
                    }

                    if (qName.equalsIgnoreCase("page")) {
                        bpage = true;
                    }

                }

                @Override
                public void endElement(String uri, String localName, String qName)
                throws SAXException {
                    System.out.println("End Element :" + qName);
                }

                // Each flag marks that the next text event belongs to the element just opened, and
                // it is cleared after one use. If the text is split across several calls, only the
                // first part is kept. Whitespace between tags also triggers this, and that is what
                // creates the section list and the new article.
                @Override
                public void characters(char ch[], int start, int length)
                throws SAXException {
                    if(bsection) {
                        // Putting a section name that already exists replaces its earlier
                        // articles.
                        indexHashMap.put(currentSectionName, new ArrayList<Article>());
                        bsection = false;
                    }
                    if(barticle) {
                        // Fields are always written to the last article of the current section. An
                        // article opened before any section gives a null list here, and the
                        // exception stops the parse.
                        indexHashMap.get(currentSectionName).add(new Article());
                        barticle = false;
                    }

                    if (bfname) {
                        System.out.println("Name : " + new String(ch, start, length));
                        indexHashMap.get(currentSectionName).get(indexHashMap.get(currentSectionName).size()  - 1).name = new String(ch, start, length);
                        bfname = false;
                    }

                    if (bauthor) {
                        System.out.println("author: " + new String(ch, start, length));
                        indexHashMap.get(currentSectionName).get(indexHashMap.get(currentSectionName).size()  - 1).author = new String(ch, start, length);
                        bauthor = false;
                    }

                    if (bdescription) {
                        new String(ch, start, length);
                        System.out.println("description : " + new String(ch, start, length));
                        indexHashMap.get(currentSectionName).get(indexHashMap.get(currentSectionName).size()  - 1).description = new String(ch, start, length);
                        bdescription = false;
                    }

                    if (bpage) {
                        System.out.println("page : " + new String(ch, start, length));
                        indexHashMap.get(currentSectionName).get(indexHashMap.get(currentSectionName).size()  - 1).page = new String(ch, start, length);
                        bpage = false;
                    }
                }
            };

            // Expected location: BASE_DIR + PUB_ID/hash/hash_toc.xml.
            String indexFile = Dependence.BASE_DIR + Dependence.PUB_ID + "/" + hash + "/" + hash + "_toc.xml";
            if(!(new File(indexFile).exists())) {
                // The download runs asynchronously, so the parse below can run before the file
                // exists. It then fails, is logged, and leaves the map empty until the next
                // construction.
                checkIndexContent();
            }
            String filePathStr = "file://" + indexFile;

            saxParser.parse(filePathStr, handler);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Downloads the contents XML for this hash into the issue folder. Failures are only logged.
     */
    private void checkIndexContent() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String urlString = "https://api.reader-backend.example/v2/download2.php?code=@HASH&type=one_xml_toc".replace("@HASH", hash);
                    URL url = new URL(urlString);
                    try {
                        HttpURLConnection c = (HttpURLConnection) url.openConnection();
                        c.setRequestMethod("GET");
                        c.setDoOutput(true);
                        c.setConnectTimeout(5000);
                        c.connect();

                        File file = new File(Dependence.BASE_DIR + Dependence.PUB_ID + "/"+hash);
                        File outputFile = new File(file, hash + "_toc.xml");
                        // The issue folder must already exist; it is not created here.
                        FileOutputStream fos = new FileOutputStream(outputFile);
                        InputStream is = c.getInputStream();
                        byte[] buffer = new byte[1024];
                        int len1 = 0;
                        // The loop stops when read returns 0 or -1. Streams are closed only when
                        // the copy succeeds.
                        while ((len1 = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, len1);
                        }
                        fos.close();
                    } catch (Exception e) {
                        Log.d(TAG, e.toString());
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void params) {
                Log.d(TAG, "checkIndexContent complete");
                super.onPostExecute(params);
            }
        }.execute();
    }
}
