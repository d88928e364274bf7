/*
 * Builds a small .docx by hand, opens it in DisplayWeb and checks the title and the HTML last
 * loaded into its WebView: paragraphs in document order, escaped text, and the picture inlined as
 * a base64 data URI.
 */
package com.evtevio.docxread.docxreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DisplayWebTest {

    /**
     * Each putNextEntry closes the previous entry, so no closeEntry is needed; zip.close ends the
     * last one.
     */
    static void put(ZipOutputStream zip, String name, byte[] bytes) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
    }

    @Test
    public void showsParagraphsInOrderAndThePicture() throws Exception {
        byte[] picture = Files.readAllBytes(TestSupport.picture("photo.png", 8, 8).toPath());
        File docx = TestSupport.externalFile("letter.docx");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(docx));
        // Uses the w, r and a prefixes as Word does; DisplayWeb matches local names and the r
        // namespace URI, so other prefixes would parse the same.
        put(zip, "word/document.xml", ("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
                + " xmlns:r=\"" + DisplayWeb.RELATIONSHIPS + "\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><w:body>"
                + "<w:p><w:r><w:t>Dear reader &amp; friend,</w:t></w:r></w:p>"
                + "<w:p><w:r><w:drawing><a:blip r:embed=\"rId4\"/></w:drawing></w:r></w:p>"
                + "<w:p><w:r><w:t>Yours, </w:t></w:r><w:r><w:t>the writer</w:t></w:r></w:p>"
                + "</w:body></w:document>").getBytes(StandardCharsets.UTF_8));
        // Maps rId4, the blip's embed id, to media/image1.png, which DisplayWeb reads as
        // word/media/image1.png.
        put(zip, "word/_rels/document.xml.rels", ("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                + "<Relationship Id=\"rId4\" Type=\"" + DisplayWeb.RELATIONSHIPS + "/image\" Target=\"media/image1.png\"/>"
                + "</Relationships>").getBytes(StandardCharsets.UTF_8));
        put(zip, "word/media/image1.png", picture);
        zip.close();

        Intent intent = new Intent().putExtra("address", docx.getPath()).putExtra("name", "letter.docx").putExtra("hasdocx", "true");
        DisplayWeb activity = Robolectric.buildActivity(DisplayWeb.class, intent).setup().get();
        // The WebView is loaded only in the task's onPostExecute, so the assertions come after
        // finishTasks.
        TestSupport.finishTasks();

        assertEquals("letter.docx", activity.getTitle().toString());
        String html = shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
        // Traced: &amp; is unescaped by the parser and escaped again, the picture sits alone in
        // the second paragraph, and the two runs join as Yours, the writer.
        assertTrue(html, html.contains("<p>Dear reader &amp; friend,</p><p><img src=\"data:image/png;base64,"
                + Base64.encodeToString(picture, Base64.NO_WRAP) + "\"></p><p>Yours, the writer</p>"));
    }
}
