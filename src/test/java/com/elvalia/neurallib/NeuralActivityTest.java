package com.elvalia.neurallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import creative.pic.fillartphotoeditor.R;

import java.io.File;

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
        NeuralActivity activity = TestSupport.open(TestSupport.photo(800, 600, Color.BLUE), 500);

        assertEquals(500, activity.originalBitmap.getWidth());
        assertEquals(500, activity.originalBitmap.getHeight());
        assertTrue(activity.preview.getWidth() > 0);
        assertEquals(activity.preview.getWidth(), activity.preview.getHeight());
        RecyclerView list = activity.findViewById(R.id.recycler_view_neural);
        assertEquals(53, list.getAdapter().getItemCount());
        assertEquals("Festival", ((TextView) list.getChildAt(0).findViewById(R.id.filter_title)).getText().toString());
        for (int i = 0; i < 53; i++) {
            assertEquals(i < 3, activity.filters[i].isFeatured());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_choose_filter).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_view_container).getVisibility());
    }

    @Test
    public void aFileThatIsNoPictureToastsAndCloses() throws Exception {
        File notAPicture = File.createTempFile("notes", ".txt");
        NeuralActivity activity = TestSupport.open(notAPicture, 500);

        assertEquals(activity.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
