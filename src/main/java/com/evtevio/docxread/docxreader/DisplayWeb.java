/*
 * Converts a .docx file into one HTML string on a background task and loads it into the WebView.
 * The task first reads the relationships part to map picture ids to zip paths, then streams
 * document.xml. Each paragraph becomes a p element, each text element its escaped text, and each
 * picture reference an img whose bytes are inlined as a base64 data URI. onPostExecute hands the
 * finished string to the WebView.
 */
package com.evtevio.docxread.docxreader;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * Shows the Word file in the extra address as plain HTML, titled with the extra name: one
 * paragraph each with its text, each embedded picture an image.
 */
public class DisplayWeb extends AppCompatActivity {

    /**
     * Namespace URI of relationship attributes such as r:embed, used to read a blip's picture id.
     */
    static final String RELATIONSHIPS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_web);
        webView = (WebView) findViewById(R.id.webview);
        setTitle(getIntent().getStringExtra("name"));
        new LoadDocxTask().execute(getIntent().getStringExtra("address"));
    }

    /**
     * Copies one zip entry wholly into memory, reading 1 KB at a time until read returns -1.
     */
    static byte[] readEntry(ZipFile docx, String name) throws Exception {
        InputStream in = docx.getInputStream(docx.getEntry(name));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    class LoadDocxTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... paths) {
            StringBuilder html = new StringBuilder("<html><body>");
            try {
                ZipFile docx = new ZipFile(paths[0]);
                // Relationship ids of the pictures, to their paths in the zip
                Map<String, String> targets = new HashMap<String, String>();
                XmlPullParser rels = Xml.newPullParser();
                // Namespace processing stays off here: Relationship elements carry no prefix, so
                // getName gives the bare name and attributes are read with no namespace. A Target
                // of media/image1.png is stored as word/media/image1.png, since targets are
                // relative to the word folder.
                rels.setInput(docx.getInputStream(docx.getEntry("word/_rels/document.xml.rels")), "UTF-8");
                while (rels.next() != XmlPullParser.END_DOCUMENT) {
                    if (rels.getEventType() == XmlPullParser.START_TAG && rels.getName().equals("Relationship")) {
                        targets.put(rels.getAttributeValue(null, "Id"), "word/" + rels.getAttributeValue(null, "Target"));
                    }
                }
                XmlPullParser document = Xml.newPullParser();
                // With namespaces on, getName returns local names, so w:p, w:t and a:blip match as
                // p, t and blip whatever prefix the file uses.
                document.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                document.setInput(docx.getInputStream(docx.getEntry("word/document.xml")), "UTF-8");
                while (document.next() != XmlPullParser.END_DOCUMENT) {
                    if (document.getEventType() == XmlPullParser.START_TAG) {
                        if (document.getName().equals("p")) {
                            html.append("<p>");
                        } else if (document.getName().equals("t")) {
                            // nextText reads up to the t end tag, so the loop resumes after it;
                            // runs are joined with no separator between them.
                            html.append(TextUtils.htmlEncode(document.nextText()));
                        } else if (document.getName().equals("blip")) {
                            String target = targets.get(document.getAttributeValue(RELATIONSHIPS, "embed"));
                            // The image type is the text after the last dot: word/media/image1.png
                            // gives data:image/png.
                            html.append("<img src=\"data:image/" + target.substring(target.lastIndexOf('.') + 1) + ";base64,"
                                    + Base64.encodeToString(readEntry(docx, target), Base64.NO_WRAP) + "\">");
                        }
                    } else if (document.getEventType() == XmlPullParser.END_TAG && document.getName().equals("p")) {
                        html.append("</p>");
                    }
                }
                docx.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after success or failure alike: an unknown embed id or a missing part cuts
            // the walk short, and the HTML built so far is still closed and shown.
            return html.append("</body></html>").toString();
        }

        @Override
        protected void onPostExecute(String html) {
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }
}
