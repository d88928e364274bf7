/*
 * Drives ImageViewerActivity under Robolectric: each test opens it with some intent through open,
 * then checks its views, dialogs, the activities it starts or the files it writes. The picture is
 * a fresh 64 by 48 PNG made before every test, and two small content providers serve it by content
 * URI. The conversion tests follow the picture into a Word file and back through DisplayWeb, and
 * the last two tests check that an uncaught exception and a blocked main thread both end in
 * CrashActivity. Watchdogs are stopped after every test.
 */
package com.evtevio.docxread.docxreader;

import static com.evtevio.docxread.docxreader.TestSupport.convertedDocx;
import static com.evtevio.docxread.docxreader.TestSupport.entry;
import static com.evtevio.docxread.docxreader.TestSupport.finishTasks;
import static com.evtevio.docxread.docxreader.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {

    /**
     * Application the activities run in; started activities and the Billing preferences are read
     * from it.
     */
    Application app = RuntimeEnvironment.getApplication();
    File picture;

    @Before
    public void makePicture() throws Exception {
        // The 64 by 48 size is what assertShows checks, so a shown bitmap of that size proves the
        // picture was decoded.
        picture = TestSupport.picture("photo.png", 64, 48);
    }

    @After
    public void stopWatchdogs() {
        // Runs after every test, so no watchdog keeps ticking into the next one.
        TestSupport.stopWatchdogs();
    }

    ImageViewerActivity open(Intent intent) throws Exception {
        // setup runs create, start and resume; finishTasks then lets background loading finish so
        // the views hold its results.
        ImageViewerActivity activity = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        finishTasks();
        return activity;
    }

    static Intent byPath(String path) {
        return new Intent().putExtra("filePath", path);
    }

    void assertShows(ImageViewerActivity activity, String name) {
        assertEquals(name, ((TextView) activity.findViewById(R.id.filname)).getText().toString());
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img)).getDrawable()).getBitmap();
        assertEquals(64, bitmap.getWidth());
        assertEquals(48, bitmap.getHeight());
    }

    @Test
    public void opensPictureByFileUriContentUriAndPath() throws Exception {
        // A file URI: the shown name comes from the file itself.
        assertShows(open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(picture), "image/png")), "photo.png");

        // Registers MediaProvider under the media authority; for a content URI the screen shows
        // attachment.png, and that file must end up byte for byte equal to the picture.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Uri content = Uri.parse("content://media/external/images/media/12");
        assertShows(open(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "image/png")), "attachment.png");
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(TestSupport.externalFile("attachment.png").toPath()));

        // The filePath extra is the third way in, with no action or data.
        assertShows(open(byPath(picture.getPath())), "photo.png");

        // a provider that names no file path: no DATA column, or no row
        Robolectric.setupContentProvider(BareProvider.class, "bare");
        assertShows(open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://bare/title"), "image/png")), "attachment.png");
        assertShows(open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://bare/_data"), "image/png")), "attachment.png");
    }

    /** Its cursor has one column, named by the URI's last segment, and no row. */
    public static class BareProvider extends MediaProvider {

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The column is named by the URI's last segment and no row is added, so any read finds
            // nothing.
            return new MatrixCursor(new String[] {uri.getLastPathSegment()});
        }
    }

    /** Serves the picture as the media store does: its path in the DATA column, and its bytes. */
    public static class MediaProvider extends ContentProvider {

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded, so it can be registered and queried.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores the URI and arguments: every query answers one row whose DATA holds the
            // external photo.png path.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {TestSupport.externalFile("photo.png").getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens read-only whatever mode is asked for, since the tests only read.
            return ParcelFileDescriptor.open(TestSupport.externalFile("photo.png"), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * The provider writes nothing: insert, delete and update answer null or zero.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void missingPictureShowsItsNameAndNoPicture() throws Exception {
        // A path to a file that does not exist: the name still comes from the path, but no
        // drawable is set.
        ImageViewerActivity activity = open(byPath(picture.getParent() + "/gone.png"));
        assertEquals("gone.png", ((TextView) activity.findViewById(R.id.filname)).getText().toString());
        assertNull(((ImageView) activity.findViewById(R.id.img)).getDrawable());

        // started with no file at all: an empty screen, and no crash report
        activity = open(new Intent());
        assertEquals("", ((TextView) activity.findViewById(R.id.filname)).getText().toString());
        // An empty intent must not start any activity, CrashActivity included.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void infoDialogSharesThroughFileProvider() throws Exception {
        // infox1 opens the file-info dialog, titled with the file name.
        open(byPath(picture.getPath())).findViewById(R.id.infox1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("photo.png", text(dialog, androidx.appcompat.R.id.alertTitle));
        String message = text(dialog, android.R.id.message);
        assertTrue(message, message.startsWith("Last modified: "));
        assertTrue(message, message.contains("Path: " + picture.getAbsolutePath()));
        // The size is whole kilobytes by integer division: a 3000-byte picture reads Size: 2 KB.
        assertTrue(message, message.contains("Size: " + picture.length() / 1024 + " KB"));

        // The positive button shares the picture: the chooser wraps an intent whose stream is a
        // content URI under the app's provider authority, not a file URI.
        TestSupport.press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.evtevio.docxread.docxreader.provider", stream.getAuthority());
    }

    @Test
    public void pictureToWordOpensInDisplayWeb() throws Exception {
        ImageViewerActivity activity = open(byPath(picture.getPath()));
        activity.findViewById(R.id.convert2docx).performClick();
        // queued behind the convert task: the Word file must be whole once that task has ended
        FutureTask<byte[]> whenConverted = new FutureTask<byte[]>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return entry(convertedDocx(), "word/media/image1.png");
            }
        });
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this one reads the Word file
        // only after the convert task; the 20-second get fails the test rather than hanging if
        // conversion stalls.
        AsyncTask.SERIAL_EXECUTOR.execute(whenConverted);
        byte[] pictureBytes = Files.readAllBytes(picture.toPath());
        assertArrayEquals(pictureBytes, whenConverted.get(20, TimeUnit.SECONDS));
        // finishTasks then runs what the conversion left for the main thread.
        finishTasks();

        File docx = convertedDocx();
        // The file name carries the activity's convnum counter.
        assertEquals("converted" + activity.convnum + ".docx", docx.getName());
        // openConverted yields the intent that opens the new file; it must flag hasdocx, and
        // DisplayWeb started with it must show the same picture bytes, closing the round trip.
        Intent open = TestSupport.openConverted(docx);
        assertEquals("true", open.getStringExtra("hasdocx"));
        DisplayWeb web = Robolectric.buildActivity(DisplayWeb.class, open).setup().get();
        finishTasks();
        assertEquals(docx.getName(), web.getTitle().toString());
        assertTrue(shadowOf(web.webView).getLastLoadDataWithBaseURL().data.contains(
                "<img src=\"data:image/png;base64," + Base64.encodeToString(pictureBytes, Base64.NO_WRAP) + "\">"));
    }

    /** The host has no print service: this records the job that the app hands to it. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {

        /**
         * Static so the test can read it outside the shadow; it stays null until print is called.
         */
        static String jobName;

        /**
         * Replaces PrintManager.print: it keeps the job name and hands back no job.
         */
        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = printJobName;
            return null;
        }
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void toPdfLoadsPictureAndPrints() throws Exception {
        ImageViewerActivity activity = open(byPath(picture.getPath()));
        // Runs the WebView client's load callbacks once before the click; printing must still wait
        // for the page the click loads.
        shadowOf(activity.wv).performSuccessfulPageLoadClientCallbacks();
        activity.findViewById(R.id.convert2pdf).performClick();
        // The click loads HTML whose img points at the picture by file URI.
        assertTrue(shadowOf(activity.wv).getLastLoadDataWithBaseURL().data.contains("src=\"file://" + picture.getPath() + "\""));
        assertNull("printed before the page had loaded", RecordingPrintManager.jobName);
        // The print happens only once queued main-thread work runs, here by idling the looper, and
        // no toast is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Document Reader Document", RecordingPrintManager.jobName);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backShowsAdOnceToUnpaidUsersOnly() throws Exception {
        ImageViewerActivity activity = open(byPath(picture.getPath()));
        // shown counts how often the ad was displayed.
        InterstitialAd ad = ReflectionHelpers.getField(activity, "mInterstitialAd");
        assertTrue(ad.isLoaded());
        activity.onBackPressed();
        // Two back presses show the ad only once, and the activity finishes.
        activity.onBackPressed();
        assertEquals(1, ad.shown);
        assertTrue(activity.isFinishing());

        // commit writes synchronously, so the next activity reads paid 1 and shows no ad on back.
        app.getSharedPreferences("Billing", 0).edit().putInt("paid", 1).commit();
        activity = open(byPath(picture.getPath()));
        activity.onBackPressed();
        assertEquals(0, ReflectionHelpers.<InterstitialAd>getField(activity, "mInterstitialAd").shown);
    }

    @Test
    public void uncaughtExceptionShowsCrashActivity() throws Exception {
        open(byPath(picture.getPath()));
        // A thread that throws reaches the installed uncaught-exception handler; join makes sure
        // it has run before the checks.
        Thread failing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("page missing");
            }
        });
        failing.start();
        failing.join();

        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), crash.getComponent().getClassName());
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        CrashActivity activity = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
        String shown = ((TextView) activity.findViewById(R.id.errortext)).getText().toString();
        // printStackTrace starts with the exception's toString, its class name then its message.
        assertTrue(shown, shown.startsWith("java.lang.IllegalStateException: page missing"));
    }

    @Test
    public void blockedMainThreadReportsToCrashActivity() throws Exception {
        open(byPath(picture.getPath()));
        // The main looper is not idled from here on: the watchdogs' ticks stay unanswered.
        List<Intent> started = new ArrayList<Intent>();
        Intent report = null;
        // Polls every 100 ms for up to 20 seconds, draining every started intent; if no report
        // comes, the list of all started intents is the failure message.
        long end = System.currentTimeMillis() + 20000;
        while (report == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                started.add(intent);
                // the listener's report: CrashHandler's own reports start a new task
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
                    report = intent;
                }
            }
        }
        assertNotNull(started.toString(), report);
        assertEquals(CrashActivity.class.getName(), report.getComponent().getClassName());
        // The watchdog's report text names Application Not Responding.
        assertTrue(report.getStringExtra("errorx").contains("Application Not Responding"));

        // With no errorx extra at all, CrashActivity shows an empty text.
        CrashActivity empty = Robolectric.buildActivity(CrashActivity.class).setup().get();
        assertEquals("", ((TextView) empty.findViewById(R.id.errortext)).getText().toString());
    }
}
