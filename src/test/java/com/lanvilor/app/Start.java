/*
 * Runs the app's start-up under Robolectric from a plain main method. main runs the JUnit class
 * Launch, which resolves the package's launch intent and builds and sets up its activity. It then
 * keeps building each activity that the current one started until none is pending. The final
 * activity's class and the texts of its visible TextViews go to standard output, and its decor
 * view is drawn into a bitmap saved as target/start.png. The process exits with 0 only when the
 * test passed.
 */
package com.lanvilor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvilor.app.testing.AppTestRunner;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The host's part, with Robolectric standing in for Android: launches the launcher activity as
 * Android would, follows the activities that it starts, prints the screen it lands on (its class
 * and visible texts) and writes a picture of its window to target/start.png.
 */
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        // Failures go to standard error before exit, so a nonzero status always comes with its
        // reasons.
        if (!result.wasSuccessful()) {
            System.err.println(result.getFailures());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes drawing the decor view put real pixels into the bitmap that is
     * saved below.
     */
    @RunWith(AppTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = launch(context, intent);
            Intent next;
            // Each pass takes an intent that the newest activity started and launches it, so a
            // chain such as launcher to home ends on home.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                activity = launch(context, next);
            }
            System.out.println("Screen: " + activity.getClass().getName());
            View decor = activity.getWindow().getDecorView();
            printTexts(decor);
            // The width and height come from the layout that setup() ran; a zero size would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File out = new File("target", "start.png");
            // The directory is relative to the working directory and is created when missing.
            out.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Picture: " + out.getAbsolutePath());
        }

        /**
         * An explicit component names the class; otherwise the first activity that resolves the
         * intent is used, and an empty match list throws.
         */
        private static Activity launch(Context context, Intent intent) throws Exception {
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : found.get(0).activityInfo.name;
            System.out.println("Starting " + name);
            return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                    .setup().get();
        }

        /**
         * Walks the tree depth first in child order; an invisible or gone view hides its whole
         * subtree, and empty texts are skipped.
         */
        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
