/*
 * Launches WelcomeView with the launcher's intent, the server running and native graphics on a 360
 * by 640 dp screen. It lets the main looper go idle, prints the texts the user would see and saves
 * the whole window as a PNG. printTexts walks the view tree and skips hidden subtrees and views
 * placed outside the screen's width.
 */
package com.mimevo.mamabear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimevo.mamabear.view.welcome.WelcomeView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher would, under Robolectric (the app's host here), with the backend
 * stand-in running in-process: opens the launcher activity, prints the texts the first screen shows and writes a picture of it to
 * target/start.png. Run by the README's start command, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Starts the server before the activity so the first screen's requests can be answered;
        // unlike AppTest, the returned server is not kept.
        backend.BackendServer.start();
        com.mimevo.mamabear.Networking.MbHttp.setUrlSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        // Mirrors a launcher tap: the MAIN action, the LAUNCHER category and an explicit class.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.mimevo.mamabear", WelcomeView.class.getName());
        // setup runs the activity through create, start, post-create, resume and visible, so the
        // window is laid out before its size is read below.
        Activity activity = Robolectric.buildActivity(WelcomeView.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        // The decor view's laid-out size sets the picture's size; a width or height of zero would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory; if target does not exist there,
        // FileOutputStream throws.
        File out = new File("target/start.png");
        FileOutputStream stream = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("Picture: " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && isOnScreen(view)) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static boolean isOnScreen(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        // Only the horizontal position is tested: a view starting left of zero or past the root's
        // width is skipped, whatever its vertical position.
        return xy[0] >= 0 && xy[0] < view.getRootView().getWidth();
    }
}
