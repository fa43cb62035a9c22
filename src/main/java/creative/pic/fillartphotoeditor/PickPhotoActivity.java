/*
 * On a fresh start, asks the system for any image. It then copies the chosen content into a
 * private file named picked_photo and starts NeuralActivity on that file's absolute path, with a
 * MAX_SIZE of 720. If the copy fails, it shows the loading-error toast instead. Either way it
 * finishes after the result comes in.
 */
package creative.pic.fillartphotoeditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.elvalia.neurallib.NeuralActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The launcher: asks for a photo, copies it into the app's files and opens the art-filter screen on it.
 */
public class PickPhotoActivity extends Activity {
    static final int PICK_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state means the activity was recreated while the picker was already open, so the
        // request is not sent a second time.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, other request codes and results without a content URI skip the copy and
        // go straight to finish().
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            File photo = new File(getFilesDir(), "picked_photo");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(photo)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks and stops at end of stream, where read returns -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                startActivity(new Intent(this, NeuralActivity.class)
                        .putExtra("selectedImagePath", photo.getAbsolutePath())
                        .putExtra("MAX_SIZE", 720));
            } catch (IOException e) {
                Toast.makeText(this, R.string.save_image_lib_loading_error_message, Toast.LENGTH_LONG).show();
            }
        }
        // Runs for every result, including cancel and failure, so the launcher never stays on
        // screen behind the art-filter screen.
        finish();
    }
}
