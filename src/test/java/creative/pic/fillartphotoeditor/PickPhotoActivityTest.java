/*
 * Drives PickPhotoActivity under Robolectric from start to hand-off: it checks the launcher first
 * asks for any image, feeds back a generated photo file, then expects NeuralActivity to be started
 * with a size limit and a path to a decodable image, and the launcher to finish.
 */
package creative.pic.fillartphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.elvalia.neurallib.NeuralActivity;
import com.elvalia.neurallib.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickPhotoActivityTest {

    @Test
    public void thePickedPhotoOpensTheArtFilterScreen() throws Exception {
        PickPhotoActivity launcher = Robolectric.buildActivity(PickPhotoActivity.class).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        // Answering with the recorded intent lets Robolectric match the request code and deliver
        // the generated 50x40 green photo to the activity's result handling.
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(TestSupport.photo(50, 40, Color.GREEN))));
        Intent screen = shadowOf(launcher).getNextStartedActivity();
        assertEquals(NeuralActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(720, screen.getIntExtra("MAX_SIZE", 0));
        // Presence alone is not enough: the path must name a file that BitmapFactory can decode.
        assertNotNull(BitmapFactory.decodeFile(screen.getStringExtra("selectedImagePath")));
        assertTrue(launcher.isFinishing());
    }
}
