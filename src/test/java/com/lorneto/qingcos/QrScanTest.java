/*
 * Covers scanning a QR code from a gallery picture. The page's startQRCodeScan opens
 * CaptureActivity for a result. The test then clicks the select-image button, answers the pick
 * request with a generated PNG, and passes the scanner's result back to MainActivity itself.
 * picture() draws the encoded matrix pixel by pixel onto a white bitmap and writes it to the cache
 * dir; null gives a blank picture with no code. openScanner must run before any result is passed
 * back, because it stores the scanIntent that the return uses.
 */
package com.lorneto.qingcos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/** Job 18: scanning a QR code, here from a picture picked in the gallery. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest extends AppTest {
    private Uri picture(String text) throws Exception {
        // A 240×240 bitmap with UTF-8 encoding, so the Chinese text survives encoding; PNG is
        // lossless, so the modules stay sharp for decoding.
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            for (int x = 0; x < 240; x++) {
                for (int y = 0; y < 240; y++) {
                    if (matrix.get(x, y)) {
                        bitmap.setPixel(x, y, Color.BLACK);
                    }
                }
            }
        }
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Set by openScanner. The scanner's result is returned against this same request.
     */
    private Intent scanIntent;

    /** The scanner the page's startQRCodeScan() opened. */
    private CaptureActivity openScanner() {
        bridge().startQRCodeScan();
        scanIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanIntent.getComponent().getClassName());
        return Robolectric.buildActivity(CaptureActivity.class, scanIntent).setup().get();
    }

    private void pick(CaptureActivity scanner, Uri picture) {
        scanner.findViewById(R.id.btn_select_image).performClick();
        Intent gallery = shadowOf(scanner).getNextStartedActivityForResult().intent;
        while (!Intent.ACTION_PICK.equals(gallery.getAction())) { // zxing asks for the camera first
            gallery = shadowOf(scanner).getNextStartedActivityForResult().intent;
        }
        // Hands the picture Uri back as the gallery result's data, the way a picker reports its
        // choice.
        shadowOf(scanner).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
    }

    @Test
    public void pickedPictureWithACodeEndsWithThePageGettingItsText() throws Exception {
        start();
        CaptureActivity scanner = openScanner();
        pick(scanner, picture("hello 你好"));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // Built activities are not linked to each other, so the test passes the scanner's result
        // code and intent to MainActivity, which then calls handleQRCodeResult with the decoded
        // text.
        shadowOf(activity).receiveResult(scanIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
        assertEquals("handleQRCodeResult(\"hello 你好\")", js());
    }

    @Test
    public void pictureWithoutACodeToastsAndBackClosesWithoutResult() throws Exception {
        start();
        CaptureActivity scanner = openScanner();
        pick(scanner, picture(null));
        // A picture with no code gives a toast and leaves the scanner open for another try.
        assertEquals("未识别到二维码", toast());
        assertFalse(scanner.isFinishing());

        forgetJs();
        // Back finishes the scanner with no result intent, and after the result is passed back the
        // page receives no script.
        scanner.findViewById(R.id.iv_back).performClick();
        assertTrue(scanner.isFinishing());
        shadowOf(activity).receiveResult(scanIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
        assertNull(shadowOf(scanner).getResultIntent());
        assertEquals("", js());
    }
}
