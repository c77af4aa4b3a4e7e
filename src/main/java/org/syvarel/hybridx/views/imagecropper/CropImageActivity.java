/*
 * Loads the image named by the intent, lets the user place a crop window, and returns the result.
 * Crop cuts the window through CropImageView, applies the requested size limit and writes a
 * quality-90 JPEG. If the image cannot be opened, the screen ends at once with the error code. A
 * failed write also ends with the error code, and still passes whatever URI was created.
 */
package org.syvarel.hybridx.views.imagecropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.syvarel.hybridx.R;

/**
 * Crop screen started by CropImage.activity(...).start. Crop writes the cut to a JPEG in the
 * cache folder and returns its file URI; Cancel and Back return RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {

    private CropImageView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hybridx_crop_image);
        cropView = findViewById(R.id.hx_crop_view);
        Intent intent = getIntent();
        Bitmap bitmap = null;
        // An unreadable URI and a failed stream are both only logged. A failure leaves bitmap
        // null, which is handled just below.
        try (InputStream in = getContentResolver().openInputStream(intent.getParcelableExtra(CropImage.EXTRA_SOURCE))) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("CropImageActivity", "", e);
        }
        // Ends with the error result code and no data intent, so getActivityResult on the caller's
        // side returns null.
        if (bitmap == null) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE);
            finish();
            return;
        }
        cropView.setImageBitmap(bitmap);
        // Either extra is null when the builder never set it. A null Guidelines means no grid
        // lines are drawn.
        cropView.setGuidelines((CropImageView.Guidelines) intent.getSerializableExtra(CropImage.EXTRA_GUIDELINES));
        cropView.setCropShape((CropImageView.CropShape) intent.getSerializableExtra(CropImage.EXTRA_CROP_SHAPE));
        findViewById(R.id.hx_crop_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.hx_crop_done).setOnClickListener(v -> crop());
    }

    private void crop() {
        Intent intent = getIntent();
        // Integer.MAX_VALUE is the default when setRequestedSize was never called. It makes the
        // size limit ratio far above 1, so the crop keeps its full size.
        Bitmap cropped = cropView.getCroppedImage(intent.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, Integer.MAX_VALUE),
                intent.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, Integer.MAX_VALUE));
        Uri uri = null;
        try {
            // createTempFile picks a unique name in the cache folder, so repeated crops do not
            // overwrite each other.
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            // Set before writing, so the error path can still report a file that was created but
            // not written.
            uri = Uri.fromFile(file);
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, uri));
        } catch (IOException e) {
            Log.e("CropImageActivity", "", e);
            // The caller deletes whatever the URI names.
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_RESULT, uri));
        }
        finish();
    }
}
