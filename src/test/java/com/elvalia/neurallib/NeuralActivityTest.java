/*
 * Robolectric checks on how NeuralActivity opens. The first writes an 800x600 PNG (red, with a
 * blue band from x 100 to 700) and opens the screen at size 500. It expects a centre-cropped
 * square bitmap, a square preview, 53 styles with exactly three featured first, the hint shown and
 * the progress hidden. The second opens a text file and expects the loading-error toast and the
 * activity finishing.
 */
package com.elvalia.neurallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import creative.pic.fillartphotoeditor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NeuralActivityTest {

    @Test
    public void opensOnThePhotoWithTheStyles() throws Exception {
        Bitmap wide = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // A centre crop of 800x600 keeps x 100 to 700, exactly the blue band. So after scaling to
        // 500, even pixels at x 2 and 497 must be blue; an off-centre crop would bring in red.
        new Canvas(wide).drawRect(100, 0, 700, 600, blue);
        File photo = File.createTempFile("wide", ".png");
        try (OutputStream out = new FileOutputStream(photo)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NeuralActivity activity = TestSupport.open(photo, 500);

        assertEquals(500, activity.originalBitmap.getWidth());
        assertEquals(500, activity.originalBitmap.getHeight());
        assertEquals(Color.BLUE, activity.originalBitmap.getPixel(2, 250));
        assertEquals(Color.BLUE, activity.originalBitmap.getPixel(497, 250));
        assertTrue(activity.preview.getWidth() > 0);
        assertEquals(activity.preview.getWidth(), activity.preview.getHeight());
        RecyclerView list = activity.findViewById(R.id.recycler_view_neural);
        assertEquals(53, list.getAdapter().getItemCount());
        assertEquals("Festival", ((TextView) list.getChildAt(0).findViewById(R.id.filter_title)).getText().toString());
        // Featured styles must fill exactly positions 0 to 2, with none featured further down.
        for (int i = 0; i < 53; i++) {
            assertEquals(i < 3, activity.filters[i].isFeatured());
        }
        assertEquals("Rainbow", activity.filters[3].getTitle());
        assertEquals("Venus", activity.filters[52].getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_choose_filter).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_view_container).getVisibility());
    }

    @Test
    public void aFileThatIsNoPictureToastsAndCloses() throws Exception {
        // An empty .txt file cannot be decoded as a bitmap, which should make the screen toast and
        // close.
        File notAPicture = File.createTempFile("notes", ".txt");
        NeuralActivity activity = TestSupport.open(notAPicture, 500);

        assertEquals(activity.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
