/*
 * Tests PdfToImage and the CloudViewer it hands PDFs to, under Robolectric's native graphics so
 * that PDFs really render. However PdfToImage is opened, by file URI, content URI, document URI or
 * filePath extra, it must start CloudViewer with a path and finish. The other tests cover its page
 * images and Word conversion, the page lock, full screen, the menu and bar buttons, scanning, ads
 * and the remove-ads purchase.
 */
package com.evtevio.docxread.docxreader;

import static com.evtevio.docxread.docxreader.TestSupport.convertedDocx;
import static com.evtevio.docxread.docxreader.TestSupport.entry;
import static com.evtevio.docxread.docxreader.TestSupport.finishTasks;
import static com.evtevio.docxread.docxreader.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfToImageTest {

    Application app = RuntimeEnvironment.getApplication();

    PdfToImage open(Intent intent) throws Exception {
        // setup then finishTasks, so background work is done before a test reads fields such as
        // imageFiles.
        PdfToImage activity = Robolectric.buildActivity(PdfToImage.class, intent).setup().get();
        finishTasks();
        return activity;
    }

    static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf");
    }

    static Intent byPath(File pdf) {
        return new Intent().putExtra("filePath", pdf.getPath());
    }

    /** The CloudViewer intent that the screen started, checked to name the path. */
    static Intent cloudViewer(PdfToImage activity, String path) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next start
        // in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CloudViewer.class.getName(), intent.getComponent().getClassName());
        assertEquals(path, intent.getStringExtra("filePath"));
        return intent;
    }

    static void assertHandsOn(PdfToImage activity, String path) {
        // fname must be the bare file name, and the screen must finish after handing on.
        assertEquals(new File(path).getName(), cloudViewer(activity, path).getStringExtra("fname"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void handsPdfToCloudViewerFromEveryKindOfStart() throws Exception {
        File pdf = TestSupport.pdf("report.pdf", 1);
        // A file URI hands on its own path.
        assertHandsOn(open(view(Uri.fromFile(pdf))), pdf.getPath());

        Uri content = Uri.parse("content://downloads/public_downloads/7");
        // The content URI is served from the PDF's stream; the screen copies it to attachment.pdf
        // in external storage and hands on that path.
        shadowOf(app.getContentResolver()).registerInputStream(content, new FileInputStream(pdf));
        assertHandsOn(open(view(content)), TestSupport.externalFile("attachment.pdf").getPath());
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(TestSupport.externalFile("attachment.pdf").toPath()));

        // A file URI of the document/primary: form must resolve to report.pdf's absolute path.
        assertHandsOn(open(view(Uri.parse("file:///document/primary:report.pdf"))), pdf.getAbsolutePath());
        assertHandsOn(open(byPath(pdf)), pdf.getPath());

        // no file given: the viewer opens empty, with no title
        assertNull(cloudViewer(open(new Intent()), null).getStringExtra("fname"));
    }

    @Test
    public void cloudViewerShowsEveryPageAndNoneOfANonPdf() throws Exception {
        File pdf = TestSupport.pdf("three.pdf", 3);
        // The viewer is started with exactly the intent PdfToImage sent; three pages give three
        // image views.
        CloudViewer viewer = Robolectric.buildActivity(CloudViewer.class, cloudViewer(open(byPath(pdf)), pdf.getPath())).setup().get();
        finishTasks();
        assertEquals("three.pdf", viewer.getTitle().toString());
        assertEquals(3, viewer.pages.getChildCount());

        // Text bytes under a .pdf name: PdfRenderer fails to open them, CloudViewer catches the
        // failure and adds no view.
        File text = TestSupport.write("notes.pdf", "just some words".getBytes());
        viewer = Robolectric.buildActivity(CloudViewer.class, cloudViewer(open(byPath(text)), text.getPath())).setup().get();
        finishTasks();
        assertEquals(0, viewer.pages.getChildCount());
    }

    @Test
    public void pdfPagesToWord() throws Exception {
        PdfToImage activity = open(byPath(TestSupport.pdf("two.pdf", 2)));
        // imageFiles holds one picture per page in order; they must become image1 and image2 of
        // the Word file.
        byte[] first = Files.readAllBytes(activity.imageFiles.get(0).toPath());
        byte[] second = Files.readAllBytes(activity.imageFiles.get(1).toPath());
        activity.findViewById(R.id.pdftoword).performClick();
        // the Word file is named and offered only once the zip task has written it
        assertFalse(TestSupport.externalFile("DocxReader").exists());
        finishTasks();

        File docx = convertedDocx();
        assertArrayEquals(first, entry(docx, "word/media/image1.png"));
        assertArrayEquals(second, entry(docx, "word/media/image2.png"));
        TestSupport.openConverted(docx);
    }

    @Test
    public void moreThanTwentyPagesAreLocked() throws Exception {
        // 21 pages is one over the twenty-page limit, so the click shows the Locked dialog instead
        // of converting.
        open(byPath(TestSupport.pdf("long.pdf", 21))).findViewById(R.id.pdftoword).performClick();
        assertEquals("Locked", text((AlertDialog) ShadowDialog.getLatestDialog(), androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void fullScreenUntilBack() throws Exception {
        PdfToImage activity = open(byPath(TestSupport.pdf("report.pdf", 1)));
        activity.findViewById(R.id.fullscr).performClick();
        // fullscr hides the fsr bar and sets the window's full-screen flag; back undoes both and
        // resets the static fullScreenMode to 0.
        assertEquals(View.GONE, activity.findViewById(R.id.fsr).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fsr).getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(0, PdfToImage.fullScreenMode);
    }

    @Test
    public void barAndMenuOpenTheViewerAndShare() throws Exception {
        File pdf = TestSupport.pdf("report.pdf", 1);
        PdfToImage activity = open(byPath(pdf));
        // Opening already starts one viewer; the cloudread button and the action_settings menu
        // item each start another.
        cloudViewer(activity, pdf.getPath());
        activity.findViewById(R.id.cloudread).performClick();
        cloudViewer(activity, pdf.getPath());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        cloudViewer(activity, pdf.getPath());

        shadowOf(activity).clickMenuItem(R.id.sharefil);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // a file:// URI would end the app as it leaves it (Android 7 and later)
        Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream must be a content URI of the app's provider.
        assertEquals("content://com.evtevio.docxread.docxreader.provider", stream.getScheme() + "://" + stream.getAuthority());
    }

    @Test
    public void scanOpensStoreWhenOnlineElseAsks() throws Exception {
        PdfToImage activity = open(byPath(TestSupport.pdf("report.pdf", 1)));
        // Drops the viewer started on open, so the next intent is the scan's.
        shadowOf(activity).getNextStartedActivity();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network makes scan open a market URI; with no active network it asks
        // instead, in a dialog whose message starts with the pdfscan1 text.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.findViewById(R.id.scan).performClick();
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.scan).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = text(dialog, android.R.id.message);
        assertTrue(message, message.startsWith(app.getString(R.string.pdfscan1)));
    }

    @Test
    public void loadedAdShowsSevenSecondsLater() throws Exception {
        PdfToImage activity = open(byPath(TestSupport.pdf("report.pdf", 1)));
        InterstitialAd ad = ReflectionHelpers.getField(activity, "interstitialAd");
        // adState 2 with shown 0: the ad has loaded but waits; idleFor moves the paused main
        // looper on seven seconds, running the delayed show.
        assertEquals(2, activity.adState);
        assertEquals(0, ad.shown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(1, ad.shown);
    }

    @Test
    public void removeAdsAnswersUnpaidUnlessAPurchaseIsReported() throws Exception {
        PdfToImage activity = open(byPath(TestSupport.pdf("report.pdf", 1)));
        // Without a purchase, adblock shows no toast and paid stays 0 in Billing.
        activity.findViewById(R.id.adblock).performClick();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.getSharedPreferences("Billing", 0).getInt("paid", 0));

        // Reporting the remove-ads product id, with null details, stores paid 1 and toasts the
        // success text.
        activity.onProductPurchased("removeadsdocxreader5481", null);
        assertEquals(1, app.getSharedPreferences("Billing", 0).getInt("paid", 0));
        assertEquals("Purchase successful: ads removed", ShadowToast.getTextOfLatestToast());
    }
}
