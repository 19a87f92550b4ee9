/*
 * Replaces the scanner's screen with the app's own layout, adding a back button and a button that
 * opens the system image picker. The base class drives the camera with the barcode view that
 * initializeContent returns. When the picker returns an image, onActivityResult hands its URI to
 * decode, which reads the pixels and runs them through zxing. A decoded text ends the activity
 * with RESULT_OK. A failure shows a toast and leaves the scanner open, so the user can scan or
 * pick again.
 */
package com.lorneto.qingcos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.InputStream;

/**
 * QR code scanner started by MainActivity.startQRCodeScan(). The camera scan is zxing's
 * CaptureActivity, which returns the text as SCAN_RESULT; a picture picked from the gallery is
 * decoded here and its text returned the same way.
 */
public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity {
    /**
     * Tells the picker's answer apart in onActivityResult; results with any other request code are
     * left to the base class.
     */
    private static final int PICK_IMAGE_REQUEST_CODE = 1;

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_qrcode);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_select_image).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"),
                PICK_IMAGE_REQUEST_CODE));
        // The base class uses this view for the live camera scan, so it must be the barcode view
        // inside the layout just set.
        return findViewById(R.id.zxing_barcode_scanner);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called before the filter below, so results meant for the base class still reach it.
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or an answer with no URI, returns quietly and leaves the camera scan
        // running.
        if (requestCode != PICK_IMAGE_REQUEST_CODE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String text = decode(data.getData());
        if (text == null) {
            Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Uses the same extra key as the camera path, so the caller reads both kinds of result the
        // same way.
        setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        finish();
    }

    /** The text of the QR code in the picture, or null when there is none. */
    private String decode(Uri uri) {
        // Try-with-resources closes the stream on every path. If the stream is not an image,
        // decodeStream gives a null bitmap, and the exception that follows is caught below, the
        // same as a picture with no code in it.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Holds one ARGB int per pixel, so a 1000 by 1000 picture needs a million ints.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // HybridBinarizer turns luminance into black and white. MultiFormatReader tries every
            // format it knows, so a barcode that is not a QR code can also return text.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (Exception e) {
            Log.w("CaptureActivity", "no QR code in " + uri, e);
            return null;
        }
    }
}
