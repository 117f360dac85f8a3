/*
 * Launches one activity under Robolectric with native graphics, lets it settle, prints the texts
 * visible on its screen and writes a PNG of its window. The activity comes from the app.activity
 * system property when set, otherwise from the launcher intent of the app's manifest. After setup
 * the main looper and real time are both advanced in short rounds, then printTexts walks the view
 * tree depth first and the decor view is drawn into a bitmap. The controller lives in
 * try-with-resources and is closed once the screenshot is written.
 */
package com.zalmevex.yb.nyxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Starts the app" under Robolectric: brings up the replacement server (stubs/server), launches the manifest's launcher Activity (or -Dapp.activity=...),
 * prints the texts visible on its screen and writes a screenshot. NOT part of `mvn test`: the class
 * name matches none of surefire's default includes and it is also excluded explicitly in the pom.
 *
 *   mvn test -Dtest=StartApp [-Dapp.activity=com.zalmevex.yb.nyxy.LoginActivity] [-Dstartapp.png=/tmp/x.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before the activity is built, so requests made during setup have a server to
        // reach.
        com.zalmevex.stubs.server.ReplacementServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent;
        // An empty default stands for an absent property; passing -Dapp.activity= with no value
        // also falls back to the launcher.
        String requested = System.getProperty("app.activity", "");
        if (requested.isEmpty()) {
            // the manifest's MAIN/LAUNCHER activity, resolved by Robolectric's PackageManager
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) {
                throw new IllegalStateException("no launcher activity in the manifest of " + context.getPackageName());
            }
        } else {
            // setClassName with a context uses this app's package; the class name must be fully
            // qualified.
            intent = new Intent().setClassName(context, requested);
        }
        String activityName = intent.getComponent().getClassName();
        // Class.forName throws if the class is absent, and asSubclass throws ClassCastException if
        // it is not an Activity.
        Class<? extends Activity> activityClass = Class.forName(activityName).asSubclass(Activity.class);
        System.out.println("=== starting " + activityName);

        try (ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass, intent).setup()) {
            // let posted work and background threads (image loading, AsyncTasks) finish
            for (int i = 0; i < 10; i++) {
                // Each of the ten rounds moves the looper clock on 100 ms and then sleeps 100 ms
                // of real time, so background threads have about a second to post their results
                // back.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            Activity activity = controller.get();
            // The decor view covers the whole window, toolbar included, so both the text dump and
            // the screenshot show everything drawn.
            View root = activity.getWindow().getDecorView().getRootView();
            System.out.println("=== visible texts of " + activity.getClass().getSimpleName()
                    + " (title: " + activity.getTitle() + ", " + root.getWidth() + "x" + root.getHeight() + " px)");
            printTexts(root);

            // createBitmap throws if the width or height is 0, which happens when the window was
            // never laid out.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File(System.getProperty("startapp.png", "target/startapp.png"));
            // The absolute form guarantees a parent directory exists even when the property names
            // a bare file such as x.png, whose relative getParentFile() would be null.
            out.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                // PNG is lossless, so the quality argument of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("=== screenshot -> " + out.getCanonicalPath());
        }
    }

    /**
     * Prints one line for each shown, on-screen TextView with text or hint, and for each leaf view
     * with a content description; a ViewGroup's own description is never printed, only its
     * children are visited.
     */
    private static void printTexts(View v) {
        Rect r = new Rect();
        // An invisible or fully clipped view returns before its children are visited, so its whole
        // subtree is skipped.
        if (!v.isShown() || !v.getGlobalVisibleRect(r)) {
            return;   // invisible, or entirely off screen (e.g. the other ViewPager page)
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // Text wins over hint: an empty field with hint "Name" prints hint "Name", and a view
            // with neither prints nothing.
            String what = !TextUtils.isEmpty(tv.getText()) ? "\"" + tv.getText() + "\""
                    : !TextUtils.isEmpty(tv.getHint()) ? "hint \"" + tv.getHint() + "\"" : null;
            if (what != null) {
                // Pads the class name to 20 and the on-screen rectangle to 22 characters so the
                // columns line up.
                System.out.println(String.format("  %-20s %-22s %s", v.getClass().getSimpleName(), r.toShortString(), what));
            }
        } else if (v.getContentDescription() != null && !(v instanceof ViewGroup)) {
            System.out.println(String.format("  %-20s %-22s desc \"%s\"", v.getClass().getSimpleName(), r.toShortString(), v.getContentDescription()));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i));
            }
        }
    }
}
