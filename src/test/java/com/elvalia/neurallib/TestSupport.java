package com.elvalia.neurallib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import creative.pic.fillartphotoeditor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import styleserver.StyleServer;

/** What the tests share: a photo file, the screen opened on it, and waiting for the app's background work. */
public class TestSupport {

    public static File photo(int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    public static NeuralActivity open(File photo, int maxSize) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NeuralActivity.class)
                .putExtra("selectedImagePath", photo.getAbsolutePath()).putExtra("MAX_SIZE", maxSize);
        return Robolectric.buildActivity(NeuralActivity.class, intent).setup().get();
    }

    /** Opens the screen with the config URL on the style server stand-in, and waits for the config. */
    public static NeuralActivity openOn(StyleServer server, File photo, int maxSize) throws InterruptedException {
        System.setProperty("artfilter.configUrl", "http://127.0.0.1:" + server.port() + "/config.inf");
        NeuralActivity activity = open(photo, maxSize);
        waitFor(() -> activity.serverPort == server.port());
        return activity;
    }

    public static void tapStyle(NeuralActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_neural);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Taps the style and waits until its picture is shown and the progress is gone. */
    public static void applyStyle(NeuralActivity activity, int position) throws InterruptedException {
        Bitmap before = activity.filteredBitmap;
        tapStyle(activity, position);
        waitFor(() -> activity.filteredBitmap != before
                && activity.findViewById(R.id.progress_view_container).getVisibility() != View.VISIBLE);
    }

    /** Runs the main looper, 10 ms of its clock at a time, until the condition holds, as the app's threads answer. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue("waited 15 s", condition.getAsBoolean());
    }
}
