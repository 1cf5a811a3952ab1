/*
 * Extends the barcode scanner's capture screen with a gallery button overlaid at the top right.
 * Tapping the button opens an image picker. When a picture is chosen, its URI goes back to the
 * caller as a string extra under EXTRA_BARCODE_FROM_IMAGE, and this screen closes.
 */
package com.dalletra.dailybread.tabs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.journeyapps.barcodescanner.CaptureActivity;

public class BarcodeCaptureActivity extends CaptureActivity {
    public static final String EXTRA_BARCODE_FROM_IMAGE = "BARCODE_FROM_IMAGE";
    public static final int LOAD_IMAGE_RESULTS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout linearLayout = new LinearLayout(this);

        // Add button.
        ImageButton galleryButton = new ImageButton(this);
        galleryButton.setImageResource(android.R.drawable.ic_menu_gallery);

        galleryButton.setId(49);

        RelativeLayout.LayoutParams layoutParams
                = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        galleryButton.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) galleryButton.getLayoutParams();
        // Margins of 40 pixels on each side, with the button aligned to the parent's right edge.
        layoutParams.setMargins(40, 40, 40, 40);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        galleryButton.setLayoutParams(layoutParams);

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent pickImageIntent = new Intent(Intent.ACTION_PICK);
                pickImageIntent.setType("image/*");
                startActivityForResult(pickImageIntent, LOAD_IMAGE_RESULTS);
            }});
        linearLayout.addView(galleryButton);
        // addContentView lays the full-size layout over the scanner's own content instead of
        // replacing it.
        addContentView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a successful pick for this request that carries an intent is handled; a cancelled
        // pick leaves the scanner open.
        if (   requestCode == LOAD_IMAGE_RESULTS
                && resultCode == RESULT_OK
                && null != intent) {

            Uri imageUri = intent.getData();

            // Return the picked image URI to the caller
            Intent data = new Intent();
            // The URI travels as a string, so the caller can rebuild it with Uri.parse.
            data.putExtra(EXTRA_BARCODE_FROM_IMAGE, imageUri.toString());
            setResult(RESULT_OK, data);
            finish();
        }

    }
}
