/*
 * Helpers for the style screen: reordering the style array so featured entries lead, checking for
 * a connected active network, and building a folder path under the app's files.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvalia.neurallib.NeuralActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class NeuralUtils {

    /**
     * Puts the featured styles first; the order is otherwise kept.
     */
    public static void prepareFilters(NeuralActivity.FilterStyle[] filters) {
        Arrays.sort(filters, new Comparator<NeuralActivity.FilterStyle>() {
            @Override
            public int compare(NeuralActivity.FilterStyle a, NeuralActivity.FilterStyle b) {
                // Comparing b with a puts true before false. Arrays.sort on objects is stable, so
                // styles keep their relative order within the featured and non-featured groups.
                return Boolean.compare(b.isFeatured(), a.isFeatured());
            }
        });
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network counts as offline, as does one that is present but not connected.
        return info != null && info.isConnected();
    }

    /**
     * @return the folder's path, made if missing, ending in a separator
     */
    public static String getDirectoryPath(Context context, String name) {
        // The trailing separator lets callers append a file name directly.
        return FileUtils.getDirectory(context, "", name).getAbsolutePath() + File.separator;
    }
}
