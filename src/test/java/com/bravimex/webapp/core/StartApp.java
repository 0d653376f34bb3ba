/*
 * Runs WebAppActivity through create, start, resume and visible, lets half a second of posted work
 * run, then reports the splash state, the loaded URL and a PNG of the whole window. Native
 * graphics mode makes drawing the decor view produce real pixels for the screenshot.
 */
package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravimex.games.hangman.online.R;
import com.bravimex.testing.AppTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the host's part only. Robolectric builds WebAppActivity under
 * WebAppApplication, with the backend stand-ins running, and this prints what the screen shows and
 * writes a screenshot of the window to target/screenshot.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // visible() attaches the window, which gives the decor view a size; a zero width or height
        // would make createBitmap throw.
        WebAppActivity activity = Robolectric.buildActivity(WebAppActivity.class).create().start().resume().visible().get();
        // Advances the main looper's clock by 500 ms, so delayed startup posts run before anything
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        View splash = activity.findViewById(R.id.rlSplashScreen);
        // The web view is added to the holder from code, as its first child, rather than declared
        // in the layout.
        WebView webView = (WebView) ((FrameLayout) activity.findViewById(R.id.wvHolder)).getChildAt(0);
        System.out.println("Splash: " + (splash.getVisibility() == View.VISIBLE ? "showing" : "hidden")
                + ", \"" + activity.getString(R.string.app_name) + "\" / \""
                + ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText() + "\"");
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());

        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
