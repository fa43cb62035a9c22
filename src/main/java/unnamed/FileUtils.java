package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileUtils {

    public interface DownloadListener {
        void onDownloaded(String path);

        void onDownloadFailed();
    }

    /**
     * Fetches the url in the background and saves it under its file name inside the folder,
     * then tells the listener on the main thread.
     */
    public static void downloadFile(final Context context, final String url, final String folder, final DownloadListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = null;
                try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                    if (response.isSuccessful()) {
                        byte[] data = response.body().bytes();
                        File file = new File(getDirectory(context, "", folder), new File(HttpUrl.get(url).encodedPath()).getName());
                        try (OutputStream out = new FileOutputStream(file)) {
                            out.write(data);
                        }
                        path = file.getAbsolutePath();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String downloaded = path;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloaded != null) {
                            listener.onDownloaded(downloaded);
                        } else {
                            listener.onDownloadFailed();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * @return the photo centre-cropped to a square and scaled to maxSize pixels, or null when the file is no picture
     */
    public static Bitmap decodeBitmap(String path, int maxSize) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, maxSize, maxSize, true);
    }

    /**
     * @return the folder parent + name under the app's files, made if missing
     */
    public static File getDirectory(Context context, String parent, String name) {
        File directory = new File(context.getFilesDir(), parent + name);
        directory.mkdirs();
        return directory;
    }
}
