/*
 * Starts the lab server on a port the system picks and sets catapp.server before the activity is
 * built, so app code reading the property at start sees that server. The launcher activity is
 * resolved through the package manager, taken through its full start-up, and the main looper is
 * drained so posted work such as fragment commits has run. The visible view tree is then printed
 * and drawn into a 480 by 800 bitmap. The server is stopped in finally, even when the start or the
 * drawing fails.
 */
package com.calsator.catapp.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.calsator.catapp.stubs.labserver.LabServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: Robolectric stands for Android here. It starts the lab's server stand-in on a free port of this
 * machine, points the app at it (catapp.server), launches the manifest's launcher activity as Android would, then
 * prints the window's visible texts and writes a picture of it to target/start.png. Not a test: run it with
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which getBaseUrl reports.
        LabServer server = LabServer.start(0);
        System.setProperty("catapp.server", server.getBaseUrl());
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage("com.calsator.catapp");
            String name = RuntimeEnvironment.getApplication()
                    .getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
            // setup takes the activity through create, start, resume and becoming visible, as a
            // real launch would.
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                    launcher.setClassName("com.calsator.catapp", name)).setup().get();
            // Runs the tasks posted during start-up before the views are read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + name + " ==");
            printTexts(root);
            // Measured and laid out explicitly at the bitmap's size, so the drawing fills the 480
            // by 800 picture.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            // The stream is closed even if compress fails; the target directory has to exist.
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: " + png.getAbsolutePath() + " ==");
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // isShown is false if the view or any ancestor is hidden, so hidden subtrees print
        // nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Shows the text, else the hint in parentheses, else nothing: an empty field with the
            // hint "Email" prints "(Email)".
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                System.out.println(view.getClass().getSimpleName() + ": " + shown);
            }
        } else if (view instanceof Spinner) {
            System.out.println("Spinner: " + ((Spinner) view).getSelectedItem());
        }
        // A Spinner is a ViewGroup, but only its selected item is printed, not its children.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
