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
                    bfname = bauthor = bdescription = bpage = false;
                }

                // The section and article flags mark that the next text event belongs to the element
                // just opened, and are cleared after one use: whitespace between tags also triggers
                // this, and that is what creates the section list and the new article. A field's
                // flag holds until its element ends, so text split across several calls is joined.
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
                        indexHashMap.get(currentSectionName).get(indexHashMap.get(currentSectionName).size()  - 1).name += new String(ch, start, length);
                    }

                    if (bauthor) {
                        System.out.println("author: " + new String(ch, start, length));
                        indexHashMap.get(currentSectionName).get(indexHashMap.get(currentSectionName).size()  - 1).author += new String(ch, start, length);
                    }

                    if (bdescription) {
                        new String(ch, start, length);
                        System.out.println("description : " + new String(ch, start, length));
                        indexHashMap.get(currentSectionName).get(indexHashMap.get(currentSectionName).size()  - 1).description += new String(ch, start, length);
                    }

                    if (bpage) {
                        System.out.println("page : " + new String(ch, start, length));
                        indexHashMap.get(currentSectionName).get(indexHashMap.get(currentSectionName).size()  - 1).page += new String(ch, start, length);
                    }
                }
            };

            // Expected location: BASE_DIR + PUB_ID/hash/hash_toc.xml.
            String indexFile = Dependence.BASE_DIR + Dependence.PUB_ID + "/" + hash + "/" + hash + "_toc.xml";
            if(!(new File(indexFile).exists())) {
                // The download runs on a worker thread and the parse below waits for it; if it
                // fails, the parse fails, is logged, and leaves the map empty until the next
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
     * Downloads the contents XML for this hash into the issue folder and waits for it. Failures
     * are only logged and leave no file.
     */
    private void checkIndexContent() throws Exception {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String urlString = "https://api.reader-backend.example/v2/download2.php?code=@HASH&type=one_xml_toc".replace("@HASH", hash);
                    URL url = new URL(urlString);
                    try {
                        HttpURLConnection c = (HttpURLConnection) url.openConnection();
                        c.setRequestMethod("GET");
                        c.setConnectTimeout(5000);
                        c.connect();

                        File file = new File(Dependence.BASE_DIR + Dependence.PUB_ID + "/"+hash);
                        File outputFile = new File(file, hash + "_toc.xml");
                        // The issue folder must already exist; it is not created here. An error
                        // status throws before the file is made, and a copy that fails is deleted.
                        try (InputStream is = c.getInputStream();
                             FileOutputStream fos = new FileOutputStream(outputFile)) {
                            byte[] buffer = new byte[1024];
                            int len1 = 0;
                            // The loop stops when read returns 0 or -1.
                            while ((len1 = is.read(buffer)) > 0) {
                                fos.write(buffer, 0, len1);
                            }
                        } catch (Exception e) {
                            outputFile.delete();
                            throw e;
                        } finally {
                            c.disconnect();
                        }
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
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
    }
}
