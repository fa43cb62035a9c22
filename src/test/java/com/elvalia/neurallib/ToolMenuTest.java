/*
 * Robolectric checks of the buttons under the styled picture. Before each test a StyleServer
 * starts, the screen opens on a 900x900 JPEG at size 720 and the first style is applied; after
 * each test the server stops. The tests cover saving into the external ArtFilter folder and share
 * buttons wrapping a send intent in a chooser. They also cover rating via the store link or the
 * web page, the back dialog's three answers, and ShareActivity on its own.
 */
package com.elvalia.neurallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import creative.pic.fillartphotoeditor.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import styleserver.StyleServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolMenuTest {
    StyleServer server;
    NeuralActivity activity;

    @Before
    public void openWithAStyle() throws Exception {
        server = new StyleServer(0);
        activity = TestSupport.openOn(server, TestSupport.photo(900, 900, Color.rgb(30, 160, 90)), 720);
        TestSupport.applyStyle(activity, 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * A missing folder, where list returns null, counts as 0 saved pictures.
     */
    static int savedPictures() {
        String[] names = new File(Environment.getExternalStorageDirectory(), "ArtFilter").list();
        return names == null ? 0 : names.length;
    }

    Intent click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        // The activity is only started after the save's background work, so the looper runs until
        // one appears.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void saveWritesTheBlendedPictureAndOpensShareActivity() throws Exception {
        // A plain file named ArtFilter takes the folder's place, so saving must fail with a toast
        // and start nothing.
        File blocked = new File(Environment.getExternalStorageDirectory(), "ArtFilter");
        assertTrue(blocked.createNewFile());
        activity.findViewById(R.id.share_save).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Image could not be saved!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(blocked.delete());

        // Sets a half blend (128 of 255) and draws the preview once at that alpha before saving.
        activity.preview.alpha = 128;
        activity.preview.draw(new Canvas(Bitmap.createBitmap(activity.preview.getWidth(), activity.preview.getHeight(), Bitmap.Config.ARGB_8888)));

        Intent share = click(R.id.share_save);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        File saved = new File(share.getStringExtra("bitmap"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ArtFilter"), saved.getParentFile());
        assertTrue(saved.getName().matches("ArtFilter_\\d+\\.jpg"));
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // The saved picture is expected to be 960 wide while the working bitmaps are 720, a factor
        // of 4/3. So saved pixel (480, 480) matches (360, 360) in the bitmaps.
        assertEquals(960, picture.getWidth());
        int original = activity.originalBitmap.getPixel(360, 360), styled = activity.filteredBitmap.getPixel(360, 360);
        int blended = picture.getPixel(480, 480);
        // A tolerance of 6 covers JPEG loss and 128 being slightly above half of 255.
        assertEquals((Color.red(original) + Color.red(styled)) / 2, Color.red(blended), 6);
        assertEquals((Color.green(original) + Color.green(styled)) / 2, Color.green(blended), 6);
        assertEquals("Image saved in gallery!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSavesThenSendsToTheChosenApp() throws Exception {
        int[] buttons = {R.id.share_instagram, R.id.share_face, R.id.share_others};
        // Instagram and Facebook sends must target those packages. The null entry means the others
        // button sets no package, leaving the choice to the user.
        String[] packages = {"com.instagram.android", "com.facebook.katana", null};
        for (int i = 0; i < buttons.length; i++) {
            Intent chooser = click(buttons[i]);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(packages[i], send.getPackage());
            // The stream must point to a file that already exists, so each share saves before
            // sending.
            assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
        }

        // With this check, Robolectric refuses to start activities that no installed package
        // handles, so the Instagram send fails and the no_instagram_app toast is expected.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.share_instagram).performClick();
        TestSupport.waitFor(() -> activity.getString(R.string.no_instagram_app).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rateOpensTheStorePageElseTheWebPage() throws Exception {
        Intent store = click(R.id.share_rate);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=creative.pic.fillartphotoeditor", store.getDataString());

        // Now the market link no longer resolves, and only the web page intent registered below
        // does, so rate must fall back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=creative.pic.fillartphotoeditor"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        assertEquals(web.getData(), click(R.id.share_rate).getData());
    }

    @Test
    public void backAsksToSave() throws Exception {
        activity.findViewById(R.id.neural_back).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.save_image_lib_save_image_message), shadowOf(dialog).getMessage().toString());
        // The negative answer only dismisses the dialog; the screen stays open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        TestSupport.tapStyle(activity, 1);
        activity.onBackPressed();
        // While a style is still being applied, back shows no new dialog, so the latest dialog is
        // still the earlier one.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        TestSupport.waitFor(() -> activity.findViewById(R.id.progress_view_container).getVisibility() != View.VISIBLE);

        int saved = savedPictures();
        activity.onBackPressed();
        // The positive answer saves one more picture and then finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("Image saved in gallery!", ShadowToast.getTextOfLatestToast());
        assertEquals(saved + 1, savedPictures());
    }

    @Test
    public void noClosesWithoutSavingAndNothingIsSavedWithoutAStyle() throws Exception {
        // A fresh screen with no style applied, on its own 100x100 photo.
        NeuralActivity fresh = TestSupport.openOn(server, TestSupport.photo(100, 100, Color.RED), 100);
        int saved = savedPictures();
        fresh.findViewById(R.id.share_save).performClick();
        assertEquals("Please select a filter first!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(fresh).getNextStartedActivity());

        fresh.onBackPressed();
        // The neutral answer closes without saving, so the folder count is unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.waitFor(fresh::isFinishing);
        assertEquals(saved, savedPictures());
    }

    @Test
    public void shareActivityShowsAndSharesThePicture() throws Exception {
        File picture = TestSupport.photo(64, 48, Color.BLUE);
        // Built directly with a 64x48 picture path in the "bitmap" extra, bypassing
        // NeuralActivity.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra("bitmap", picture.getPath())).setup().get();

        assertNotNull(((ImageView) share.findViewById(R.id.share_image)).getDrawable());
        assertEquals(64, ((ImageView) share.findViewById(R.id.share_image)).getDrawable().getIntrinsicWidth());
        share.findViewById(R.id.share_button).performClick();
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream must be the file URI of the very path that was passed in.
        assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
