package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash-reporting service (not rebuilt): it logs the reports it is given.
 */
public class do_ {
    static final String TAG = "CrashReport";

    public static void a(Context context) {
        Log.i(TAG, "crash reporting started for " + context.getPackageName());
    }

    public static void a(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }
}
