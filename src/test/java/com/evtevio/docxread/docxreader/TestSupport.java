/*
 * Helpers for the Robolectric tests. They write input files to external storage, read back
 * converted output, and drive the app's background work and dialogs on the main looper.
 * finishTasks and press both idle the main looper, so callbacks posted to it run before the test
 * checks anything. openConverted builds on press to accept the conversion dialog and capture the
 * activity it starts. It reads whatever dialog was shown last, so the work that shows that dialog
 * must have finished first, which finishTasks waits for.
 */
package com.evtevio.docxread.docxreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.anrwatchdog.ANRWatchDog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/** Files that the tests open, and waiting for the screens' background work. */
final class TestSupport {

    /** Waits until every AsyncTask queued so far has ended, with its onPostExecute run. */
    static void finishTasks() throws Exception {
        // An empty task queued behind everything already on the serial executor, which runs tasks
        // one at a time in order; once it is done, every earlier task's background work has ended.
        FutureTask<Void> marker = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
            }
        }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        // Idling inside the loop lets results the tasks post, such as onPostExecute, run
        // meanwhile. After 20 seconds the loop stops waiting without failing, and the test's own
        // checks must catch the hang.
        long end = System.currentTimeMillis() + 20000;
        while (!marker.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs whatever the final tasks posted just before the marker completed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a dialog's button; AppCompat hands the press on through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses Open on the conversion's dialog; gives the DisplayWeb intent, checked to name docx. */
    static Intent openConverted(File docx) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Conversion complete", text(dialog, androidx.appcompat.R.id.alertTitle));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // getNextStartedActivity removes the recorded intent and gives null when none was started,
        // and then the next line throws NullPointerException.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DisplayWeb.class.getName(), open.getComponent().getClassName());
        assertEquals(docx.getPath(), open.getStringExtra("address"));
        return open;
    }

    /**
     * Throws NullPointerException if the dialog has no view with this id, and ClassCastException
     * if that view is not a TextView.
     */
    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Ends the ANR watchdogs that ImageViewerActivity started, so none reports into a later test. */
    static void stopWatchdogs() {
        // Scans every live thread in the JVM. ANRWatchDog is a Thread subclass, so each watchdog
        // is found by its type and interrupted directly.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ANRWatchDog) {
                thread.interrupt();
            }
        }
    }

    static File externalFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /** A PNG picture of noise, width x height, in external storage. */
    static File picture(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The fixed seed 7 gives the same pixels, and so the same PNG bytes, on every run.
        Random random = new Random(7);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        File file = externalFile(name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** A PDF of the given pages in external storage; page i is 200 + i points wide. */
    static File pdf(String name, int pages) throws IOException {
        // Objects 1 and 2 are the catalog and the page tree, and the pages are objects 3 onward.
        // For example, pdf(name, 2) writes objects 3 and 4 with MediaBoxes of 200x300 and 201x300.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Count " + pages + " >> endobj\n");
        for (int i = 0; i < pages; i++) {
            pdf.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 ")
                    .append(200 + i).append(" 300] >> endobj\n");
        }
        // ISO-8859-1 maps each char to exactly one byte, the same charset ShadowPdfRenderer
        // decodes with.
        return write(name, pdf.append("trailer << /Root 1 0 R >>\n%%EOF\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    static File write(String name, byte[] bytes) throws IOException {
        File file = externalFile(name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    static byte[] entry(File zip, String name) throws IOException {
        ZipFile zipFile = new ZipFile(zip);
        // For a name not in the archive, getEntry gives null, which getInputStream rejects with
        // NullPointerException.
        InputStream in = zipFile.getInputStream(zipFile.getEntry(name));
        byte[] bytes = in.readAllBytes();
        zipFile.close();
        return bytes;
    }

    /** The one converted Word file in DocxReader/. */
    static File convertedDocx() {
        // listFiles gives null when the folder is missing, so the length check then throws
        // NullPointerException instead of the AssertionError.
        File[] files = externalFile("DocxReader").listFiles();
        if (files.length != 1) {
            throw new AssertionError(files.length + " files in DocxReader");
        }
        return files[0];
    }
}
