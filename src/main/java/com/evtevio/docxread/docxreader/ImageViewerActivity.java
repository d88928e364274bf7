/*
 * Shows an image picked by path extra or opened by an intent, and offers three actions on it: a
 * file-info dialog with sharing, printing through a WebView, and conversion into a docx.
 * LoadImageTask works out filePath in the background, decodes the bitmap, then wires the buttons
 * on the UI thread. Conversion runs in steps that share files in external storage. The convert
 * button copies the image to image1.png, ConvertTask calls convDoc, and convDoc unpacks the
 * bundled donate1.docx as edited.zip. ZipRewriteTask swaps every entry named like image1.png for
 * that copy before the result is renamed into DocxReader.
 */
package com.evtevio.docxread.docxreader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ImageViewerActivity extends AppCompatActivity {

    /**
     * Temporary name that ZipRewriteTask moves edited.zip to, so the rewritten archive can be
     * written under the original name; it is deleted once the copy finishes.
     */
    File tempFile;

    AssetManager assetMgr;
    WebView wv;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    String fileName;
    TextView fileNameView;
    /**
     * 0 means ads are shown; onCreate sets it to 0 and only the path-extra branch of LoadImageTask
     * reloads it from the "Billing" preferences.
     */
    int paid;
    /**
     * Absolute path of the last converted docx, or empty when convDoc produced nothing;
     * ConvertTask tests it with File.exists, which is false for an empty path.
     */
    String convPath = "";

    private InterstitialAd mInterstitialAd;

    /**
     * Random suffix of the converted file name, shared by convDoc, the result dialog and the
     * intent that opens the file.
     */
    int convnum = 0;
    /**
     * Path of the shown image; it is set by LoadImageTask before any button listener is attached
     * and read by the conversion and print actions.
     */
    String filePath;

    InputStream inputStream;
    ImageView visual, infoX;
    File file;
    Button convdocx, convpdf;

    /**
     * 1 until the interstitial has been shown once by a back press; volatile because onCreate and
     * onBackPressed write it on the UI thread.
     */
    volatile int adCheck;


    Uri fileUri;

    /**
     * Copies the whole stream into a new file at the given absolute path and closes both streams.
     * It returns null when either argument is null or any read or write fails, and convDoc then
     * fails on the null and leaves convPath empty.
     */
    private File createFileFromInputStream(InputStream inputStream, String fileName) {

        // The non-short-circuit | still evaluates both null tests, which is harmless here as
        // neither has side effects.
        if ((inputStream == null) | (fileName == null)) {
            return null;
        }
        try {
            File f = new File(fileName);
            OutputStream outputStream = new FileOutputStream(f);
            byte buffer[] = new byte[1024];
            int length = 0;

            // read returns -1 at end of stream, and 0 only for an empty buffer, so the loop ends
            // at end of data.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();
            inputStream.close();
            return f;
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Deletes files beneath a directory but leaves every directory itself in place, which is why
     * convDoc deletes the top folder again after calling it.
     */
    void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);
        else
            fileOrDirectory.delete();
    }

    /**
     * Byte copy in 1 KB chunks; the nested finally blocks close the output first and then the
     * input, even when a read or write throws, and the IOException still reaches the caller.
     */
    public void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }


    /**
     * Builds a docx from the bundled template with the current image1.png inside it, writes it to
     * DocxReader/converted<convnum>.docx, and sets convPath only if that file exists afterwards.
     * Every exception is caught and printed, so on failure convPath stays empty.
     */
    public void convDoc() {
        convPath = "";
        try {
            // nextInt(7999935) gives 0 to 7999934, so convnum falls in 65 to 7999999; for example
            // a draw of 100 names the file converted165.docx.
            convnum = (new Random().nextInt(7999935)) + 65;
            inputStream = assetMgr.open("donate1.docx");
            File docx = createFileFromInputStream(inputStream, Environment.getExternalStorageDirectory().toString() + "/donate1.docx");
            File zipx = new File(Environment.getExternalStorageDirectory() + "/" + "edited.zip");
            // A docx is a zip archive, so the template is renamed to edited.zip, the fixed name
            // ZipRewriteTask reads and writes.
            docx.renameTo(zipx);
            // The rewrite runs on the thread pool, as this task holds the serial executor, and
            // get() waits until it has written edited.zip, so the rename below moves a whole file.
            new ZipRewriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
            File docFolder = new File(Environment.getExternalStorageDirectory() + "/" + "DocxReader/");
            if (!docFolder.exists())
                docFolder.mkdir();
            File sourceZip = new File(Environment.getExternalStorageDirectory() + "/" + "edited.zip");
            // Same name the result dialog shows and the DisplayWeb intent opens, built from the
            // same convnum.
            File targetDocx = new File(Environment.getExternalStorageDirectory() + "/" + "DocxReader/converted" + convnum + ".docx");


            sourceZip.renameTo(targetDocx);
            // renameTo reports failure by returning false, so existence of the target decides
            // whether convPath is set.
            if (targetDocx.exists()) {
                convPath = Environment.getExternalStorageDirectory() + "/" + "DocxReader/converted" + convnum + ".docx";

            }


            // Clears a scratch folder in the storage root; deleteRecursively empties it and the
            // delete below removes the folder itself.
            File delDoc = new File(Environment.getExternalStorageDirectory() + "/" + "docxtempxxas");
            deleteRecursively(delDoc);
            File tempDoc = new File(Environment.getExternalStorageDirectory() + "/" + "docxtempxxas");
            tempDoc.delete();


        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the DATA column of the first row. If the resolver returns no cursor, no DATA column or
     * no row, it falls back to the path of the fileUri field, not of the argument.
     */
    public String getRealPathFromUri(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            // All three checks must pass before the column is read: a cursor, a DATA column in it,
            // and at least one row.
            if (cursor != null && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0 && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } else
                return fileUri.getPath();
        } finally {
            // The finally block runs after the return value has been read, so the cursor is closed
            // on every path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * On the first back press with a loaded interstitial and paid still 0, the ad is shown.
     * adCheck is then reset whether or not the ad was shown, so a later back press never shows it
     * again; the activity finishes in all cases.
     */
    public void onBackPressed() {
        if (mInterstitialAd != null) {

            if (mInterstitialAd.isLoaded()) {
                if (adCheck != 0) {

                    if (paid == 0)

                        mInterstitialAd.show();

                    adCheck = 0;
                }
            }
        }
        super.onBackPressed();
        finish();
    }

    /**
     * Installs the crash handler for all threads and starts three ANR watchdogs: one with a 5000
     * ms timeout, one that ignores an attached debugger, and one that opens CrashActivity. It then
     * starts loading the image.
     */
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // The default handler is process-wide, so uncaught exceptions on any thread go to
        // CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        setContentView(R.layout.activity_image_viewer);
        paid = 0;
        // Arms the one-time interstitial on back press.
        adCheck = 1;


        ANRWatchDog timeoutWatchDog = new ANRWatchDog(5000);

        timeoutWatchDog.start();

        ANRWatchDog ignoreDebuggerWatchDog = new ANRWatchDog();

        ignoreDebuggerWatchDog.setIgnoreDebugger(true);
        ignoreDebuggerWatchDog.start();

        ANRWatchDog reportingWatchDog = new ANRWatchDog();

        // Reported errors are shown in CrashActivity
        reportingWatchDog.setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(ANRError silentError) {
                try {
                    // The ANRError text is passed as "errorx" only when present; CrashActivity is
                    // started without it otherwise.
                    Intent i = new Intent(ImageViewerActivity.this, CrashActivity.class);
                    if (silentError != null) {
                        i.putExtra("errorx", silentError.toString());
                    }
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();


                }
            }
        });


        reportingWatchDog.start();


        new LoadImageTask().execute();
    }

    /**
     * Initializes the mobile ads SDK off the UI thread; LoadImageTask starts it only when paid is
     * 0, and its result string is not used.
     */
    class AdsInitTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... params) {


            MobileAds.initialize(ImageViewerActivity.this, "ca-app-pub-0000000000000000~0000000000");


            return "You are at PostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }

    }

    /**
     * Resolves which file to show, finds the views, decodes the bitmap in the background, and in
     * onPostExecute shows the name and image and attaches every button listener. The listeners
     * read filePath and file, so they rely on this task finishing first.
     */
    private class LoadImageTask extends AsyncTask<String, Void, String> {

        AdRequest adRequest;
        Bitmap bitmap;

        @Override
        protected String doInBackground(String... arg0) {

            // A data URI means the activity was opened by another app; without one, the path comes
            // from the "filePath" extra and the ad and billing setup below runs.
            fileUri = getIntent().getData();
            if (fileUri != null) {
                // Starting value only; the branches below replace it for content and non-content
                // schemes alike.
                filePath = getRealPathFromUri(fileUri);

                if (getIntent().getScheme() != null) {
                    String path = "";

                    // The MIME type picks the extension of the local copy; the checks run in order
                    // and a later match overwrites an earlier one. A type matching none leaves
                    // path empty, so the copy is named "attachment." with no extension.
                    if (getIntent().getType() != null) {

                        if (getIntent().getType().contains("image/jpeg")) {

                            path = "jpeg";

                        }

                        if (getIntent().getType().contains("image/png")) {
                            path = "png";

                        }

                        if (getIntent().getType().contains("image/x-ms-bmp")) {

                            path = "bmp";
                        }

                        if (getIntent().getType().contains("image/vnd.wap.wbmp")) {
                            path = "wbmp";
                        }

                        if (getIntent().getType().contains("image/webp")) {
                            path = "webp";
                        }


                        if (getIntent().getType().contains("image/gif")) {
                            path = "gif";
                        }

                    }

                    // Content URIs cannot be opened as files, so the stream is copied to
                    // attachment.<ext> in the storage root and that copy becomes filePath.
                    if (getIntent().getScheme().compareTo("content") == 0) {
                        InputStream attachment = null;
                        try {

                            attachment = getContentResolver().openInputStream(getIntent().getData());
                            // If no stream is returned, filePath keeps the value from
                            // getRealPathFromUri.
                            if (attachment == null) {
                                Log.e("onCreate", "cannot access mail attachment");
                            } else {
                                FileOutputStream tmp = new FileOutputStream(Environment.getExternalStorageDirectory() + "/attachment." + path);
                                // This local shadows the field, which is why the field is set
                                // below through ImageViewerActivity.this.
                                String filePath = Environment.getExternalStorageDirectory() + "/attachment." + path;
                                byte[] buffer = new byte[1024];
                                int len;
                                while ((len = attachment.read(buffer)) > 0) {
                                    tmp.write(buffer, 0, len);
                                }
                                // Set before the streams close, so an exception while closing
                                // still leaves filePath pointing at the copy.
                                ImageViewerActivity.this.filePath = Environment.getExternalStorageDirectory() + "/attachment." + path;
                                tmp.close();
                                attachment.close();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Other schemes, such as file, use the URI path directly as the file path.
                        fileUri = getIntent().getData();
                        final File f = new File(fileUri.getPath());
                        filePath = f.getAbsolutePath();
                    }

                } else {
                    fileUri = getIntent().getData();
                    final File f = new File(fileUri.getPath());
                    filePath = f.getAbsolutePath();
                }


            } else {
                Intent i = getIntent();
                filePath = i.getStringExtra("filePath");
                // An empty path makes file.exists false below, so no bitmap is decoded and the
                // name shown is empty.
                if (filePath == null)
                    filePath = "";

                // The interstitial is created only in this branch, together with the billing flag
                // that decides whether it is shown.
                mInterstitialAd = new InterstitialAd(ImageViewerActivity.this);

                mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");


                AdRequest.Builder adBuilder = new AdRequest.Builder();
                // These device ids are registered as test devices, so ad requests from them are
                // served as test ads.
                adBuilder.addTestDevice("7747F97A3649EB6E90BA24FA45170797");
                adBuilder.addTestDevice("9F073C46EAD0ED6589905F111EC22F5F");
                adBuilder.addTestDevice("D78B96A6AE84B92EA25EB50D84E13371");
                adBuilder.addTestDevice("02A2AD1BD27784321D6B00096025D505");


                adRequest = adBuilder.build();
                prefs = getApplicationContext().getSharedPreferences("Billing", MODE_PRIVATE);
                editor = prefs.edit();
                // Missing key defaults to 0, meaning ads are shown.
                paid = prefs.getInt("paid", 0);


            }

            // lastIndexOf returns -1 when there is no slash, and substring(0) then keeps the whole
            // path; for "/sdcard/a.png" the slash is at 7 and the name is "a.png".
            int index1 = filePath.lastIndexOf("/"); //The last slash.
            fileName = filePath.substring(index1+1);

            assetMgr = getAssets();
            fileNameView = (TextView) findViewById(R.id.filname);
            visual = (ImageView) findViewById(R.id.img);
            infoX = (ImageView) findViewById(R.id.infox1);
            convdocx = (Button) findViewById(R.id.convert2docx);
            convpdf = (Button) findViewById(R.id.convert2pdf);

            wv = (WebView) findViewById(R.id.webView1);

            file = new File(filePath);

            try {

                if (paid == 0) {

                   // Started from this worker thread; the task only runs MobileAds.initialize in
                   // its own background step.
                   new AdsInitTask().execute();

                }

            }catch (Exception e)
            {
                e.printStackTrace();
            }


            if (file.exists()) {
                // decodeFile returns null for data it cannot decode, which onPostExecute checks
                // before setting the image.
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            // Runs on the UI thread, so the views found in doInBackground are updated here and not
            // there.
            fileNameView.setText(fileName);


            try {
                if (bitmap != null) {
                    visual.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            infoX.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // lastModified is 0 for a missing file, so the dialog then shows the epoch
                    // date.
                    Date lastModDate = new Date(file.lastModified());


                    AlertDialog.Builder dialog1 = new AlertDialog.Builder(ImageViewerActivity.this);


                    dialog1.setTitle(file.getName());

                    dialog1.setMessage(Html.fromHtml(getResources().getString(R.string.filelast)+

                            "<font color='#660066'>"+" "+ lastModDate.toString() + "</font><br><br>" + getResources().getString(R.string.filpath)+ " <font color='#145690'>" + file.getAbsolutePath() + "</font>"
                            + " <br><br>" +

                            getResources().getString(R.string.filsize)+ " <font color='#145690'>" + (file.length() / 1024) + " KB </font>"));


                    dialog1.setNegativeButton(getResources().getString(R.string.cancel), new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });


                    dialog1.setPositiveButton(getResources().getString(R.string.sharefil), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            Intent sendIntent = new Intent("android.intent.action.SEND");

                            File f = new File(file.getAbsolutePath());

                            // Sharing happens only if the file still exists; the dialog is
                            // dismissed either way.
                            if (f.exists()) {
                                sendIntent.setType("*/*");
                                // FileProvider builds a content URI under this authority so the
                                // receiving app can read the file without access to the raw path;
                                // the provider must be declared with this same authority.
                                sendIntent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(ImageViewerActivity.this, "com.evtevio.docxread.docxreader.provider", new File(file.getAbsolutePath())));
                                sendIntent.putExtra("android.intent.extra.SUBJECT", fileName);
                                sendIntent.putExtra("android.intent.extra.TEXT", Html.fromHtml("<br><br>"+ getResources().getString(R.string.sharedusing)+ ": https://play.google.com/store/apps/details?id=com.evtevio.docxread.docxreader "));
                                startActivity(Intent.createChooser(sendIntent, "Share File"));


                            }

                            dialog.dismiss();
                        }
                    });

                    dialog1.show();


                }
            });

            convdocx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        File sourceFile = new File(filePath);
                        // The copy is named image1.png in the storage root because ZipRewriteTask
                        // reads that exact file as the replacement image. If copying fails, a
                        // toast is shown and the conversion never starts.
                        File destFile = new File(Environment.getExternalStorageDirectory() + File.separator + "image1.png");
                        copyFile(sourceFile, destFile);

                        new ConvertTask().execute();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Failed to create copy!", Toast.LENGTH_SHORT).show();
                    }
                }
            });


            convpdf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    wv.getSettings().setAllowFileAccess(true);
                    wv.getSettings().setJavaScriptEnabled(true);
                    wv.getSettings().setBuiltInZoomControls(true);

                    String url = "file://" + filePath;

                    // htmlEncode escapes characters such as quotes and ampersands in the path, so
                    // the src attribute stays intact; the image is drawn 600 pixels wide.
                    String openImg = "<html><head></head><body><img width="+"\"600\""+" src=\""+TextUtils.htmlEncode(url)+"\"></body></html>";

                    // The print adapter is made once the page has loaded, or it prints a blank page.
                    wv.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String loadedUrl) {
                    try {
                        // Printing needs API 19 or later; older devices get a toast with their API
                        // level instead.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

                            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

                            String jobName = getString(R.string.app_name) + " Document";

                            // API 21 and later use the adapter that takes a job name; API 19 and
                            // 20 use the no-argument form.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                PrintDocumentAdapter printAdapter = wv.createPrintDocumentAdapter(jobName);
                                PrintAttributes atts = new PrintAttributes.Builder().build();

                                printManager.print(jobName, printAdapter, atts);

                            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                PrintDocumentAdapter printAdapter = wv.createPrintDocumentAdapter();
                                PrintAttributes atts = new PrintAttributes.Builder().build();

                                printManager.print(jobName, printAdapter, atts);
                            }

                        } else {

                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.apilevel)+
                                            android.os.Build.VERSION.SDK_INT +
                                            getResources().getString(R.string.apikit),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.apilevel)+
                                android.os.Build.VERSION.SDK_INT +
                                getResources().getString(R.string.apikit),
                                Toast.LENGTH_SHORT).show();
                    }
                        }
                    });
                    // The listener is set before loading, so onPageFinished fires for this page
                    // and starts the print job.
                    wv.loadDataWithBaseURL("", openImg, "text/html", "utf-8", "");
                }
            });


            try {
                // The interstitial is set up only when the path came from an extra; any exception
                // here is printed and the rest of the screen still works.
                mInterstitialAd.loadAd(adRequest);

            } catch (Exception e) {
                e.printStackTrace();

            }

        }

        @Override
        protected void onPreExecute() {

        }


        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Rewrites edited.zip in place. onPreExecute moves the archive to a temporary name and opens
     * it for reading, with a new edited.zip open for writing. doInBackground then copies each
     * entry and substitutes the content of image1.png for any entry whose name contains that
     * string.
     */
    class ZipRewriteTask extends AsyncTask<Void, Void, Void> {


        ZipInputStream zipIn;
        ZipOutputStream zipOut;
        ZipEntry entry;
        byte[] buffer;
        File targetZip;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            targetZip = new File(Environment.getExternalStorageDirectory() + "/" + "edited.zip");
            try {
                // createTempFile reserves a unique name in the same folder; the file is deleted at
                // once so renameTo can move the archive onto that name.
                tempFile = File.createTempFile(targetZip.getName(), null, targetZip.getParentFile());
                tempFile.delete();
                tempFile.deleteOnExit();

                // Without this rename, the output stream would truncate edited.zip while it is
                // still being read.
                if (!targetZip.renameTo(tempFile)) {
                    throw new RuntimeException("could not rename the file " + targetZip.getAbsolutePath() + " to " + tempFile.getAbsolutePath());
                }
                buffer = new byte[1024];

                // Both streams stay open across steps and are closed at the end of doInBackground.
                zipIn = new ZipInputStream(new FileInputStream(tempFile));
                zipOut = new ZipOutputStream(new FileOutputStream(targetZip));

            } catch (IOException e) {
                e.printStackTrace();
            }


        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                File origIm = new File(Environment.getExternalStorageDirectory() + "/" + "image1.png");


                // Copy every entry, replacing image1.png with the picked image
                while ((entry = zipIn.getNextEntry()) != null) {
                    String name = entry.getName();

                    boolean notInFiles = true;


                    // The loop runs exactly once, for f equal to 0.
                    for (int f = 0; f < 1; f++) {
                        // Matching is by substring, so any entry whose path contains image1.png,
                        // in any folder, is replaced. Its original bytes are skipped because
                        // getNextEntry moves past them.
                        if (name.contains("image1.png")) {

                            zipOut.putNextEntry(new ZipEntry(name));

                            FileInputStream in = new FileInputStream(origIm);

                            int len;
                            while ((len = in.read(buffer)) > 0) {
                                zipOut.write(buffer, 0, len);
                            }

                            in.close();

                            notInFiles = false;
                        }
                    }
                    if (notInFiles) {
                        zipOut.putNextEntry(new ZipEntry(name));

                        int len;
                        // Reads only the current entry's data; read returns -1 at the end of that
                        // entry.
                        while ((len = zipIn.read(buffer)) > 0) {
                            zipOut.write(buffer, 0, len);
                        }
                    }
                }

                zipIn.close();
                zipOut.close();
                // The temporary copy is removed only after both streams are closed; if an
                // IOException occurs earlier, deleteOnExit is the remaining cleanup.
                tempFile.delete();

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);


        }
    }

    /**
     * Runs convDoc off the UI thread and, once done, offers to open the result if a converted file
     * exists.
     */
    private class ConvertTask extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... arg0) {

            convDoc();


            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            // An empty convPath makes exists false, so a failed conversion shows nothing.
            File conv = new File(convPath);

            if (conv.exists()) { //Check if converted docx file exists

                AlertDialog.Builder dialog1 = new AlertDialog.Builder(ImageViewerActivity.this);

                dialog1.setTitle(getResources().getString(R.string.convcomp));

                // The message ends with the same convnum used in the saved file name.
                dialog1.setMessage(Html.fromHtml(getResources().getString(R.string.pdffido)+ convnum + ".docx"));


                dialog1.setPositiveButton(getResources().getString(R.string.openfil), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // DisplayWeb receives the full path, the file name and a "hasdocx" flag as
                        // string extras.
                        Intent intent = new Intent(ImageViewerActivity.this, DisplayWeb.class);
                        intent.putExtra("address", Environment.getExternalStorageDirectory() + "/DocxReader/converted" + convnum + ".docx");
                        intent.putExtra("name", "converted" + convnum + ".docx");
                        intent.putExtra("hasdocx", "true");
                        startActivity(intent);
                    }
                });

                // The listener does nothing; AlertDialog closes itself when any of its buttons is
                // pressed.
                dialog1.setNegativeButton(getResources().getString(R.string.cancel), new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog1.setIcon(R.drawable.docx);
                dialog1.show();

            }

        }

        @Override
        protected void onPreExecute() {

        }


        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
