/*
 * Renders a PDF file page by page into bitmaps on a background task, then stacks them as image
 * views in the pages layout once rendering ends. onCreate sets the optional title and starts the
 * task with the filePath extra. doInBackground calls renderPage for each index in order, and
 * onPostExecute, on the main thread, adds one ImageView per bitmap.
 */
package com.evtevio.docxread.docxreader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows every page of the PDF in the extra filePath, one under another; the extra fname is the
 * title.
 */
public class CloudViewer extends AppCompatActivity {

    LinearLayout pages;

    /** Renders one page of an open PDF into a new bitmap of the page's size, on white. */
    static Bitmap renderPage(PdfRenderer renderer, int index) {
        // PdfRenderer keeps only one page open at a time, so the page is closed before returning
        // and the next index can be opened; the bitmap is sized in the page's points, one pixel
        // each.
        PdfRenderer.Page page = renderer.openPage(index);
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap starts transparent and rendering draws over what is there, so the
        // fill gives each page a white ground wherever it draws nothing.
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
        return bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_viewer);
        pages = (LinearLayout) findViewById(R.id.pages);
        if (getIntent().getStringExtra("fname") != null) {
            setTitle(getIntent().getStringExtra("fname"));
        }
        new RenderTask().execute(getIntent().getStringExtra("filePath"));
    }

    class RenderTask extends AsyncTask<String, Void, List<Bitmap>> {

        @Override
        protected List<Bitmap> doInBackground(String... paths) {
            List<Bitmap> bitmaps = new ArrayList<Bitmap>();
            // Any failure, such as a null extra, a missing file or bytes that are not a PDF, lands
            // in the catch; the list keeps the pages rendered before it, so a non-PDF shows no
            // pages at all.
            try {
                PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(paths[0]), ParcelFileDescriptor.MODE_READ_ONLY));
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    bitmaps.add(renderPage(renderer, i));
                }
                renderer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmaps;
        }

        @Override
        protected void onPostExecute(List<Bitmap> bitmaps) {
            for (Bitmap bitmap : bitmaps) {
                ImageView pageView = new ImageView(CloudViewer.this);
                pageView.setAdjustViewBounds(true);
                pageView.setImageBitmap(bitmap);
                pages.addView(pageView);
            }
        }
    }
}
