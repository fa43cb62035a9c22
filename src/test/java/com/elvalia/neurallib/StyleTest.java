/*
 * Robolectric checks of NeuralActivity's style work against a StyleServer that is started on a
 * free port before each test and stopped after it. Each test opens the screen on a fresh 640x480
 * solid-colour JPEG at size 300. The tests cover reading the downloaded config and falling back to
 * a kept copy, applying a style with its progress, caching and request sequence, and blending by
 * horizontal drag. They also cover the messages for an unknown style, no network and a stopped
 * server, and the progress timeout against a socket that never answers.
 */
package com.elvalia.neurallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import creative.pic.fillartphotoeditor.R;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import styleserver.StyleServer;
import unnamed.FileUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StyleTest {
    StyleServer server;
    File photo;

    @Before
    public void startServer() throws Exception {
        server = new StyleServer(0);
        photo = TestSupport.photo(640, 480, Color.rgb(200, 120, 40));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void configIsDownloadedAndRead() throws Exception {
        NeuralActivity activity = TestSupport.openOn(server, photo, 300);

        assertEquals("127.0.0.1", activity.host);
        // The server's config line ends in 0, giving minDelayMs 0. The fallback test shows 3
        // giving 3000, so that field is read as seconds.
        assertEquals(0, activity.minDelayMs);
        // The config file is kept under the app files in artconfig; the "/artconfig" name goes
        // after an empty parent.
        File kept = new File(FileUtils.getDirectory(activity, "", "/artconfig"), "config.inf");
        assertEquals("127.0.0.1," + server.port() + ",0", new String(Files.readAllBytes(kept.toPath())));
    }

    @Test
    public void configKeptFromBeforeIsReadWhenTheDownloadFails() throws Exception {
        File dir = FileUtils.getDirectory(RuntimeEnvironment.getApplication(), "", "/artconfig");
        try (FileWriter writer = new FileWriter(new File(dir, "config.inf"))) {
            writer.write("127.0.0.1,4321,3\n");
        }
        // Nothing is expected to listen on loopback port 9, so the download fails and the screen
        // must fall back to the file written above.
        System.setProperty("artfilter.configUrl", "http://127.0.0.1:9/config.inf");
        NeuralActivity activity = TestSupport.open(photo, 300);

        // serverPort reaching 4321 proves the kept file was read, since no server answered.
        TestSupport.waitFor(() -> activity.serverPort == 4321);
        assertEquals("127.0.0.1", activity.host);
        assertEquals(3000, activity.minDelayMs);
    }

    @Test
    public void aStyleIsAppliedShownAndCached() throws Exception {
        NeuralActivity activity = TestSupport.openOn(server, photo, 300);

        // Tapping the first style should show the progress container and hide the choose-filter
        // hint straight away.
        TestSupport.tapStyle(activity, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_view_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_choose_filter).getVisibility());
        // After 20 ms of main-looper time, the first progress message is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals("Analyzing photo style.", ((TextView) activity.findViewById(R.id.text_view_progress)).getText().toString());
        // Waits until a styled bitmap exists and the overlay paint has reached alpha 234.
        TestSupport.waitFor(() -> activity.filteredBitmap != null && activity.overlayPaint.getAlpha() == 234);
        assertEquals(300, activity.filteredBitmap.getWidth());
        assertNotEquals(activity.originalBitmap.getPixel(150, 150), activity.filteredBitmap.getPixel(150, 150));
        // The styled result for the first style, which the server calls style61, is cached at
        // buildFilePath with a name starting with the image id and an underscore.
        File cached = new File(activity.buildFilePath("style61"));
        TestSupport.waitFor(cached::exists);
        assertTrue(cached.getName().startsWith(activity.imageId + "_"));

        TestSupport.applyStyle(activity, 1);
        TestSupport.applyStyle(activity, 0);
        // The first style sent the photo. Style 1 was asked as "nopic" and answered, and tapping
        // style 0 again added no request, so it came from the cache.
        assertEquals(Arrays.asList("style61 photo", "style60 nopic"), server.requests);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.neural_tool_menu).getVisibility());

        int port = server.port();
        server.stop();
        // A new server on the same port starts with no requests and no photo. The expected pair
        // shows a "nopic" attempt followed by a resend with the photo.
        server = new StyleServer(port);
        TestSupport.applyStyle(activity, 2);
        assertEquals(Arrays.asList("style59 nopic", "style59 photo"), server.requests);
    }

    @Test
    public void aHorizontalDragBlendsTheStyle() throws Exception {
        NeuralActivity activity = TestSupport.openOn(server, photo, 300);
        TestSupport.applyStyle(activity, 0);
        TextView label = activity.findViewById(R.id.menu_label);

        // Touching down starts the drag at x 200 and shows the label at full strength.
        activity.preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 50, 0));
        assertEquals("% 100", label.getText().toString());
        activity.preview.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 50, 0));
        // Example: if previewWidth were 700, 100 * 350 / 700 = 50, alpha 205 and the label "% 80",
        // since 205 * 100 / 255 is about 80.4.
        float alpha = 255 - 100 * 350 / activity.previewWidth;
        assertEquals(alpha, activity.preview.alpha, 0.01);
        assertEquals("% " + (int) (alpha * 100 / 255), label.getText().toString());
        // Dragging right past the start point caps alpha at 255.
        activity.preview.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 300, 50, 0));
        assertEquals(255, activity.preview.alpha, 0.01);
        activity.preview.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 300, 50, 0));
        // Lifting the finger hides the percent label.
        assertEquals(View.INVISIBLE, label.getVisibility());
    }

    @Test
    public void busyMissingAndOfflineServersAreToldAndTheProgressTimesOut() throws Exception {
        NeuralActivity activity = TestSupport.openOn(server, photo, 300);

        // The server does not know this style name and is expected to answer so that the busy
        // dialog appears.
        activity.filters[0] = activity.new FilterStyle("unknown", R.drawable.s1, "Unknown");
        TestSupport.tapStyle(activity, 0);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Servers are too busy, please try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the tap should only toast; the empty request list shows nothing
        // was sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestSupport.tapStyle(activity, 1);
        assertEquals("You need to connected to internet to use this app!", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests.isEmpty());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // With the server stopped, connections fail. The screen is expected to toast and log a
        // throwable with the message SERVER_BUSY under the CrashReport tag.
        server.stop();
        TestSupport.tapStyle(activity, 1);
        TestSupport.waitFor(() -> "Servers are too busy, please try again after a few minutes.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowLog.getLogsForTag("CrashReport").stream().anyMatch(log -> log.throwable != null && "SERVER_BUSY".equals(log.throwable.getMessage())));

        // This socket listens but never accepts or replies, so connections queue in its backlog
        // and the request just hangs.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            activity.serverPort = silent.getLocalPort();
            TestSupport.tapStyle(activity, 2);
            View progress = activity.findViewById(R.id.progress_view_container);
            // The progress must still show at 39.4 s and be gone by 39.5 s. This places the
            // timeout in that window and requires the tool menu to return afterwards.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(39400));
            assertEquals(View.VISIBLE, progress.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(View.INVISIBLE, progress.getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.neural_tool_menu).getVisibility());
        }
    }
}
