package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash-reporting service (not rebuilt): it logs the reports it is given.
 */
public class CrashReporter {
    static final String TAG = "CrashReport";

    public static void init(Context context) {
        Log.i(TAG, "crash reporting started for " + context.getPackageName());
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }
}
