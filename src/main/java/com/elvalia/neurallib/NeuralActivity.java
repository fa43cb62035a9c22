/*
 * Lets the user pick one of a fixed list of style filters for a photo passed in by intent, fetches
 * the styled image from a remote HTTP server, and shows it blended over the original in a square
 * preview whose opacity follows horizontal drags. A filter pick runs FilterLoadTask. It first
 * checks a per-image, per-style JPEG cache and otherwise posts to host:port/session/style/package,
 * then hands the result to PreviewView through filteredBitmap and to SaveImageTask for caching.
 * While a request runs, a progress ring fills slowly; a timeout hides it after timeoutMs, and a
 * 200 reply quickly fills it. Saving and sharing write the composited editedBitmap to external
 * storage, then share it, open a result screen or finish, chosen by a mode number.
 */
package com.elvalia.neurallib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import creative.pic.fillartphotoeditor.R;
import progressviews.CircleProgressBar;

import unnamed.CrashReporter;
import unnamed.FileUtils;
import unnamed.FilterAdapter;
import unnamed.HashUtils;
import unnamed.NeuralUtils;
import unnamed.PathConstants;

/**
 * Owns all state shared by its inner tasks, runnables and the preview view; those inner classes
 * read and write these fields directly, and every UI change happens on the main thread.
 */
public class NeuralActivity extends FragmentActivity {
    /**
     * Log tag, also used by FilterLoadTask for its cache and timing messages.
     */
    public static final String TAG = NeuralActivity.class.getSimpleName();
    /*=============================================================================*/
    /*                              VIEWS                                          */
    /*=============================================================================*/
    PreviewView preview;
    /**
     * Shows the filter opacity as a percentage while the preview is being touched; it is only
     * visible between a touch down and up.
     */
    TextView menuLabel;
    /**
     * Hidden by FilterLoadTask.onPreExecute and shown again on each result branch or on timeout,
     * so the user cannot start saves while a request is pending.
     */
    View toolMenu;

    /*=============================================================================*/
    /*                              PREVIEW                                        */
    /*=============================================================================*/
    float previewWidth, previewHeight, touchDelta;
    /**
     * touchX is the last x position seen by PreviewView. selectedFilter is -1 until the first
     * pick, then the index of the latest pick; a finished task compares it with its own index so
     * only the latest pick's result is shown.
     */
    int touchX, selectedFilter = -1;
    /**
     * originalBitmap is decoded once in onCreate and always drawn underneath; filteredBitmap is
     * the server or cached result and is recycled when a newer one replaces it.
     */
    Bitmap originalBitmap, filteredBitmap;
/*=============================================================================*/
    /*                              SESSION                                        */
    /*=============================================================================*/

    Handler handler = new Handler();
    /**
     * startTime is set on each filter pick and lastResponseTime on each 200 reply; their
     * difference decides how long the background task sleeps.
     */
    long startTime, lastResponseTime;
    /**
     * Minimum time between a pick and showing its result; for example a reply after 3000 ms sleeps
     * 5000 ms more. ConfigLoader may replace it with the config's third field times 1000.
     */
    int minDelayMs = 8000;
    /**
     * Read by PreviewView.onDraw to decide whether the watermark box is drawn; onCreate sets it
     * false after loading.
     */
    boolean needsWatermark = true;
    boolean busy = false;
    /**
     * imageId is the hash of the source file and prefixes every cache file name, so each photo has
     * its own cached results per style.
     */
    String imageId, imagePath;

    /*=============================================================================*/
    /*                          WATERMARK                                        */
    /*=============================================================================*/

    Bitmap watermarkBitmap;
    /**
     * Fill colour of the box behind the watermark; PaletteListener sets it from the filtered
     * image.
     */
    Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Draws the watermark; filtering is turned on in onCreate so the scaled watermark is smoothed.
     */
    Paint bitmapPaint = new Paint();
    /**
     * One listener instance is reused for every palette generated from a new filtered bitmap.
     */
    Palette.PaletteAsyncListener paletteListener = new PaletteListener(this);

    /*=============================================================================*/
    /*                              COLOR -- ADMOB                               */
    /*=============================================================================*/
    int admobButtonColor, progressColor, greenColor;

    /**
     * progressHandler drives ProgressTicker and uiHandler drives ProgressFinisher; both are
     * created in onCreate with no looper argument, so both run on the main thread.
     */
    private Handler progressHandler, uiHandler;
    /**
     * Holds the current progress runnable so startFakeProgress can remove an earlier ticker before
     * starting a new one.
     */
    private Runnable progressRunnable;

    /*=============================================================================*/
    /*                              ANIMATION                                      */
    /*=============================================================================*/
    int progress = 0;
    final int thumbSize = 96;
    /**
     * Ring showing the numeric progress; both progress runnables update it.
     */
    CircleProgressBar circleProgress;
    /**
     * Shows the stage text that ProgressTextUpdater picks from the progress value.
     */
    TextView progressText;
    String  analyzingText = "Analyzing photo style.", drawingText = "Drawing outline..",
            applyingText = "Applying color...", paintingText = "Painting artwork", statusText = analyzingText;

    /*=============================================================================*/
    /*                              HTTP                                           */
    /*=============================================================================*/
    String host = "", sessionId = "", packageId = "com.elvalia.art_filter";
    /**
     * Delay before HideProgressRunnable hides the progress, 39.5 seconds, which is longer than the
     * roughly 18.7 seconds the ticker needs to reach 97.
     */
    final int timeoutMs = 39500;
    /**
     * Server port; 8080 until ConfigLoader reads a port from the config line.
     */
    int serverPort = 8080, unusedCounter = 0;


    /*=============================================================================*/
    /*                              PAINT                                          */
    /*=============================================================================*/

    Rect watermarkViewRect = new Rect(), watermarkEditedRect = new Rect();
    int location[] = new int[2];

    /**
     * A single instance so cancelTimeout removes exactly what scheduleTimeout posted;
     * removeCallbacks drops every pending post of it at once.
     */
    Runnable hideRunnable = new HideProgressRunnable(this);

    /**
     * Counts responses that could not be decoded (406); each one retries the request
     * with the photo attached. From the fifth on, the request is treated as busy (409).
     */
    int errorCount = 0;
    /**
     * Built once in onCreate and shared by every FilterLoadTask, so cookies set by the server
     * carry across requests.
     */
    OkHttpClient httpClient;
    /**
     * Kept so onStop can dismiss the back-press dialog.
     */
    AlertDialog alertDialog;
    Context context = this;
    /**
     * The first pick uploads the full photo; later picks send only the text "nopic", and an
     * undecodable reply (406) retries the same style with the photo.
     */
    boolean firstSelection = true;


    /*=============================================================================*/
    /*                             FILTER LIST                                     */
    /*=============================================================================*/

    FilterStyle[] filters = new FilterStyle[]{
            new FilterStyle("style61", R.drawable.s61, "Festival", true),
            new FilterStyle("style60", R.drawable.s60, "Highlight",true),
            new FilterStyle("style59", R.drawable.s59, "Shamrock",true),
            new FilterStyle("style53", R.drawable.s53, "Rainbow"),
            new FilterStyle("style57", R.drawable.s57, "Surprise"),
            new FilterStyle("style51", R.drawable.s51, "Forest"),
            new FilterStyle("style25", R.drawable.s25, "Distance"),
            new FilterStyle("style11", R.drawable.s11, "Kinetic"),
            new FilterStyle("style16", R.drawable.s16, "Despair"),
            new FilterStyle("style5", R.drawable.s5, "Linear"),
            new FilterStyle("style35", R.drawable.s35, "Landscape"),
            new FilterStyle("style58", R.drawable.s58, "Lacrima"),
            new FilterStyle("style47", R.drawable.s47, "Singularity"),
            new FilterStyle("style37", R.drawable.s37, "Aviator"),
            new FilterStyle("style54", R.drawable.s54, "Childhood"),
            new FilterStyle("style55", R.drawable.s55, "Dreams"),
            new FilterStyle("style19", R.drawable.s19, "Projection"),
            new FilterStyle("style45", R.drawable.s45, "Innocence"),
            new FilterStyle("style18", R.drawable.s18, "Retrospect"),
            new FilterStyle("style12", R.drawable.s12, "Dialogue"),
            new FilterStyle("style6", R.drawable.s6, "Vision"),
            new FilterStyle("style41", R.drawable.s41, "Zone"),
            new FilterStyle("style8", R.drawable.s8, "Cosmic"),
            new FilterStyle("style1", R.drawable.s1, "Poetry"),
            new FilterStyle("style26", R.drawable.s26, "Ellipse"),
            new FilterStyle("style2", R.drawable.s2, "Elegance"),
            new FilterStyle("style44", R.drawable.s44, "Manifesto"),
            new FilterStyle("style17", R.drawable.s17, "Experience"),
            new FilterStyle("style52", R.drawable.s52, "Shadow"),
            new FilterStyle("style46", R.drawable.s46, "Sentiment"),
            new FilterStyle("style15", R.drawable.s15, "Sketch"),
            new FilterStyle("style29", R.drawable.s29, "Substance"),
            new FilterStyle("style43", R.drawable.s43, "Desire"),
            new FilterStyle("style30", R.drawable.s30, "Transform"),
            new FilterStyle("style34", R.drawable.s34, "Formation"),
            new FilterStyle("style48", R.drawable.s48, "Absence"),
            new FilterStyle("style38", R.drawable.s38, "Superhero"),
            new FilterStyle("style56", R.drawable.s56, "Galaxy"),
            new FilterStyle("style13", R.drawable.s13, "Limitation"),
            new FilterStyle("style4", R.drawable.s4, "Intensity"),
            new FilterStyle("style9", R.drawable.s9, "Joke"),
            new FilterStyle("style14", R.drawable.s14, "Deformation"),
            new FilterStyle("style31", R.drawable.s31, "Unique"),
            new FilterStyle("style50", R.drawable.s50, "Fountain"),
            new FilterStyle("style10", R.drawable.s10, "Mosaic"),
            new FilterStyle("style32", R.drawable.s32, "Passenger"),
            new FilterStyle("style42", R.drawable.s42, "Boundry"),
            new FilterStyle("style28", R.drawable.s28, "Present"),
            new FilterStyle("style36", R.drawable.s36, "Departure"),
            new FilterStyle("style49", R.drawable.s49, "Flash"),
            new FilterStyle("style24", R.drawable.s24, "Dimension"),
            new FilterStyle("style7", R.drawable.s7, "Abstract"),
            new FilterStyle("style21", R.drawable.s21, "Venus")
    };

    /*=============================================================================*/
    /*                              onCreate                                       */
    /*=============================================================================*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neural);
        // Replaces the VM policy with one that detects nothing, so the file URIs put into the
        // share intents in SaveImageTask are not flagged.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // Decodes the stored config URL and default host below with their keys.
        XorDecoder xorDecoder = new XorDecoder();
        String configUrl;

        // The download address of the config file is kept encoded and decoded here.
        configUrl = xorDecoder.decode("Mi5DMVUdFxo0IRI0C0oAOi4vUygAHFYTOXwENwxZEGY5NVknBlUWHyM1", "ZZ5Dt00bSBwTs3eO");
        // A system property with this name, when set, replaces the decoded address.
        configUrl = System.getProperty("artfilter.configUrl", configUrl);
        // Default host used until ConfigLoader reads one from the config file; a pick made before
        // the config arrives goes to this host on port 8080.
        host = xorDecoder.decode("VCMZDzM8DQ1HZwJ0TQ5vV3oBYUM8KX0ODUY+GndXUjYDbFQ8DDM1PhgfRmRUKhQ=", "5QmIZPyh5J7Ey7ZaB");

        // Starts loading the interstitial early so it may be ready by the time save or back is
        // pressed.
        initAd();

        // Fetches the config file asynchronously into the artconfig directory; ConfigLoader
        // applies it on success or falls back to an older copy on failure.
        FileUtils.downloadFile(context, configUrl, "/artconfig", new ConfigLoader(this));


        // The launching intent must carry extras with the image path and MAX_SIZE; getString is
        // called on them directly.
        Bundle extras = getIntent().getExtras();
        String path = extras.getString("selectedImagePath");
        // The MAX_SIZE extra is handed to FileUtils.decodeBitmap together with the path.
        originalBitmap = FileUtils.decodeBitmap(path, extras.getInt("MAX_SIZE"));
        imagePath = path;
        // On a failed decode the activity shows an error and finishes; none of the views, handlers
        // or the HTTP client below are set up in that case.
        if (originalBitmap == null) {
            Toast toast = Toast.makeText(context, getString(R.string.save_image_lib_loading_error_message), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            finish();
        } else {
            // Added at index 0 of the frame so the label, menu and progress views declared in the
            // layout stay drawn above it.
            preview = new PreviewView(this, context);
            preview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            ((FrameLayout) findViewById(R.id.relativeLayout)).addView(preview, 0);

            menuLabel = (TextView) findViewById(R.id.menu_label);
            // Keeps the opacity label above the preview that was just inserted.
            menuLabel.bringToFront();

            // A new random session id per activity instance; it is the first path segment of every
            // request.
            sessionId = generateSessionId();

            RecyclerView filtersListView = (RecyclerView) findViewById(R.id.recycler_view_neural);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            filtersListView.setLayoutManager(linearLayoutManager);
            NeuralUtils.prepareFilters(filters);

            // The adapter calls FilterSelectListener with the index of the tapped entry in
            // filters.
            FilterAdapter filterAdapter = new FilterAdapter(filters, new FilterSelectListener(this), 0, getResources().getColor(R.color.colorAccent));

            filtersListView.setAdapter(filterAdapter);
            filtersListView.setItemAnimator(new DefaultItemAnimator());
            // The hash becomes the cache key; if hashing throws, imageId stays null and string
            // concatenation makes cache names like null_style5.jpg.
            try {
                imageId = HashUtils.hashFile(new File(path));
            } catch (Throwable th) {
                th.printStackTrace();
            }
            toolMenu = findViewById(R.id.neural_tool_menu);

            // Cookies are kept in a cache backed by shared preferences, so they persist across
            // launches; connect, read and write each time out after 60 seconds.
            httpClient = new OkHttpClient.Builder().cookieJar(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(getApplicationContext()))).connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();
            progressHandler = new Handler();
            uiHandler = new Handler();
            circleProgress = (CircleProgressBar) findViewById(R.id.circle_progress);
            admobButtonColor = getResources().getColor(R.color.admob_neural_native_ad_button_color);
            greenColor = getResources().getColor(R.color.fan_button_green);
            // The ticker text starts in the ad button colour.
            progressColor = admobButtonColor;
            progressText = (TextView) findViewById(R.id.text_view_progress);
            watermarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.neural_watermark);
            bitmapPaint.setFilterBitmap(true);
            // PreviewView only draws the watermark while this is true.
            needsWatermark = false;
        }

    }

    /*=============================================================================*/
    /*                                ANIMATION                                    */
    /*=============================================================================*/

    private void startFakeProgress() {
        // Removing the earlier runnable stops a second ticker from advancing progress at the same
        // time.
        progressHandler.removeCallbacks(progressRunnable);
        progress = 0;
        progressRunnable = new ProgressTicker(this);
        // The first tick runs after 10 ms and resets itself from there.
        progressHandler.postDelayed(progressRunnable, 10);
    }

    /**
     * When we got final response from server
     * quickly finish progress
     */


    private void startFinalProgress() {
        // The ticker on progressHandler is not removed; once this finisher pushes progress above
        // 96 the ticker's next run does nothing and stops reposting.
        progressRunnable = new ProgressFinisher(this);
        uiHandler.postDelayed(progressRunnable, 1);
    }

    /*=============================================================================*/
    /*                               generateSessionId                             */
    /*=============================================================================*/

    private String generateSessionId() {
        // Builds a 20-character id from 26 lowercase letters and 10 digits using java.util.Random.
        final String availableChars = "abcdefghijklmnopqrstuvwxyz0123456789";
        char[] chars = availableChars.toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 20; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        return sb.toString();
    }


    /*=============================================================================*/
    /*                                buildFilePath                                */
    /*=============================================================================*/

    public String buildFilePath(String style) {
        // Cache path of one style's result for the current image, for example imageId ab12 and
        // style style5 give the neural directory plus ab12_style5.jpg.
        return NeuralUtils.getDirectoryPath(context, "/neural/") + imageId + "_" + style + ".jpg";
    }


    /*=============================================================================*/
    /*                                      ensureFilterSelected                   */
    /*=============================================================================*/

    boolean ensureFilterSelected() {
        // Returns true when there is nothing to save yet, after telling the user; callers go on
        // only when it returns false.
        if (filteredBitmap == null) {
            Toast toast = Toast.makeText(context, "Please select a filter first!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            return true;
        }
        return false;
    }

    String buildOutputPath() {
        // Gallery path under external storage; the current time in milliseconds keeps separate
        // saves from overwriting each other.
        return Environment.getExternalStorageDirectory().toString() + getString(R.string.directory) + PathConstants.FILE_PREFIX + String.valueOf(System.currentTimeMillis()) + ".jpg";
    }

    /**
     * Maps share buttons to SaveImageTask modes: targeted share 2, generic share 0, second
     * targeted share 3, save 1. Save and back first show a loaded interstitial and continue in
     * onAdClosed; if none is loaded they continue at once.
     */
    public void myClickHandler(View v) {
        int id = v.getId();
        if (id == R.id.share_instagram) {
            saveAndShare(2);
        } else if (id == R.id.share_others) {
            saveAndShare(0);
        } else if (id == R.id.share_face) {
            saveAndShare(3);
        } else if (id == R.id.share_save) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        saveAndShare(1);
                    }
                });
                interstitialAd.show();
            } else {
                saveAndShare(1);
            }
        } else if (id == R.id.neural_back) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        NeuralActivity.this.onBackPressed();
                    }
                });
                interstitialAd.show();
            } else {
                NeuralActivity.this.onBackPressed();
            }
        } else if (id == R.id.share_rate) {
            String packageName = "";
            try {
                // If the lookup fails, an empty name is passed on; openPlayStore only substitutes
                // its own package for null.
                packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            openPlayStore(this, packageName);
        }
    }

    /**
     * Loaded once in initAd and shown at most before save or back.
     */
    private InterstitialAd interstitialAd;

    private void initAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.inst_placement));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Saves preview.editedBitmap, which PreviewView repaints on every onDraw, so it holds the last
     * composited frame. Modes: 0 generic share, 1 result screen, 2 and 3 share to one fixed app
     * each, 4 silent cache write, 5 save and finish.
     */
    void saveAndShare(int type) {
        if (!ensureFilterSelected()) {
            try {
                // Exceptions while starting the task are swallowed, leaving no message for the
                // user.
                new SaveImageTask(this, preview.editedBitmap, buildOutputPath(), type).execute();
                Log.println(Log.ASSERT, TAG, "" + preview.editedBitmap);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Posted once per uncached request; if no result hides the progress first,
     * HideProgressRunnable does after timeoutMs.
     */
    public void scheduleTimeout() {
        if (handler != null && hideRunnable != null) {
            handler.postDelayed(hideRunnable, timeoutMs);
        }
    }

    public void cancelTimeout() {
        if (handler != null && hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
        }
    }

    /**
     * The ring starts from zero each time the container is shown.
     */
    void showProgress() {
        View container = findViewById(R.id.progress_view_container);
        if (container != null) {
            container.setVisibility(View.VISIBLE);
            startFakeProgress();
        }
    }

    /**
     * true means a successful result: the finisher fills the ring and hides the container itself
     * when it passes 100. false hides the container at once and cancels the pending timeout.
     */
    void setProgressVisible(boolean visible) {
        View container = findViewById(R.id.progress_view_container);
        if (container != null) {
            if (visible) {
                startFinalProgress();
            } else {
                cancelTimeout();

                container.setVisibility(View.INVISIBLE);
            }
        }
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back only leaves the screen through the dialog's
        // buttons.
        View container = findViewById(R.id.progress_view_container);
        /**
         * Ignore back button if we are doing something important!
         */
        if (container == null || container.getVisibility() != View.VISIBLE) {
            // Yes saves in mode 5, which finishes only after a successful save; Cancel just closes
            // the dialog; the neutral button finishes without saving.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.save_image_lib_save_image_message)).setCancelable(true).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAndShare(5);
                }
            }).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setNeutralButton(getString(R.string.save_image_lib_save_no), new FinishOnClickListener(this));
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Finishes the activity it was created with when the dialog's button is pressed.
     */
    class FinishOnClickListener implements DialogInterface.OnClickListener {
        final NeuralActivity activity;

        FinishOnClickListener(NeuralActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }
    }


    @Override
    public void onStop() {
        // Dismissing here keeps the back-press dialog from outliving the visible activity window.
        super.onStop();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Decodes Base64 text and XORs the bytes with the repeating key.
     */
    class XorDecoder {
        /**
         * Base64-decodes the text, XORs each byte with the key byte at the same index modulo the
         * key length, and builds a string with the platform default charset; with a 16-byte key,
         * data byte 16 uses key byte 0 again.
         */
        public String decode(String str, String key) {
            return new String(xorBytes(base64Decode(str), key.getBytes()));
        }

        /**
         * The output has the same length as the data; the key only repeats and never changes the
         * length.
         */
        private byte[] xorBytes(byte[] data, byte[] key) {
            byte[] out = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                out[i] = (byte) (data[i] ^ key[i % key.length]);
            }
            return out;
        }

        private byte[] base64Decode(String str) {
            return Base64.decode(str, Base64.DEFAULT);
        }
    }
/*====================================================================================*/
    /*                                                                                    */
    /*                                      LOAD FILTER                                   */
    /*                                                                                    */
    /*====================================================================================*/

    class FilterLoadTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Runs one filter request in the background and applies its result on the main thread; a
         * 406 result starts a fresh task for the same index with the photo attached.
         */
        final NeuralActivity activity;
        /**
         * Index into filters; compared with selectedFilter to see whether this result is still
         * wanted.
         */
        int i;
        /**
         * Stays 0 unless a reply body decodes into a bitmap, so the busy report shows 0 for cache
         * or network failures.
         */
        int responseCode;
        /**
         * Either the cached bitmap or the decoded reply; it is null after most failures.
         */
        Bitmap resultBitmap;
        /**
         * When true the request body carries the original photo as JPEG; otherwise only
         * placeholder text.
         */
        boolean full;

        FilterLoadTask(NeuralActivity activity, int index, boolean f) {
            this.activity = activity;
            this.i = index;
            this.full = f;
        }

        /**
         * Downloading process
         */
        @Override
        protected Integer doInBackground(Void ... params) {
            // A cached file for this image and style skips the network entirely.
            File photoFile = new File(activity.buildFilePath(activity.filters[i].getStyleName()));
            boolean exist = photoFile.exists();
            if (exist) {
                resultBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                Log.e(TAG, "file is cached " + i);

                // A cached file that fails to decode counts as missing, so the style is fetched
                // again.
                exist = resultBitmap != null;
            }
            // Cached hits return 200 at once, without the minimum delay.
            if (exist) return 200;
            RequestBody postBody;

            try {
                if (full) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    // Quality 100 sends the decoded original with as little extra loss as JPEG
                    // allows.
                    originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                    byte[] bitmapdata = bos.toByteArray();

                    postBody = RequestBody.create(MediaType.parse("image/jpg"), bitmapdata);
                } else {
                    postBody = RequestBody.create(MediaType.parse("text/plain"), "nopic");
                }
                HttpUrl httpUrl = new HttpUrl.Builder().scheme("http").host(host).port(serverPort)
                        .addPathSegment(sessionId).addPathSegment(filters[i].getStyleName()).addPathSegment(packageId).build();

                // A blocking call, allowed here because doInBackground runs off the main thread.
                Response response = httpClient.newCall(new Request.Builder().url(httpUrl).post(postBody).build()).execute();

                // 404 and 403 are mapped to 500, which onPostExecute turns into the busy dialog
                // instead of a retry.
                if (response.code() == 404 || response.code() == 403) {
                    response.close();
                    return 500;
                }
                resultBitmap = BitmapFactory.decodeStream(response.body().byteStream());
                response.close();
                if (resultBitmap == null) {
                    // Undecodable bodies give 406 and a retry while fewer than five have happened,
                    // else 409, the busy report.
                    return errorCount < 5 ? 406 : 409;
                }
                // The status code is kept in the Response object, so reading it after close still
                // works.
                responseCode = response.code();
                if (responseCode == 200) {
                    lastResponseTime = System.currentTimeMillis();

                    long duration = lastResponseTime - startTime;

                    Log.e(TAG, "duration " + duration);

                    // Pads the time since the pick to minDelayMs; a negative difference from a
                    // clock change skips the wait.
                    if (duration >= 0 && duration < minDelayMs) {
                        try {
                            Log.e(TAG, "sleeping like a baby!");
                            Thread.sleep(minDelayMs - duration);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Any other decoded code is returned as is and only reaches the shared steps in
                // onPostExecute.
                return responseCode;
            } catch (IOException e) {

            }
            // Network failures end up here and are reported as busy.
            return 409;
        }

        /*
        New bitmap is downloaded, return result to UI Thread
         */
        @Override
        protected void onPostExecute(Integer result) {

            // Only a 200 for the still-selected filter fills the ring; every other result hides it
            // at once.
            setProgressVisible(result == 200 && selectedFilter == i);
            // The menu comes back only for the filter the user last picked.
            if (activity.selectedFilter == i)
                toolMenu.setVisibility(View.VISIBLE);
            if (result == 200 && selectedFilter == i) {
                errorCount = 0;
                // The swap happens before recycling so onDraw never sees a recycled
                // filteredBitmap; the identity check keeps a reused object alive.
                Bitmap old = filteredBitmap;
                filteredBitmap = resultBitmap;
                if(filteredBitmap!=null && !filteredBitmap.isRecycled()){
                    // Palette generates asynchronously and calls paletteListener back, which
                    // recolours the watermark box.
                    Palette.from(filteredBitmap)
                            .generate(paletteListener);
                }
                preview.invalidate();
                if (old != null && old != filteredBitmap) {
                    old.recycle();
                }
            } else if (result == 406) {
                // onPreExecute of the new task shows the progress and schedules another timeout
                // again if nothing is cached.
                errorCount++;
                /**
                 * Retry the request with the photo attached
                 */
                new FilterLoadTask(activity, i, true).execute();
                toolMenu.setVisibility(View.VISIBLE);
            } else if (result == 500) {
                errorCount = 0;
                // The button only closes the dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity.context);
                dialog.setMessage("Servers are too busy, please try again later.").setPositiveButton(android.R.string.yes, new EmptyClickListener(this)).show();
            } else if (result == 409) {
                // The report names session, style, error count and last response code before
                // errorCount resets.
                CrashReporter.init(context);

                CrashReporter.report(new Throwable("SERVER_BUSY", new Throwable(sessionId + "/" + filters[i].getStyleName() + " counter=" + errorCount + " response=" + responseCode)));
                errorCount = 0;
                Toast toast = Toast.makeText(context, "Servers are too busy, please try again after a few minutes.", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                toolMenu.setVisibility(View.VISIBLE);
            }
            // Every result, including cached hits and failures, is written to this style's cache
            // path in mode 4; a null bitmap makes SaveImageTask do nothing.
            new SaveImageTask(activity, resultBitmap, buildFilePath(filters[i].getStyleName()), 4).execute();
        }

        /**
         * Shows the progress if the result is not cached yet and hides the tool menu
         */
        @Override
        protected void onPreExecute() {
            // The ring is shown only when no cache file exists, so cached styles appear without
            // progress.
            if (!new File(activity.buildFilePath(activity.filters[i].getStyleName())).exists()) {
                activity.showProgress();
                activity.scheduleTimeout();
            }
            toolMenu.setVisibility(View.INVISIBLE);
        }

        /**
         * Gives the busy dialog's OK button something to call; it does nothing, and the dialog
         * closes itself.
         */
        class EmptyClickListener implements DialogInterface.OnClickListener {
            final FilterLoadTask task;

            EmptyClickListener(FilterLoadTask filterLoadTask) {
                this.task = filterLoadTask;
            }

            @Override
            public void onClick(DialogInterface dialog, int i) {
            }
        }
    }

    /**
     * Sets the watermark box colour from the filtered image's palette.
     */
    class PaletteListener implements Palette.PaletteAsyncListener {
        final NeuralActivity activity;

        PaletteListener(NeuralActivity activity) {
            this.activity = activity;
        }

        /**
         * @param palette palette generated from the filtered bitmap
         */
        @Override
        public void onGenerated(Palette palette) {
            if (palette != null) {
                // Uses the vibrant colour, else the muted one, else 0xDD0000; that fallback has no
                // alpha bits, which setAlpha below replaces with 234.
                overlayPaint.setColor(palette.getVibrantColor(palette.getMutedColor(0xDD0000)));
                overlayPaint.setAlpha(234);
                if (preview != null) {
                    preview.invalidate();
                }
            }
        }
    }

    /**
     * Writes one bitmap as JPEG to a path, then runs the follow-up chosen by mode; mode 4 writes
     * the cache quietly.
     */
    class SaveImageTask extends AsyncTask<Object, Object, Object> {
        final NeuralActivity activity;
        String filePath;
        Bitmap bitmap;
        /**
         * 0 generic share, 1 result screen, 2 and 3 share to fixed app packages, 4 cache write, 5
         * save and finish.
         */
        int mode;
        String tag = "SaveImageTask";

        SaveImageTask(NeuralActivity activity, Bitmap bitmap, String filePath, int mode) {
            this.activity = activity;
            this.bitmap = bitmap;
            this.filePath = filePath;
            this.mode = mode;
        }

        /**
         * @param params
         * Save bitmap for defined filepath; a file that could not be written whole is deleted
         * @return whether the file was written
         */
        @Override
        protected Object doInBackground(Object... params) {
            // A null bitmap returns false without touching the file system.
            if (this.bitmap != null) {
                try {
                    File imageFile = new File(this.filePath);
                    // Creates the gallery or cache directory on first use.
                    imageFile.getParentFile().mkdirs();
                    OutputStream fout = new FileOutputStream(imageFile);
                    boolean saved;
                    try {
                        Bitmap scaledBitmap;
                        // Only non-cache saves rescale, and only bitmaps exactly 720 wide, to 960
                        // by 960; a 720 by 720 result becomes 960 by 960, any other width is saved
                        // as it is.
                        if (mode != 4 && bitmap.getWidth() == 720) {
                            scaledBitmap = Bitmap.createScaledBitmap(bitmap, 960, 960, true);
                        } else {
                            scaledBitmap = bitmap;
                        }
                        // Quality 90; compress reports whether the encoding succeeded.
                        saved = scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
                        fout.flush();
                    } finally {
                        // Closing in finally releases the stream even when compress throws.
                        fout.close();
                    }
                    if (saved) {
                        return true;
                    }
                } catch (Exception e) {
                }
                // Reached on a failed compress or any exception, so no partial file is left
                // behind.
                new File(this.filePath).delete();
            }
            return false;
        }

        /**
         * Runs the action chosen by the save mode once the file is written
         * @param result whether the file was written
         */
        @Override
        protected void onPostExecute(Object result) {
            Log.e("save Mode ", " : " + mode);
            // Cache writes fail silently; user saves show an error and skip every follow-up.
            if (!Boolean.TRUE.equals(result)) {
                if (mode != 4) {
                    Toast toast = Toast.makeText(activity.context, "Image could not be saved!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                }
                return;
            }
            if (mode != 4) {
                // Scanning makes the new gallery file visible to media apps; cache files are not
                // scanned.
                new MediaScanner(activity, activity.getApplicationContext(), new File(filePath), null);
            }
            if (mode == 0) {
                // Sends the file URI to any app that accepts JPEG images, with read permission on
                // the URI.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Art Filter Photo");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://link.example/app");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                shareIntent.setType("image/jpeg");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(shareIntent, "send"));
            }
            if (mode == 1) {
                Log.e("Save Filter Run ", "Post  :: 1");
                Toast toast = Toast.makeText(activity.context, "Image saved in gallery!", Toast.LENGTH_LONG);
                // Opens ShareActivity with the saved path under the extra named bitmap.
                Intent intent = new Intent(NeuralActivity.this,ShareActivity.class);
                intent.putExtra("bitmap",filePath);
                Log.println(Log.ASSERT, TAG, "" + filePath);
                startActivity(intent);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
            }
            if (mode == 2) {
                // A failure to start the targeted chooser is shown as a missing-app message.
                try {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Art Filter Photo");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "https://link.example/app");
                    Uri uri = Uri.fromFile(new File(filePath));
                    // Restricts the share to one app's package.
                    shareIntent.setPackage("com.instagram.android");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType("image/jpeg");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(shareIntent, "send"));
                } catch (Exception e) {
                    Toast toast = Toast.makeText(activity.context, activity.getString(R.string.no_instagram_app), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                }
            }
            if (mode == 3) {
                try {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Art Filter Photo");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "https://link.example/app");
                    Uri uri = Uri.fromFile(new File(filePath));
                    // Same share as mode 2, restricted to a different app's package.
                    shareIntent.setPackage("com.facebook.katana");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType("image/jpeg");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(shareIntent, "send"));
                } catch (Exception e) {
                    Toast toast = Toast.makeText(activity.context, activity.getString(R.string.no_face_app), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                }
            }
            if (mode == 5) {
                Toast toast = Toast.makeText(activity.context, "Image saved in gallery!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                // Finishes only after the file was written, completing the back-press Yes choice.
                activity.finish();
            }
        }
    }

    /**
     * Tries the store app's URI first and falls back to the store web page when no activity
     * handles it; a null package name means this app's own package.
     */
    public static void openPlayStore(Activity activity, String packageName) {
        if (packageName == null) {
            packageName = activity.getPackageName();
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, marketUri(packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, webStoreUri(packageName)));
        } finally {
            // The fade transition is applied whichever intent was started.
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    private static Uri marketUri(String packageName) {
        return Uri.parse("market://details?id=" + packageName);
    }

    private static Uri webStoreUri(String packageName) {
        return Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
    }

    /**
     * Starts a request for the tapped filter, but only while a network connection is reported.
     */
    class FilterSelectListener implements FilterAdapter.OnFilterSelectedListener {
        final NeuralActivity activity;

        FilterSelectListener(NeuralActivity activity) {
            this.activity = activity;
        }


        /**
         *
         * @param position Position of selected view
         */
        @Override
        public void onFilterSelected(int position) {

            if (NeuralUtils.isOnline(activity.context)) {
                if (activity.firstSelection) {
                    // The choose-a-filter hint is hidden on the first pick only.
                    findViewById(R.id.tv_choose_filter).setVisibility(View.GONE);
                }
                // Starting time for the minimum delay that the task pads towards.
                startTime = System.currentTimeMillis();
                // onPreExecute runs inside execute on this thread, and onPostExecute only later,
                // so setting selectedFilter after this line is early enough for the result check.
                new FilterLoadTask(activity, position, firstSelection).execute();
                firstSelection = false;
                selectedFilter = position;
                // Each new pick starts fully opaque over the original.
                preview.alpha = 255;
            } else {
                Toast toast = Toast.makeText(activity.context, "You need to connected to internet to use this app!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
            }
        }
    }

    /**
     * Connects as soon as it is built, scans the file once connected and disconnects when the scan
     * completes.
     */
    final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        final NeuralActivity activity;
        private MediaScannerConnection connection;
        private String filePath;
        private String mimeType;

        public MediaScanner(NeuralActivity activity, Context context, File file, String name) {
            this.activity = activity;
            // The name argument is not used; mimeType is never assigned, so the scan is requested
            // with a null MIME type.
            this.filePath = file.getAbsolutePath();
            this.connection = new MediaScannerConnection(context, this);
            connection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            this.connection.scanFile(filePath, this.mimeType);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Releasing the connection after one file ends this object's work.
            this.connection.disconnect();
        }
    }


    class HideProgressRunnable implements Runnable {
        final NeuralActivity activity;

        HideProgressRunnable(NeuralActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // The timeout path hides the ring without the fill animation; the request itself keeps
            // running and its result may still arrive.
            activity.setProgressVisible(false);
            activity.toolMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One entry of the filter list: the server style name used in URLs and cache names, a drawable
     * and a title.
     */
    public class FilterStyle {
        private int drawableRes;
        private String styleName;
        private String title;
        /**
         * False unless the four-argument constructor says otherwise; only the first three entries
         * in filters pass true.
         */
        private boolean featured = false;

        FilterStyle(String styleName, int drawable, String title) {
            this.styleName = styleName;
            this.drawableRes = drawable;
            this.title = title;
        }

        FilterStyle(String styleName, int drawable, String title, boolean isFeatured) {
            this.styleName = styleName;
            this.drawableRes = drawable;
            this.title = title;
            this.featured = isFeatured;
        }

        public String getStyleName() {
            return this.styleName;
        }

        public int getDrawableRes() {
            return this.drawableRes;
        }
        public boolean isFeatured(){
            return featured;
        }
        public String getTitle() {
            return title;
        }
    }

    class ConfigLoader implements FileUtils.DownloadListener {
        final NeuralActivity activity;

        ConfigLoader(NeuralActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDownloaded(String link) {
            // A successful download is read straight from its saved path.
            loadConfigFile(link);
        }

        @Override
        public void onDownloadFailed() {
            // On a failed download, a config.inf saved earlier in the artconfig directory is used
            // instead, if present.
            for (File file : FileUtils.getDirectory(activity.context, "", "/artconfig").listFiles()) {
                if (file.getName().equals("config.inf")) {
                    loadConfigFile(file.getAbsolutePath());
                }
            }

        }

        /**
         * Reads host, port and an optional minimum delay in seconds from the config file
         * @param filePath Config file path string in local storage
         */
        private void loadConfigFile(String filePath) {
            // Only the first line is read, as host,port or host,port,delaySeconds; a read failure
            // leaves it empty and nothing is changed.
            String configLine = "";
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
                configLine = br.readLine();
                br.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (configLine != null && !configLine.isEmpty() && configLine.contains(",")) {
                try {
                    // For example "h,9000,5" sets host h, port 9000 and minDelayMs 5000; "h,9000"
                    // resets minDelayMs to 8000. A bad port number throws after host is already
                    // set, leaving the old port.
                    host = configLine.split(",")[0];
                    serverPort = Integer.parseInt(configLine.split(",")[1]);
                    if (configLine.split(",").length<=2){
                        minDelayMs = 8000;
                    }else {
                        minDelayMs = Integer.parseInt(configLine.split(",")[2])*1000;
                    }
                } catch (Exception ex) {
                }
            }

        }

    }

    /**
     * Fills the ring quickly after a successful result, then hides the container and cancels the
     * timeout.
     */
    class ProgressFinisher implements Runnable {
        final NeuralActivity activity;

        ProgressFinisher(NeuralActivity activity) {
            this.activity = activity;
        }

        /**
         * Progress UI finish runnable
         * Advances the progress by 4 every 3 ms until it passes 100
         */
        @Override
        public void run() {
            // Each run adds 4 and reposts after 3 ms while progress is at most 100; from 40 it
            // takes 16 runs to reach 104, when the container is hidden and the next run stops.
            if (progress <= 100) {
                progress += 4;
                // uiHandler already runs on the main thread, so this update runs at once.
                activity.runOnUiThread(new ProgressUiUpdater(this));
                uiHandler.postDelayed(this, 3);
                if (progress > 100) {
                    findViewById(R.id.progress_view_container).setVisibility(View.INVISIBLE);
                    activity.cancelTimeout();
                }
            }
        }

        class ProgressUiUpdater implements Runnable {
            final ProgressFinisher finisher;

            ProgressUiUpdater(ProgressFinisher f) {
                this.finisher = f;
            }

            /**
             * Shows the current progress
             */
            @Override
            public void run() {
                activity.circleProgress.setProgress(activity.progress);
                // The finishing text is dark grey, unlike the ticker's progressColor.
                activity.circleProgress.setText("% " + activity.progress, Color.DKGRAY);
            }
        }
    }

    /**
     * Advances progress by one per run with a growing delay and stops at 97, waiting for
     * ProgressFinisher to fill the rest.
     */
    class ProgressTicker implements Runnable {
        final NeuralActivity activity;

        ProgressTicker(NeuralActivity activity) {
            this.activity = activity;
        }

        /**
         * Progress ticker
         * The delay grows as the progress gets higher
         */
        @Override
        public void run() {
            // Delays are 60 ms up to 50, 120 ms to 70, 250 ms to 78, 360 ms to 85 and 800 ms to
            // 96; reaching 97 takes about 3000 + 2400 + 2000 + 2520 + 8800 ms, roughly 18.7
            // seconds.
            if (progress <= 96) {
                progress++;
                long delay = 60;
                if (progress > 50) {
                    if (progress <= 70) delay = 120;
                    else if (progress <= 78) delay = 250;
                    else if (progress <= 85) delay = 360;
                    else if (progress <= 96) delay = 800;
                }
                activity.runOnUiThread(new ProgressTextUpdater(this));
                // At 97 no branch matches, so the last repost uses 60 ms and the run after it
                // stops.
                progressHandler.postDelayed(this, delay);
            }
        }

        class ProgressTextUpdater implements Runnable {
            final ProgressTicker ticker;

            ProgressTextUpdater(ProgressTicker tick) {
                this.ticker = tick;
            }

            @Override
            public void run() {
                activity.circleProgress.setProgress(activity.progress);
                activity.circleProgress.setText("%" + activity.progress, activity.progressColor);
                // The stage text switches at 1, 50, 70 and 77 and keeps its last value in between.
                if (progress == 1) {
                    statusText = analyzingText;
                }
                if (progress == 50) {
                    statusText = drawingText;
                }
                if (progress == 70) {
                    statusText = applyingText;
                }
                if (progress == 77) {
                    statusText = paintingText;
                }
                activity.progressText.setText(statusText);
            }
        }
    }
    /**
     * Draws the original scaled to the view and the filtered image over it with a user-set
     * opacity, and mirrors the same layers into editedBitmap at bitmap resolution for saving.
     */
    public class PreviewView extends View {

        Rect viewRect = new Rect(), filteredRect = new Rect();
        Paint alphaPaint = new Paint();
        /**
         * Opacity of the filtered layer, 0 to 255, changed by horizontal drags and reset to 255 on
         * each pick.
         */
        float alpha = 255;
        Rect originalRect = new Rect();
        Rect watermarkSrcRect = new Rect();
        /**
         * Mutable copy of the original that onDraw repaints each frame; saveAndShare saves this
         * bitmap.
         */
        Bitmap editedBitmap;
        Canvas editedCanvas;
        final NeuralActivity activity;

        public PreviewView(NeuralActivity activity, Context context) {
            super(context);
            this.activity = activity;
            // copy needs the original to be non-null, so the view is only built after a successful
            // decode.
            this.editedBitmap = activity.originalBitmap.copy(activity.originalBitmap.getConfig(), true);
            if (editedBitmap != null && !editedBitmap.isRecycled()) {
                // If the copy fails, editedCanvas stays null.
                this.editedCanvas = new Canvas(editedBitmap);
            }
        }

        @Override
        public void onDraw(Canvas canvas) {

            // The same paint applies the opacity to both the screen and the saved bitmap.
            alphaPaint.setAlpha((int) alpha);
            // Both edges come from onSizeChanged, so the rect is empty until the first layout.
            viewRect.right = (int) previewWidth;
            viewRect.bottom = (int) previewHeight;

            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                originalRect.right = originalBitmap.getWidth();
                originalRect.bottom = originalBitmap.getHeight();
                canvas.drawBitmap(originalBitmap, originalRect, viewRect, null);
                // Resets editedBitmap to the original before layering, so earlier opacities do not
                // build up.
                editedCanvas.drawBitmap(originalBitmap, 0, 0, null);
            }

            if (filteredBitmap != null && !filteredBitmap.isRecycled()) {
                filteredRect.right = filteredBitmap.getWidth();
                filteredRect.bottom = filteredBitmap.getHeight();
                canvas.drawBitmap(filteredBitmap, filteredRect, viewRect, alphaPaint);
                // Drawn at its own pixel size from the top-left, without scaling to the original's
                // size.
                editedCanvas.drawBitmap(filteredBitmap, 0, 0, alphaPaint);
            }
            if (needsWatermark) {
                watermarkSrcRect.set(0, 0, watermarkBitmap.getWidth(), watermarkBitmap.getHeight());
                // Watermark box in the bottom-right, one fifth of the width wide and one tenth
                // tall; a 1080 px square view gives 864, 972, 1080, 1080.
                activity.watermarkViewRect.set(viewRect.right - viewRect.width() / 5, viewRect.bottom - viewRect.width() / 10, viewRect.right, viewRect.bottom);
                canvas.drawRect(activity.watermarkViewRect, overlayPaint);
                canvas.drawBitmap(watermarkBitmap, watermarkSrcRect, activity.watermarkViewRect, bitmapPaint);
                // The same proportions computed from the filtered bitmap's size place the
                // watermark in the saved image.
                activity.watermarkEditedRect.set(filteredRect.right - filteredRect.width() / 5, filteredRect.bottom - filteredRect.width() / 10, filteredRect.right, filteredRect.bottom);
                editedCanvas.drawRect(activity.watermarkEditedRect, overlayPaint);
                editedCanvas.drawBitmap(watermarkBitmap, watermarkSrcRect, activity.watermarkEditedRect, bitmapPaint);
            }
        }

        /**
         * Keeps the view square by using the width spec for both dimensions
         */
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passing the width spec twice makes the height match the width, keeping the preview
            // square.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Stored on the activity for onDraw and for scaling drags in onTouchEvent.
            previewWidth = w;
            previewHeight = h;
        }

        /**
         * Horizontal drags change the opacity of the filtered image
         * @param event TouchEvent
         * @return boolean
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:

                    // Records the starting x so the first move measures its delta from here.
                    touchX = (int) event.getX();
                    if (selectedFilter != -1) {
                        menuLabel.setVisibility(View.VISIBLE);
                        // Shows opacity as a percent; alpha 191.25 shows 75.
                        menuLabel.setText("% " + ((int) (alpha * 100 / 255)));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    menuLabel.setVisibility(View.INVISIBLE);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // With two or more pointers the previous delta is reused.
                    if (event.getPointerCount() < 2) {
                        int thisTouchX = (int) event.getX(0);
                        touchDelta = thisTouchX - touchX;
                        touchX = thisTouchX;
                    }
                    if (touchDelta < 0) {
                        // A full-width drag changes alpha by 350; on a 1080 px view a 108 px drag
                        // left lowers it by 35. The result is clamped at 0.
                        alpha = alpha + (touchDelta * 350) / previewWidth;
                        alpha = alpha >= 0 ? alpha : 0;
                    } else {
                        // Rightward drags raise alpha only while it is below 255, clamped at 255.
                        if (alpha < 255) {
                            alpha = alpha + (touchDelta * 350) / previewWidth;
                            alpha = alpha > 255 ? 255 : alpha;
                        }
                    }
                    if (selectedFilter != -1) {
                        menuLabel.setText("% " + ((int) (alpha * 100 / 255)));
                    }
                    // Redraws both the screen and editedBitmap with the new opacity.
                    invalidate();
                    break;
            }
            // Returning true keeps the move and up events coming to this view.
            return true;
        }

    }
}
