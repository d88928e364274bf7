/*
 * Takes a PDF handed to the activity by an intent, resolves or copies it to a filesystem path,
 * renders every page to a PNG on external storage in a background task, and can turn those pages
 * into a Word document by swapping the PNGs into a bundled template archive picked by page count.
 * onCreate resolves filePath first, then starts PageRenderTask, which fills imageFiles and
 * tempFiles in page order, then wires the buttons and passes the path on to CloudViewer. The
 * convert button renames the page images and copies the template to edited.zip, then runs an
 * ImageZipTask; its onPostExecute moves the result into the DocxReader folder and offers to open
 * it. A "paid" flag in the "Billing" preferences decides whether the interstitial ad is shown, and
 * onDestroy deletes the rendered pages and releases billing.
 */
package com.evtevio.docxread.docxreader;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class PdfToImage extends AppCompatActivity implements BillingProcessor.IBillingHandler
{
    /**
     * Set by the convert click to the template chosen for the page count; writeStreamToFile reads
     * the stream to its end and closes it.
     */
    String assetName;
    AssetManager assets;
    InputStream assetStream;
    ImageView scanButton,pdfToWordButton,fullScreenButton,
            cloudReadButton,adButton;
    private InterstitialAd interstitialAd;
    AdRequest adRequest;
    FileOutputStream outputStream;
    String tag="PdfToImage";
    /**
     * Set to 1 in onCreate, to 2 when an ad loads unless it already holds 5, and to 0 in
     * onDestroy; volatile so a write on one thread is seen on another.
     */
    volatile int adState;
    /**
     * Page PNGs in page order, added by PageRenderTask; the convert click renames them in place,
     * and ImageZipTask matches archive entry names against the current file names.
     */
    List<File> imageFiles;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    ProgressDialog conversionDialog;
    ProgressDialog loadingDialog;
    WebView webView;
    int retryLimit=3;
    ArrayList<String> pendingPaths=new ArrayList<>();
    /**
     * The page files as first rendered; onDestroy deletes these paths one by one.
     */
    ArrayList<File> tempFiles=new ArrayList<File>();
    /**
     * The template archive that ImageZipTask.onPreExecute moves aside; it is read as the zip input
     * and deleted once merging finishes.
     */
    File tempZipFile;
    /**
     * 1 once a purchase has been recorded; scheduleInterstitial shows an ad only while this is 0.
     */
    int paidState;
    /**
     * 0 or 1; static, so the value is shared by every instance of the activity and outlives a
     * single one.
     */
    static int fullScreenMode;
    LinearLayout fullScreenLayout;
    String filePath;

    /**
     * Copies input into a new file at filename in 1024-byte chunks, then closes both streams.
     * Returns null when either argument is null or when any read or write fails, so a caller must
     * check for null before using the file.
     */
    private File writeStreamToFile(InputStream input, String filename) {
        File file;
        if (filename != null && input != null) {
            try {
                file = new File(filename);
                FileOutputStream output = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int bytesRead = 0;

                // read returns -1 at end of stream, so the loop stops there.
                while ((bytesRead = input.read(buffer)) > 0) {
                    output.write(buffer, 0, bytesRead);
                }

                output.close();

                input.close();
            } catch (IOException e) {
                return null;
            }
            return file;
        }
        return null;
    }

    BillingProcessor billingProcessor;
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // commit writes synchronously so the flag is stored before the toast; paidState is read
        // from preferences in onCreate, so the running activity keeps its current value.
        prefsEditor.putInt("paid",1);
        prefsEditor.commit();
        Toast.makeText(getApplicationContext(),getResources().getString(R.string.purchasesuccess),Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onBackPressed()
    {
        // Back first leaves full screen: it restores the window flags, shows the fsr layout again
        // and puts back the 40-pixel bottom margin. Only a press made when not in full screen
        // finishes the activity.
        if ((fullScreenMode ==1)) {
            (PdfToImage.this).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            (PdfToImage.this).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            fullScreenLayout.setVisibility(View.VISIBLE);
            setViewMargins(webView,0,0,0,40);
            fullScreenMode =0;

        }else{
            finish();
        }
    }

    /**
     * Changes margins only when the view's layout params support margins; a null view or any other
     * params type leaves it untouched. requestLayout is needed for the new margins to take effect.
     */
    private void setViewMargins(View view, int left, int top, int right, int bottom) {
        try {
            if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams))
                return;
            ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            mParams.setMargins(left, top, right, bottom);
            view.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor sees each result first; only a result it does not consume goes on
        // to the framework.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Walks depth-first and deletes only files; directories, including the top one, stay in place,
     * which is why the caller deletes the top folder itself afterwards.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        } else {
            fileOrDirectory.delete();
        }
    }

    /**
     * Shows the interstitial only to an unpaid user and only if it has loaded. A Handler built
     * with no looper uses the current thread's looper; here that is the main thread, since
     * onAdLoaded calls this, and the ad appears 7000 ms later.
     */
    private void scheduleInterstitial() {

        if ((paidState ==0) && (interstitialAd != null)) {
            if (interstitialAd.isLoaded()) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        interstitialAd.show();
                    }
                }, 7000);
            }
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Records the flag in the editor only.
        prefsEditor.putInt("paid",0);
        Toast.makeText(getApplicationContext(),getResources().getString(R.string.purchasecancel),Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be looked up after setContentView, or findViewById returns null.
        setContentView(R.layout.activity_pdf_to_image);
        cloudReadButton=(ImageView)findViewById(R.id.cloudread);
        adButton =(ImageView)findViewById(R.id.adblock);scanButton =(ImageView)findViewById(R.id.scan);
        pdfToWordButton =(ImageView)findViewById(R.id.pdftoword);fullScreenButton =(ImageView)findViewById(R.id.fullscr);
        // Reset first, then replaced by the stored value; a missing "paid" key reads as 0.
        paidState =0;
        billingProcessor = new BillingProcessor(this, getResources().getString(R.string.inappbilling), this);
        prefs = getApplicationContext().getSharedPreferences("Billing", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        paidState= prefs.getInt("paid",0);
        adState =1;assets= getAssets();
        imageFiles= new ArrayList<File>();
        fullScreenLayout=(LinearLayout)findViewById(R.id.fsr);
        // Entering full screen hides the fsr layout, swaps the force-not-fullscreen flag for the
        // fullscreen flag and removes the bottom margin. Leaving swaps the flags back and restores
        // the 40-pixel margin.
        fullScreenButton.setOnClickListener(new View.OnClickListener(){
        @Override
            public void onClick(View v)
            {
                // The new state is built locally and written to the static field only after the
                // branch has run.
                int fullScrValue=0;
                    if (fullScreenMode==0){
                        fullScreenLayout.setVisibility(View.GONE);
                        (PdfToImage.this).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        (PdfToImage.this).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        setViewMargins(webView,0,0,0,0);
                        fullScrValue=1;

                    }else {
                        (PdfToImage.this).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        (PdfToImage.this).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        setViewMargins(webView,0,0,0,40);
                        fullScrValue=0;
                    }fullScreenMode =fullScrValue;
                }
        });

        pdfToWordButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {int randomValue =(new Random()).nextInt(7999935);
                File templateFile;
                int convnum =randomValue+65;
                try {
                    // Templates exist only for 1 to 20 pages, so longer documents get the locked
                    // dialog and nothing is renamed. With zero pages no switch case matches and no
                    // template is opened.
                    if (imageFiles.size() <= 20) {
                        for (int i = 0; (i < imageFiles.size()); i++) {
                            // Each page moves to imageN.png at the storage root, and the list is
                            // updated to the new File. ImageZipTask then replaces every entry
                            // whose name contains these names. For example, "image1.png" is not
                            // contained in "image11.png", so each page matches only its own entry.
                            File rImg = new File(Environment.getExternalStorageDirectory() + "/image" + (i + 1) + ".png");
                            imageFiles.get(i).renameTo(rImg);imageFiles.set(i, rImg);
                        }
                        // The template is chosen by page count; for example, 3 rendered pages open
                        // donate3.docx from the assets.
                        switch(imageFiles.size()){
                            case 1:
                                assetStream = assets.open("donate1.docx");
                                assetName="donate1.docx";break;
                            case 2:
                                assetStream = assets.open("donate2.docx");
                                assetName="donate2.docx";break;
                            case 3:
                                assetStream = assets.open("donate3.docx");
                                assetName="donate3.docx";break;
                            case 4:
                                assetStream = assets.open("donate4.docx");
                                assetName="donate4.docx";break;
                            case 5:
                                assetStream = assets.open("donate5.docx");
                                assetName="donate5.docx";break;
                            case 6:
                                assetStream = assets.open("donate6.docx");
                                assetName="donate6.docx";break;
                            case 7:
                                assetStream = assets.open("donate7.docx");
                                assetName="donate7.docx";break;
                            case 8:
                                assetStream = assets.open("donate8.docx");
                                assetName="donate8.docx";break;
                            case 9:
                                assetStream = assets.open("donate9.docx");
                                assetName="donate9.docx";break;
                            case 10:
                                assetStream = assets.open("donate10.docx");
                                assetName = "donate10.docx";break;
                            case 11:
                                assetStream = assets.open("donate11.docx");
                                assetName = "donate11.docx";break;
                            case 12:
                                assetStream = assets.open("donate12.docx");
                                assetName = "donate12.docx";break;
                            case 13:
                                assetStream = assets.open("donate13.docx");
                                assetName = "donate13.docx";break;
                            case 14:
                                assetStream = assets.open("donate14.docx");
                                assetName = "donate14.docx";break;
                            case 15:
                                assetStream = assets.open("donate15.docx");
                                assetName = "donate15.docx";break;
                            case 16:
                                assetStream = assets.open("donate16.docx");
                                assetName = "donate16.docx";break;
                            case 17:
                                assetStream = assets.open("donate17.docx");
                                assetName = "donate17.docx";break;
                            case 18:
                                assetStream = assets.open("donate18.docx");
                                assetName = "donate18.docx";break;
                            case 19:
                                assetStream = assets.open("donate19.docx");
                                assetName = "donate19.docx";break;
                            case 20:
                                assetStream = assets.open("donate20.docx");
                                assetName = "donate20.docx";break;

                        }templateFile=writeStreamToFile(assetStream, Environment.getExternalStorageDirectory().toString() + "/" + assetName);
                        // edited.zip is the fixed name that ImageZipTask.onPreExecute looks for,
                        // so renaming the template copy to it is what hands the template to the
                        // task.
                        final File edited = new File(Environment.getExternalStorageDirectory() + "/" + "edited.zip");
                        try {
                            templateFile.renameTo(edited);
                            // the Word file is named and offered once the zip task has written it
                            ImageZipTask imgZipper =new ImageZipTask(){
                            @Override
                            protected void onPostExecute(Void voids) {
                            super.onPostExecute(voids);
                            // mkdir creates only the last folder, which is enough because its
                            // parent is the storage root.
                            File mfolder = new File(Environment.getExternalStorageDirectory() + "/DocxReader/");
                            if (!mfolder.exists()) {
                                mfolder.mkdir();
                            }
                            File f= new File(Environment.getExternalStorageDirectory() + "/" + "edited.zip");
                            // The merged archive is renamed to converted<convnum>.docx; the same
                            // name is rebuilt below for the message and the intent extras.
                            String selectedpath = Environment.getExternalStorageDirectory() + "/DocxReader/" + "converted" + convnum + ".docx";
                            f.renameTo(new File(selectedpath));
                            new AlertDialog.Builder(PdfToImage.this).setTitle(getResources().getString(R.string.convcomp)).setMessage(Html.fromHtml(getResources().getString(R.string.pdffido) + convnum+".docx")).
                            setPositiveButton(getResources().getString(R.string.openfil), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // DisplayWeb receives the full path as "address", the file
                                    // name as "name" and the string "true" as "hasdocx".
                                    Intent displayIntent = new Intent(PdfToImage.this, DisplayWeb.class);
                                    displayIntent.putExtra("address", (Environment.getExternalStorageDirectory() +"/DocxReader/" + "converted" + convnum+".docx"));
                                    displayIntent.putExtra("name", ("converted" + convnum+".docx"));
                                    displayIntent.putExtra("hasdocx", "true");
                                    startActivity(displayIntent);
                                }
                            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int whichButton){}
                            }).setIcon(R.drawable.docx).show();
                            // deleteRecursive empties the folder, and the second call removes the
                            // now-empty folder; if the folder does not exist, both calls do
                            // nothing.
                            deleteRecursive(new File(Environment.getExternalStorageDirectory() + "/docxtempxxas"));
                            new File(Environment.getExternalStorageDirectory() + "/docxtempxxas").delete();
                            }};
                            // execute runs onPreExecute at once on this thread, so edited.zip must
                            // already exist here. A RuntimeException thrown there lands in the
                            // catch below.
                            imgZipper.execute();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        // For more than 20 pages only a dialog with a cancel button is shown.
                        AlertDialog.Builder builder = new AlertDialog.Builder(PdfToImage.this);
                        builder.setTitle(getResources().getString(R.string.locked)).setMessage(Html.fromHtml(getResources().getString(R.string.pdf20pgs)))
                                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                    }
                                }).setIcon(R.drawable.stopad).show();
                    }
                } catch (IOException e) {
                    // Reached mainly when an asset template cannot be opened.
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
        // Starts the purchase flow; the result comes back through onActivityResult and then
        // onProductPurchased or onBillingError.
        adButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                billingProcessor.purchase(PdfToImage.this, "removeadsdocxreader5481");
            }
        });
        // When a network is connected, this opens a store listing through the market scheme and
        // falls back to the web listing if no activity handles that scheme. When offline, it shows
        // a dialog: Yes opens a web listing, and No shows a toast and closes this activity.
        scanButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when there is no network at all, so that check
                // must come first.
                if (activeNetwork != null && activeNetwork.isConnected()) {
                        try {
                            PdfToImage.this.startActivity(new Intent("android.intent.action.VIEW",Uri.parse("market://details?id=com.pdfeditor.pdfreader.pdfscanner")));
                        } catch (ActivityNotFoundException localActivityNotFoundException)
                        {
                            PdfToImage.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.pdfeditor.pdfreader.pdfscanner")));

                        }
                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PdfToImage.this);
                        builder.setMessage(Html.fromHtml(getResources().getString(R.string.pdfscan1) + "<br><br> " + getResources().getString(R.string.enjoy) + " <b><font color='#ffa500'>" + getResources().getString(R.string.pdfscanedit) + "</font></b> " + getResources().getString(R.string.with) + " <font color='#ffffff'>" + getResources().getString(R.string.fastrend) + "</font> <br><br><b>" + getResources().getString(R.string.toint) + " </b>" + getResources().getString(R.string.andcli) + "<b> <font color='#ffff00'> " + getResources().getString(R.string.yes) + " </font></b>" + getResources().getString(R.string.tocont)));
                        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                PdfToImage.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.musiqueplayer.playlistequalizerandroidwear")));
                            }
                        });
                        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tonintmp3), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                        builder.create().show();
                    }
            }
        });
        // Kept so the fallback branches can read the data URI path without calling getIntent
        // again.
        Uri intentData = getIntent().getData();
        // Document provider paths are mapped back onto external storage
        String resolvedPath = null;
        // A non-null scheme implies non-null intent data, since the scheme is read from the data
        // URI. Every branch prefers the "filePath" extra when it is present, and otherwise uses
        // the URI path.
        if (getIntent().getScheme() != null)
        {
            // compareTo returns 0 only for an exactly equal string, so only the "content" scheme
            // takes the copy path.
            if (getIntent().getScheme().compareTo("content") == 0) {
                try
                {
                    InputStream attachment = getContentResolver().openInputStream(getIntent().getData());
                    // When the resolver returns no stream, resolvedPath stays null and the
                    // activity continues with no file.
                    if (attachment == null)
                    {
                        Log.e("onCreate", "cannot access mail attachment");
                    } else {
                            // The content is copied to attachment.pdf at the storage root, because
                            // PdfRenderer below is opened from a File path; an earlier copy is
                            // overwritten.
                            outputStream = new FileOutputStream(Environment.getExternalStorageDirectory() + "/attachment.pdf");
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = attachment.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                            filePath = Environment.getExternalStorageDirectory() + "/attachment.pdf";
                            outputStream.close();
                            attachment.close();
                            resolvedPath = filePath;

                        }
                } catch (FileNotFoundException e1) {
                    // This handler must stay ahead of the IOException one: FileNotFoundException
                    // is a subclass, and Java rejects a catch that an earlier catch already
                    // covers.
                    e1.printStackTrace();
                    if (getIntent().getStringExtra("filePath") == null) {
                        Uri dataUri = getIntent().getData();
                        if (dataUri.getPath() != null) {
                            filePath = dataUri.getPath();
                            // For example, the path "/document/primary:Download/a.pdf" becomes
                            // "<storage root>/Download/a.pdf"; a path without that prefix is left
                            // unchanged.
                            resolvedPath = filePath.replace("/document/primary:", Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
                        }
                    } else {
                        resolvedPath = getIntent().getStringExtra("filePath");
                    } } catch (IOException e2) {

                    // Any other read or write failure during the copy falls back in the same way
                    // as a missing file.
                    e2.printStackTrace();

                    if (getIntent().getStringExtra("filePath") == null) {

                        if (getIntent().getData()!= null && getIntent().getData().getPath() != null) {
                            filePath = intentData.getPath();
                            resolvedPath = filePath.replace("/document/primary:", Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
                        }
                    } else {
                        resolvedPath = getIntent().getStringExtra("filePath");
                    } }catch (SecurityException e3) {
                    // Thrown when the app has no permission to read the content URI; the same
                    // fallback applies.
                    e3.printStackTrace();

                    if (getIntent().getStringExtra("filePath") == null) {

                        if (getIntent().getData() != null && getIntent().getData().getPath() != null)
                        {
                            filePath = intentData.getPath();
                            resolvedPath = filePath.replace("/document/primary:", Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
                        } } else {
                        resolvedPath = getIntent().getStringExtra("filePath");
                    } } } else {
                // Non-content schemes, such as a file URI, skip the copy and use the URI path
                // directly.
                if (getIntent().getStringExtra("filePath") == null){
                    if (getIntent().getData() != null && getIntent().getData().getPath() != null){
                        filePath = intentData.getPath();
                        resolvedPath = filePath.replace("/document/primary:", Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
                    }
                } else{
                    resolvedPath = getIntent().getStringExtra("filePath");
                }}}else {
            // With no data URI, the extra is used; if it is also absent, resolvedPath ends up
            // null.
            if ((getIntent().getStringExtra("filePath") == null) && (getIntent().getData() != null) && (getIntent().getData().getPath() != null)){
                filePath = intentData.getPath();
                resolvedPath = filePath.replace("/document/primary:", Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
            }else{
                resolvedPath = getIntent().getStringExtra("filePath");
            }
        }this.filePath = resolvedPath;
        // Must start after filePath is assigned, because doInBackground opens the file from that
        // field.
        new PageRenderTask().execute();

        // Passes whatever path was resolved, which may be null.
        cloudReadButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                Intent mintent = new Intent(PdfToImage.this,CloudViewer.class);
                mintent.putExtra("filePath",filePath);
                startActivity(mintent);
            }
        });
        // Right after starting rendering, CloudViewer is opened with the path and finish() is
        // called. finish does not return from onCreate, so the ad setup below still runs.
        Intent cloudReadIntent = new Intent(PdfToImage.this,CloudViewer.class);
        cloudReadIntent.putExtra("filePath",filePath);
        // "fname" is the text after the last slash; for "/a/b.pdf" it is "b.pdf". With no slash,
        // lastIndexOf gives -1, so the whole string is used.
        if (filePath != null)
            cloudReadIntent.putExtra("fname",filePath.substring(filePath.lastIndexOf("/")+1));
        startActivity(cloudReadIntent);finish();
        adRequest = new AdRequest.Builder().build();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        interstitialAd.loadAd(adRequest);
        // Once loaded, a state of 5 is kept and anything else becomes 2; then the delayed show is
        // scheduled.
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded()
            {
                if (adState != 5) {
                    adState = 2;
                }
                PdfToImage.this.scheduleInterstitial();
            }
        });
    }

    /**
     * Rewrites edited.zip entry by entry, putting a page image in place of each matching entry.
     * onPreExecute moves the archive aside and opens both streams, doInBackground does the copy,
     * and onPostExecute dismisses the dialog, so the three steps depend on this order.
     */
    class ImageZipTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Created in onPreExecute; they stay null if that setup fails, and the copy then fails
         * with an exception.
         */
        byte[] buffer;
        ZipInputStream zipIn;
        ZipOutputStream zipOut;
        /**
         * Dismisses the dialog only when it exists and is still showing.
         */
        protected void dismissConversionDialog(Void voids){
            super.onPostExecute(voids);
            if (conversionDialog != null && conversionDialog.isShowing()){
                conversionDialog.dismiss();
            }
        }

        /**
         * Each entry name is tested against every image name. Matching entries get that image's
         * bytes under the original entry name, and the rest are copied unchanged; for example,
         * "word/media/image2.png" receives the second page.
         */
        protected Void mergeImagesIntoZip(Void... params) {
            try {
                ZipEntry zipEntry = zipIn.getNextEntry();

                while (zipEntry != null) {
                    boolean containsImage = false;

                    //get the name of the file to check if it's an image
                    String zipFileName = zipEntry.getName();
                    for (int i = 0; i < imageFiles.size(); i++) {
                        if (zipFileName.contains(imageFiles.get(i).getName())) {
                            containsImage = true;

                            //add a new ZipEntry with the same filename of the image
                            zipOut.putNextEntry(new ZipEntry(zipFileName));
                            FileInputStream fileInputStream = new FileInputStream(imageFiles.get(i));
                            int len;
                            while ((len = fileInputStream.read(buffer)) > 0) {
                                zipOut.write(buffer, 0, len);
                            }
                            fileInputStream.close();
                        }
                    }
                    // zipIn.read returns only the bytes of the current entry and then -1, so this
                    // loop copies exactly one entry.
                    if(!containsImage){
                        zipOut.putNextEntry(new ZipEntry(zipFileName));
                        int len;
                        while ((len = zipIn.read(buffer)) > 0) {
                            zipOut.write(buffer, 0, len);
                        }
                    }
                    // getNextEntry skips whatever is left of the current entry, which is how the
                    // template bytes of a replaced image are dropped.
                    zipEntry = zipIn.getNextEntry();
                }
                zipIn.close();
                // Closing zipOut writes the archive's central directory, and the file cannot be
                // read as a zip without it. The temp copy is deleted only after a clean pass;
                // otherwise deleteOnExit is the only cleanup.
                zipOut.close();tempZipFile.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Shown on the calling thread before the background work starts.
            conversionDialog = new ProgressDialog(PdfToImage.this);
            conversionDialog.setMessage(getResources().getString(R.string.convpdf2word));
            conversionDialog.show();
            File edited1 = new File(Environment.getExternalStorageDirectory() + "/" + "edited.zip");
            try {
                // The temp file is created in the same folder so the rename stays within one
                // filesystem. It is deleted at once so the name is free for renameTo, and a null
                // suffix gives ".tmp".
                tempZipFile = File.createTempFile(edited1.getName(), null,
                        edited1.getParentFile());
                tempZipFile.delete();
                tempZipFile.deleteOnExit();
                // A failed rename throws a RuntimeException, which the IOException catch below
                // does not handle, so it reaches the caller of execute.
                if (!edited1.renameTo(tempZipFile)) {
                    throw new RuntimeException(
                            "could not rename the file " + edited1.getAbsolutePath() +
                                    " to " + tempZipFile.getAbsolutePath()
                    );
                }buffer = new byte[1024];
                // Reads the moved original while edited.zip is written again from scratch under
                // its old name.
                zipIn = new ZipInputStream(new FileInputStream(tempZipFile));
                zipOut = new ZipOutputStream(new FileOutputStream(edited1));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread, so the zip work does not block the UI.
            return mergeImagesIntoZip(params);
        }

        @Override
        protected void onPostExecute(Void voids) {
            dismissConversionDialog(voids);
        }
    }

    class PageRenderTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            // The dialog is created before rendering starts and closed in onPostExecute.
            loadingDialog = new ProgressDialog(PdfToImage.this);
            loadingDialog.setMessage(getResources().getString(R.string.loadingpages));
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The file is opened read-only. A null filePath makes the File constructor throw,
                // and the catch below then leaves imageFiles empty.
                PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY));
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    // Page index i is written to pdfpage(i+1).png; for example, index 0 becomes
                    // pdfpage1.png, and an earlier file of that name is overwritten.
                    File pageFile = new File(Environment.getExternalStorageDirectory() + "/pdfpage" + (i + 1) + ".png");
                    FileOutputStream pageStream = new FileOutputStream(pageFile);
                    // PNG is lossless, so the quality argument 100 has no effect on the output.
                    CloudViewer.renderPage(renderer, i).compress(Bitmap.CompressFormat.PNG, 100, pageStream);
                    pageStream.close();
                    // Each page is added to both lists: imageFiles is later renamed and reused,
                    // while tempFiles keeps the original paths for deletion.
                    imageFiles.add(pageFile);
                    tempFiles.add(pageFile);
                }
                // Skipped when an exception is thrown mid-loop, because the catch sits outside it.
                renderer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            // Dismissed only if still showing.
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_pdftoimg, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {for(int i=0;i<tempFiles.size();i++){
        // Deletes the rendered pages by their first paths.
        tempFiles.get(i).delete();
    }if((loadingDialog!= null) &&(loadingDialog.isShowing())){
            // A dialog still showing when the activity is destroyed causes the framework's
            // leaked-window error, so both are dismissed first.
            loadingDialog.dismiss();}if((conversionDialog!= null) &&(conversionDialog.isShowing())){
            conversionDialog.dismiss();
        }adState =0;if(billingProcessor != null) {
            // Releases the billing service connection that onCreate created.
            billingProcessor.release();
        }super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
            int id=item.getItemId();
            String path = Environment.getExternalStorageDirectory().getPath();
            // The DocxReader folder is created if it is missing; both branches below produce the
            // same docpath.
            File dir =new File(Environment.getExternalStorageDirectory() +"/DocxReader/");boolean doSave=true;
            if (!(dir.exists())) {
                doSave=dir.mkdir();
            }String docpath = "";
            if(doSave){
                docpath=path + "/DocxReader/";
            }else{
                docpath =path+"/DocxReader/";
            }

            // The settings item reopens CloudViewer with the current path and closes this
            // activity.
            if (id == R.id.action_settings){
                Intent mintent = new Intent(PdfToImage.this,CloudViewer.class);
                mintent.putExtra("filePath",filePath);
                startActivity(mintent);
                finish();
            }
            // Shares only a file that exists, through a FileProvider content URI. The authority
            // string must match the provider the app declares, or getUriForFile throws.
            if (id == R.id.sharefil) {
                Intent shareIntent = new
                        Intent(Intent.ACTION_SEND);
                File f=new File(filePath);
                if (f.exists()) {
                    shareIntent.setType("*/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(PdfToImage.this, "com.evtevio.docxread.docxreader.provider", f));
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, f.getName());
                    shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<br><br>" + getResources().getString(R.string.sharedusing) + ": https://play.google.com/store/apps/details?id=com.evtevio.docxread.docxreader "));
                    startActivity(Intent.createChooser(shareIntent, "Share File"));
                }
            }
            // Returns the framework's result even after handling an item, so the selection is
            // still passed on.
            return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume(){
            // Adds nothing beyond the framework's own onResume.
            super.onResume();
        }
}
