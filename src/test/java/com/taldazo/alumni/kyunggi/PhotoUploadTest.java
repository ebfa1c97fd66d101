/*
 * Tests that photos from the camera, from a single album pick and from the in-app album screen,
 * cropped where asked, end up posted to the local portal and reported to the page through an
 * onUpload javascript call. Each test calls the plugin and answers its permission prompt. answer()
 * then stands in for each activity the app starts: it writes short fake bytes to the output URI
 * the app chose and returns a result. uploads() waits until the portal's upload folder holds the
 * expected number of files and reads them back. Plain-text photo bytes let a test see exactly
 * which step's output was uploaded.
 */
package com.taldazo.alumni.kyunggi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public class PhotoUploadTest extends AppTestBase {

    // 카메라, 갤러리, 크롭 앱처럼 output에 사진을 쓰고 결과를 돌려준다.
    Intent answer(String action, int requestCode, String photo, Intent data) throws Exception {
        // Takes the next activity the app started for a result; if none was started this is null
        // and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(action, started.intent.getAction());
        // The photo goes to the URI the app put in EXTRA_OUTPUT, so the app has to read its result
        // from there; the returned data intent is null for the camera and crop cases.
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(photo.getBytes(StandardCharsets.UTF_8));
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        // Returns the launching intent so callers can check its extras, such as the output URI or
        // the aspect ratio.
        return started.intent;
    }

    // 페이지 함수가 받은 주소의 파일들
    byte[][] uploads(int count) throws Exception {
        File dir = new File(portal.dir, "upload");
        // dir.list() is null until the first upload creates the folder. The wait also needs the
        // page to have been given an https address, so finished files alone are not enough.
        waitFor(() -> dir.list() != null && dir.list().length == count && lastUrl().startsWith("javascript:onUpload('https://"));
        String[] names = dir.list();
        // Names come from the upload post. Sorting gives a stable order, but not necessarily the
        // order of upload.
        Arrays.sort(names);
        byte[][] files = new byte[count][];
        for (int i = 0; i < count; i++) {
            files[i] = Files.readAllBytes(new File(dir, names[i]).toPath());
        }
        return files;
    }

    @Test
    public void cameraPhotoIsCroppedAndUploadedAndCancelUploadsNothing() throws Exception {
        start(launcher());
        plugin().captureCamera("onUpload");
        grantAsked(1);
        Intent camera = answer(MediaStore.ACTION_IMAGE_CAPTURE, 2001, "camera", null);
        Intent crop = answer("com.android.camera.action.CROP", 2004, "cropped", null);
        // The crop step must get the very file the camera wrote, so its data URI equals the
        // camera's EXTRA_OUTPUT.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
        // Only the crop output is uploaded, not the camera's bytes.
        assertEquals("cropped", new String(uploads(1)[0], StandardCharsets.UTF_8));

        // No permission prompt is answered this time, yet the camera must still start.
        plugin().captureCamera("onUpload");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("사진찍기를 취소하였습니다.", ShadowToast.getTextOfLatestToast());
        // After a cancelled camera the app must not go on to a crop.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void oneAlbumPhotoIsPickedWithItsRatioAndUploaded() throws Exception {
        start(launcher());
        plugin().getAlbumSingle("onUpload", 2);
        grantAsked(7);
        Intent pick = answer(Intent.ACTION_PICK, 2003, "album", new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The ratio 2 given to getAlbumSingle reaches the picker as aspectX.
        assertEquals(2, pick.getIntExtra("aspectX", 0));
        // The upload arrives without any crop activity being answered, with the bytes written to
        // the output unchanged.
        assertEquals("album", new String(uploads(1)[0], StandardCharsets.UTF_8));
    }

    /**
     * A 40x20 blank PNG in the test's temporary folder; its sides differ, so a 90 degree turn
     * shows in the decoded size.
     */
    File photo(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void albumPhotosAreRotatedAtChosenQualityAndUploaded() throws Exception {
        // Every query on the media authority gets this one row: the path of a.png and orientation
        // 90. The provider ignores the URI, projection and selection.
        MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION});
        rows.addRow(new Object[]{photo("a.png").getPath(), 90});
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return rows; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        start(launcher());
        plugin().getAlbum("onUpload", 0);
        grantAsked(6);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2002, started.requestCode);
        // Robolectric does not hand AlbumActivity's result back, so the test builds it from the
        // launching intent and passes its result on by hand.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, started.intent).setup().get();
        // Selects the only row, then turns on the quality check before pressing OK.
        album.albumGrid.setItemChecked(0, true);
        album.qualityCheck.setChecked(true);
        album.findViewById(R.id.okButton).performClick();
        shadowOf(activity).receiveResult(started.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());

        // The quality choice is expected to be kept as Flag in the Better preferences.
        assertTrue(activity.getSharedPreferences("Better", Context.MODE_PRIVATE).getBoolean("Flag", false));
        byte[] uploaded = uploads(1)[0];
        Bitmap rotated = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // The 40x20 source comes back 20x40, so the orientation 90 from the provider was applied.
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
    }

    @Test
    public void albumPhotosWithRatioAreCroppedAndUploadedOneAfterAnother() throws Exception {
        start(launcher());
        // With the permission granted in advance there is no prompt to answer, and getAlbum starts
        // the album screen at once.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        plugin().getAlbum("onUpload", 1);
        Intent albumIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(photo("a.png")), Uri.fromFile(photo("b.png"))));
        // Instead of running AlbumActivity, the test replies with the extras it would send: the
        // photo URIs, one orientation each, and a quality.
        shadowOf(activity).receiveResult(albumIntent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("uris", uris)
                .putIntegerArrayListExtra("orientations", new ArrayList<>(Arrays.asList(0, 0))).putExtra("quality", "normal"));

        // With ratio 1, each of the two photos gets its own crop, request code 2005. After the
        // second crop nothing more is started.
        answer("com.android.camera.action.CROP", 2005, "first", null);
        answer("com.android.camera.action.CROP", 2005, "second", null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // OKFunction.multiImgCnt must be back at 0 once both photos are handled.
        assertEquals(0, OKFunction.multiImgCnt);
        byte[][] files = uploads(2);
        String[] texts = {new String(files[0], StandardCharsets.UTF_8), new String(files[1], StandardCharsets.UTF_8)};
        // Sorted, because the test does not assert which photo is uploaded first.
        Arrays.sort(texts);
        assertEquals(Arrays.asList("first", "second"), Arrays.asList(texts));
    }
}
