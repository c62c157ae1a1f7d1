/*
 * Starts the stub server, then launches AuthActivity under Robolectric with native graphics on a
 * 360x640dp xhdpi screen. It lets the activity run for five seconds, prints the visible texts and
 * writes a PNG of the window. printTexts and screenshot are static, and SupportChatStart calls
 * them for its own screen.
 */
package com.calrofen.lovehunter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrofen.lovehunter.activities.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: the stub server and the launcher activity under Robolectric; prints the visible
 * texts and saves target/start-screen.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws IOException, InterruptedException {
        stubserver.StubServer.start();
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Polls for five seconds, calling TestSupport.idle every 50 ms, so replies from the stub
        // server can be processed and shown before the capture.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            TestSupport.idle();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        screenshot(root, "target/start-screen.png");
        System.out.println("Screenshot: target/start-screen.png");
    }

    /** Draws the view as the screen shows it and saves it as a PNG. */
    static void screenshot(View root, String path) throws IOException {
        // The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps full colour. PNG is
        // lossless, so the quality value of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with its whole subtree, and a
        // TextView with empty text prints nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
