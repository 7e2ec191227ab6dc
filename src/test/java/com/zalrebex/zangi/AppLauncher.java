package com.zalrebex.zangi;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * The start command (see README): runs the program in its host, Robolectric. Robolectric creates the
 * application named in the manifest; the launcher activity is started and the main looper idled; what
 * the screen shows (visible texts, and a PNG drawn in native graphics mode) goes to the file named by
 * -Dstart.out (the PNG beside it). The back-end replacement runs on a free localhost port meanwhile. Not a test: surefire runs it only when asked with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /** The back-end replacement (stubs/backend) on a free localhost port; it sets the settings the app reads. */
    @BeforeClass
    public static void startBackend() throws Exception {
        backend.Backend.start(0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.Backend.stop();
    }

    @Test
    public void start() throws Exception {
        File out = new File(System.getProperty("start.out", "target/screen.txt"));
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder report = new StringBuilder("application: " + app.getClass().getName() + "\n");
        Class<? extends Activity> launcher = launcherActivity(app);
        if (launcher == null) {
            report.append("The launcher activity is not in the build yet: started the Application alone.\n");
        } else {
            Activity shown = Robolectric.buildActivity(launcher).setup().get();
            ShadowLooper.idleMainLooper();
            // The launcher routes on to the screen the program shows (registration or home): follow it.
            for (int hop = 0; hop < 3; hop++) {
                android.content.Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
                if (next == null || next.getComponent() == null) {
                    break;
                }
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                shown = Robolectric.buildActivity(cls, next).setup().get();
                ShadowLooper.idleMainLooper();
            }
            report.append("activity: ").append(shown.getClass().getName()).append('\n');
            View root = shown.getWindow().getDecorView();
            collectTexts(root, report);
            writePng(root, new File(out.getPath().replaceAll("\\.txt$", "") + ".png"));
        }
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (PrintWriter w = new PrintWriter(out, StandardCharsets.UTF_8.name())) {
            w.print(report);
        }
        System.out.print(report);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherActivity(Application app) {
        android.content.Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (main == null || main.getComponent() == null) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(main.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void collectTexts(View v, StringBuilder out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.append("text: ").append(t).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectTexts(g.getChildAt(i), out);
            }
        }
    }

    private static void writePng(View root, File png) throws Exception {
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}
