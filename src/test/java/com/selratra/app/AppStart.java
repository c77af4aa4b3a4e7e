package com.selratra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.talsaza.femas.common.server.BusinessServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: starts the app the way Android does (the launcher intent, the
 * Application the manifest names) with the business-server stand-in on the port of the app's
 * setting, runs the main looper, prints the activity on top and writes target/start-*.png.
 * On the consent dialog it taps "同意" (-Dstart.decline=true taps "不同意") and follows the
 * activities the app starts; then it starts the app again, as its next launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        String host = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("FEMAS_BUSINESS_HOST");
        BusinessServer server = new BusinessServer(Uri.parse(host).getPort(), new File("stubs/data/business"));
        try {
            Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
            int shot = 1;
            // The second start is the app's next launch: it shows the ad that the first one stored.
            int runs = Boolean.getBoolean("start.decline") ? 1 : 2;
            for (int run = 0; run < runs; run++) {
                Activity top = start(intent);
                for (int step = 0; step < 5 && top != null; step++) {
                    runLooper(3000);
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    boolean dialogShown = dialog != null && dialog.isShowing();
                    report(top, dialogShown ? dialog : null, "start-" + shot++);
                    if (dialogShown) {
                        boolean decline = Boolean.getBoolean("start.decline");
                        View button = dialog.findViewById(decline ? resource.ViewIds.fmDialogNegative : resource.ViewIds.fmDialogPositive);
                        System.out.println("tap: " + ((android.widget.TextView) button).getText());
                        button.performClick();
                        continue;
                    }
                    Intent next = shadowOf(top).getNextStartedActivity();
                    if (next == null) {
                        break;
                    }
                    System.out.println("started: " + next.getComponent() + " extras " + next.getExtras());
                    top = start(next);
                }
                if (top != null && top.isFinishing()) {
                    System.out.println("finishing: " + top.getClass().getName());
                }
            }
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        try {
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (RuntimeException e) {
            System.out.println("could not start " + cls.getName() + ": " + e);
            return null;
        }
    }

    /** Runs the main looper for the given (simulated) time, leaving background calls time to answer. */
    static void runLooper(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private static void report(Activity top, Dialog dialog, String name) throws Exception {
        System.out.println("on top: " + top.getClass().getName() + (dialog != null ? " with a dialog" : ""));
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getPath());
    }
}
