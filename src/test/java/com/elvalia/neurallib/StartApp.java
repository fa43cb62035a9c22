/*
 * Runs the whole app path under Robolectric instead of asserting. It starts a StyleServer on a
 * free port and points the config URL property at it. It then answers the launcher's pick request
 * with the -Dphoto file, or with a generated 1024x768 JPEG. Next it opens NeuralActivity from the
 * intent the launcher started and waits for the config. Finally it draws the window into a PNG at
 * -Dscreenshot (default target/screenshot.png) and prints the preview size, working size, server,
 * hint and style list.
 */
package com.elvalia.neurallib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import creative.pic.fillartphotoeditor.PickPhotoActivity;
import creative.pic.fillartphotoeditor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import styleserver.StyleServer;

/**
 * The README's start command, not a test (the default test run leaves it out): starts the app under Robolectric
 * as a user would, answers the launcher's photo request with -Dphoto (a made one when none is given), opens the
 * art-filter screen against the style server stand-in, writes a screenshot of it and says what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StyleServer server = new StyleServer(0);
        // Set before any activity is built, as TestSupport.openOn does, so the screen reads its
        // config from this server.
        System.setProperty("artfilter.configUrl", "http://127.0.0.1:" + server.port() + "/config.inf");
        String given = System.getProperty("photo", "");
        File photo = given.isEmpty() ? TestSupport.photo(1024, 768, Color.rgb(70, 130, 180)) : new File(given);

        PickPhotoActivity launcher = Robolectric.buildActivity(PickPhotoActivity.class).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        // The launcher copies this file into picked_photo and starts NeuralActivity with MAX_SIZE
        // 720, as PickPhotoActivity.onActivityResult does.
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Built from the launcher's own started intent, so the screen gets the copied path rather
        // than the original file.
        NeuralActivity screen = Robolectric.buildActivity(NeuralActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // A photo that cannot be decoded makes the screen toast and finish. The toast text is
        // printed and no screenshot is taken.
        if (screen.isFinishing()) {
            System.out.println("The screen closed: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        // serverPort only equals the server's port once the downloaded config has been read.
        TestSupport.waitFor(() -> screen.serverPort == server.port());

        View root = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        try (OutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        StringBuilder styles = new StringBuilder();
        for (NeuralActivity.FilterStyle style : screen.filters) {
            // The separator is added only after the first title, and featured styles get a suffix,
            // e.g. "Festival (featured), Rainbow".
            styles.append(styles.length() == 0 ? "" : ", ").append(style.getTitle()).append(style.isFeatured() ? " (featured)" : "");
        }
        System.out.println("Screenshot: " + out);
        System.out.println("Art-filter screen on " + photo + ": a " + screen.preview.getWidth() + "x" + screen.preview.getHeight()
                + " preview of the photo at " + screen.originalBitmap.getWidth() + " pixels; style server " + screen.host + ":" + screen.serverPort);
        System.out.println("Hint: " + ((TextView) screen.findViewById(R.id.tv_choose_filter)).getText());
        System.out.println(screen.filters.length + " styles: " + styles);
        server.stop();
    }
}
