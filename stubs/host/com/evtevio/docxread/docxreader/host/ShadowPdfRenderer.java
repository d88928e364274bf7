// Stand-in for Android's PdfRenderer on the Robolectric host only, whose native PDF library the
// host lacks (named in robolectric.properties): it counts the pages of the file (its /Type /Page
// dictionaries), gives each page its /MediaBox size (A4, 595x842, when it has none) and leaves
// the bitmap as it is when a page is rendered.
package com.evtevio.docxread.docxreader.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private final List<int[]> pageSizes = new ArrayList<int[]>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        InputStream in = new FileInputStream(input.getFileDescriptor());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, len);
        }
        String pdf = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF-")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        for (String object : pdf.split("endobj")) {
            if (PAGE.matcher(object).find()) {
                Matcher box = MEDIA_BOX.matcher(object);
                pageSizes.add(box.find()
                        ? new int[] {(int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1))),
                                (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)))}
                        : new int[] {595, 842});
            }
        }
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Any number of pages may be open at once and the index is not checked here. Android's
        // openPage throws IllegalStateException while another page is still open, and
        // IllegalArgumentException for an index outside the document. Here a bad index fails with
        // IndexOutOfBoundsException in the page's constructor.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            size = ((ShadowPdfRenderer) Shadow.extract(renderer)).pageSizes.get(index);
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        /**
         * Checks nothing, while Android's render throws IllegalArgumentException for a bitmap that
         * is not ARGB_8888 or for an unsupported render mode.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
