/*
 * Tests here call the bridge to open a picker or the camera and find the intent the app started.
 * They answer it through the shadow activity, as the picker or camera would. Then they check the
 * page handler got a URL under the appassets localfile prefix, and that the matching file under
 * the app's local_files folder holds the source bytes. The helpers register a gallery activity so
 * the intent resolves, grant permissions, write source files to the cache folder, and pull the
 * handler's argument out of the last script.
 */
package com.lorneto.qingcos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/** Job 19: picking and capturing images and videos, copied into local_files for the page. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest extends AppTest {
    /**
     * Prefix of every URL the page is given; the rest of the URL is the file name under
     * local_files.
     */
    private static final String LOCAL = "https://appassets.androidplatform.net/localfile/";

    /** A gallery app on the device that answers the action for the type. */
    private void installGallery(String action, String type) throws Exception {
        // The hash codes make a distinct class name for each action and type, so a test that
        // registers two galleries never reuses a component.
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick" + action.hashCode() + type.hashCode());
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        // The activity is added first and then given the filter, so an intent with this action and
        // type resolves to it in the shadow package manager.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(gallery, filter);
    }

    private void grant(String permission) {
        shadowOf(activity.getApplication()).grantPermissions(permission);
    }

    private Uri file(String name, byte[] content) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    /** The picker or camera the app started, past the permission requests. */
    private Intent launched() {
        Intent launched = null;
        // Drains every start-for-result the shadow recorded and skips permission requests. It
        // keeps the last other intent, or null when there is none.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                launched = started.intent;
            }
        }
        return launched;
    }

    private void answer(Intent request, int resultCode, Intent data) {
        // Delivers the result to the activity as the answer to that exact started intent.
        shadowOf(activity).receiveResult(request, resultCode, data);
    }

    /** The local file the page was given, by its URL. */
    private byte[] localFile(String url) throws Exception {
        assertTrue(url, url.startsWith(LOCAL));
        // For example, LOCAL + "x.png" reads files/local_files/x.png.
        return Files.readAllBytes(new File(activity.getFilesDir(), "local_files/" + url.substring(LOCAL.length())).toPath());
    }

    /** The value the page's handler was called with. */
    private static Object argument(String js, String handler) throws Exception {
        // Takes the text between the last "handler(" and the last ")" and parses it as the only
        // item of a JSON array. A quoted URL comes back as a String; a bracketed list comes back
        // as a JSONArray.
        int start = js.lastIndexOf(handler + "(") + handler.length() + 1;
        return new JSONArray("[" + js.substring(start, js.lastIndexOf(")")) + "]").get(0);
    }

    @Test
    public void pickedImageIsCopiedAndThePageGetsItsLocalUrl() throws Exception {
        start();
        // Granted first, so the picker opens at once and no overlay or permission request comes
        // first.
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        installGallery(Intent.ACTION_PICK, "image/*");
        bridge().startImagePicker();
        Intent pick = launched();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        answer(pick, Activity.RESULT_OK, new Intent().setData(file("photo.png", new byte[] {7, 8})));
        // Waits for a double quote after the parenthesis, so only a real URL matches and not the
        // single-quoted empty result.
        String url = (String) argument(awaitJs("handleImageResult(\""), "handleImageResult");
        // The copy keeps the extension of the source file's name.
        assertTrue(url.endsWith(".png"));
        assertArrayEquals(new byte[] {7, 8}, localFile(url));
    }

    @Test
    public void missingPermissionShowsTheOverlayThenAsksAndADenialToasts() {
        start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        bridge().startImagePicker();
        // Without the permission, the call first adds one overlay view to the content view.
        assertEquals(before + 1, content.getChildCount());
        later(800);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request comes 800 ms later, with code 3 and the image permission first.
        assertEquals(3, asked.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions[0]);

        activity.onRequestPermissionsResult(3, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // A denial removes the overlay again and shows a toast.
        assertEquals(before, content.getChildCount());
        assertEquals("需要图片访问权限才能选择图片，请在设置中手动开启权限", toast());
    }

    @Test
    public void grantedPermissionOpensThePickerThatAskedForIt() throws Exception {
        start();
        installGallery(Intent.ACTION_PICK, "video/*");
        bridge().startVideoPicker();
        later(800);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, asked.requestedPermissions[0]);
        grant(Manifest.permission.READ_MEDIA_VIDEO);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The grant leads to the video picker, the one that asked, rather than the image picker.
        assertEquals("video/*", launched().getType());
    }

    @Test
    public void multiplePickerKeepsAtMostTheClampedCount() throws Exception {
        start();
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        installGallery(Intent.ACTION_GET_CONTENT, "image/*");
        // Two picked items; the second holds byte 2, so the test can check the order is kept.
        ClipData picked = ClipData.newRawUri("", file("a.jpg", new byte[] {1}));
        picked.addItem(new ClipData.Item(file("b.jpg", new byte[] {2})));
        Intent result = new Intent();
        result.setClipData(picked);

        // A request for 25 keeps both items, and a request for 0 is raised to keep one.
        bridge().startMultipleImagePicker(25);
        Intent pick = launched();
        answer(pick, Activity.RESULT_OK, result);
        JSONArray urls = (JSONArray) argument(awaitJs("handleMultipleImagePickerResult(["), "handleMultipleImagePickerResult");
        assertEquals(2, urls.length());
        assertArrayEquals(new byte[] {2}, localFile(urls.getString(1)));

        // Clears the first result, so the wait below cannot match the earlier call's script.
        forgetJs();
        bridge().startMultipleImagePicker(0);
        answer(launched(), Activity.RESULT_OK, result);
        urls = (JSONArray) argument(awaitJs("handleMultipleImagePickerResult(["), "handleMultipleImagePickerResult");
        assertEquals(1, urls.length());
    }

    @Test
    public void cameraPhotoIsCopiedAndACancelGivesAnEmptyResult() throws Exception {
        start();
        grant(Manifest.permission.CAMERA);
        bridge().startCamera();
        Intent capture = launched();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera is told to write into a FileProvider URI. The test writes the photo bytes
        // there itself, and the result carries no data intent.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.lorneto.qingcos.fileprovider", output.getAuthority());
        try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(new byte[] {4, 2});
        }
        answer(capture, Activity.RESULT_OK, null);
        String url = (String) argument(awaitJs("handleImageResult(\""), "handleImageResult");
        // A camera photo gets a .jpg name.
        assertTrue(url.endsWith(".jpg"));
        assertArrayEquals(new byte[] {4, 2}, localFile(url));

        bridge().startCamera();
        answer(launched(), Activity.RESULT_CANCELED, null);
        // A cancel sends an empty string to the handler, and only if the page defines it.
        assertEquals("if (typeof handleImageResult === 'function') { handleImageResult('') }", js());
    }

    @Test
    public void pickedVideoIsCopiedAndThePageGetsItsLocalUrl() throws Exception {
        start();
        grant(Manifest.permission.READ_MEDIA_VIDEO);
        installGallery(Intent.ACTION_PICK, "video/*");
        bridge().startVideoPicker();
        answer(launched(), Activity.RESULT_OK, new Intent().setData(file("clip.mp4", new byte[] {5})));
        String url = (String) argument(awaitJs("handleVideoResult(\""), "handleVideoResult");
        assertTrue(url.endsWith(".mp4"));
        assertArrayEquals(new byte[] {5}, localFile(url));
    }

    @Test
    public void recordedVideoIsCopiedAndACameraDenialGivesAnEmptyResult() throws Exception {
        start();
        // No camera permission was granted, so the request comes 800 ms later with code 5, and a
        // denial gives the page an empty video result.
        bridge().startVideoCamera();
        later(800);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(5, asked.requestCode);
        activity.onRequestPermissionsResult(5, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("if (typeof handleVideoResult === 'function') { handleVideoResult('') }", js());

        grant(Manifest.permission.CAMERA);
        bridge().startVideoCamera();
        Intent record = launched();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        // Writes the recorded bytes where the capture intent asked for the video to go.
        try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(
                record.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[] {9});
        }
        answer(record, Activity.RESULT_OK, null);
        String url = (String) argument(awaitJs("handleVideoResult(\""), "handleVideoResult");
        assertArrayEquals(new byte[] {9}, localFile(url));
    }
}
