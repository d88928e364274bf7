/*
 * Runs the app on one real file from the command line: it resolves a VIEW intent for the file
 * against the manifest, opens the matching activity and follows each screen it starts inside the
 * app. For every screen, show prints the title and the visible texts and images, depth first, with
 * any dialog that is showing, and saves a PNG of the window.
 */
package com.evtevio.docxread.docxreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;

/**
 * The app's start (README): opens -Dfile=... as Android would, a VIEW intent that the manifest's
 * filters resolve, then prints each of the app's screens that it reaches and saves a screenshot
 * of it as target/<Activity>.png. Run only by -Dtest=OpenFile; -Dtype=... overrides the type.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenFile {

    @Test
    public void open() throws Exception {
        // Without -Dfile the property is null and new File throws NullPointerException, so the run
        // stops at once.
        File file = new File(System.getProperty("file")).getAbsoluteFile();
        // A name such as report.pdf guesses application/pdf; for an extension the JDK's table
        // lacks the guess is null, and -Dtype must give the type.
        String type = System.getProperty("type", URLConnection.guessContentTypeFromName(file.getName()));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type);
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (found == null) {
            throw new AssertionError("no activity of the app opens " + type);
        }
        // The explicit component lets show load the activity class by name.
        show(intent.setClassName(found.activityInfo.packageName, found.activityInfo.name));
        TestSupport.stopWatchdogs();
    }

    @SuppressWarnings("unchecked")
    void show(Intent intent) throws Exception {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Waits for background work so the printed views and the screenshot hold its results.
        TestSupport.finishTasks();
        System.out.println("== " + screen.getSimpleName() + ", title: " + activity.getTitle());
        View decor = activity.getWindow().getDecorView();
        print(decor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is looked at, and only while it is showing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView());
        }
        // The screenshot is the laid-out decor view drawn into a bitmap of its own size; native
        // graphics mode makes the pixels real.
        Bitmap screenshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screenshot));
        FileOutputStream out = new FileOutputStream("target/" + screen.getSimpleName() + ".png");
        screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("started: " + next + " " + next.getExtras());
            // Only screens of this app are followed; others, such as a share chooser, are printed
            // but not opened, and the chain ends at a screen that starts nothing.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                show(next);
            }
        }
    }

    static void print(View view) {
        // isShown also checks the ancestors, so a hidden group skips its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            // Named by resource id where there is one, so an image prints as, for example, image
            // img: bitmap 64x48.
            String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
            System.out.println("image" + id + ": " + (drawable instanceof BitmapDrawable
                    ? "bitmap " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight() : "no bitmap"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
