/*
 * Shows the picture stored at the file path given in the "bitmap" extra. When the share button is
 * tapped, it sends that same file as a JPEG stream through the system chooser.
 */
package com.elvalia.neurallib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import creative.pic.fillartphotoeditor.R;

/**
 * Shows the saved picture whose path comes in the extra "bitmap", and shares it.
 */
public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // Declared final so the click listener below can capture it; the preview decode and the
        // shared stream both use this one path.
        final String filePath = getIntent().getStringExtra("bitmap");
        ((ImageView) findViewById(R.id.share_image)).setImageBitmap(BitmapFactory.decodeFile(filePath));
        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                shareIntent.setType("image/jpeg");
                // Asks that the app receiving the send be given read access to the stream URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, "send"));
            }
        });
    }
}
