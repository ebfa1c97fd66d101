/*
 * Starts the camera, gallery picker, crop screen, map pages and speech recognizer for the main
 * screen, and posts logs and uploaded files to the portal server. Each launch uses its own request
 * code (1001, 1002, 2001 to 2006) so the caller's result handler can tell replies apart. Camera
 * and crop launches first create an empty file in the app's Pictures folder and record its path,
 * so the reply only has to signal success. The function name, crop rate, photo paths and
 * multi-image list pass between calls through the Upload, Crop, Photo and Better preference files.
 * Network work runs on new threads and results return to the page on the UI thread.
 */
package com.taldazo.alumni.kyunggi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import org.jsoup.Jsoup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

// MainActivity와 WebAppInterface가 부르는 앱의 기능 모음. 액티비티를 오가도 남아야 하는 값은 SharedPreferences에 둔다.
public class OKFunction {

    /**
     * All server requests and map page URLs are built on this base.
     */
    static final String PORTAL = "https://app2.portal.example";

    /**
     * Static, so the count is shared by every instance; the code here only resets it to 0, in
     * uploadImages and when cropImageMulti runs past the end of the list.
     */
    public static int multiImgCnt = 0; // 여러 장 크롭 시 현재 순번

    Activity activity;
    WebView webView;
    /**
     * Read from R.string.cbidx and sent with every server request; the tests build the app with
     * 1024.
     */
    String cbidx;

    public Uri photoURI;
    /**
     * Set by startForOutput to the Uri of the most recent output file.
     */
    public Uri albumURI;
    /**
     * Absolute path of the file made by the latest createImageFile call; callers read it right
     * after that call.
     */
    public String mCurrentPhotoPath;
    public String currentVoicePath;

    public OKFunction(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.cbidx = activity.getResources().getString(R.string.cbidx);
    }

    // 페이지가 정한 상태바 색상(없으면 colorPrimaryDark)을 적용한다.
    public void setStatusBarColor() {
        // The status bar colour can only be set from API 21, so older devices keep the theme
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String color = activity.getSharedPreferences("StatusBar", Context.MODE_PRIVATE).getString("Color", "");
            Window window = activity.getWindow();
            // Without this flag the window does not draw the status bar background and
            // setStatusBarColor has no effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The stored string must be one Color.parseColor reads; "#336699" becomes 0xff336699
            // with full alpha. An empty string means the page never set a colour.
            window.setStatusBarColor(color.isEmpty() ? ContextCompat.getColor(activity, R.color.colorPrimaryDark) : Color.parseColor(color));
        }
    }

    // 런처 아이콘의 푸시 뱃지 숫자를 0으로 만든다.
    public void setBadgeCountClear() {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", 0);
        intent.putExtra("badge_count_package_name", activity.getPackageName());
        intent.putExtra("badge_count_class_name", MainActivity.class.getName());
        activity.sendBroadcast(intent);
    }

    // 예기치 못한 오류를 서버의 log.php로 보낸다.
    public void sendLogMsgPHP(final String msg) {
        // Runs off the main thread because Android refuses network calls there; a failure is only
        // logged and never retried.
        new Thread(() -> {
            try {
                Jsoup.connect(PORTAL + "/app/log.php").data("cbidx", cbidx, "msg", msg).post();
            } catch (IOException e) {
                Log.e("sendLogMsgPHP", e.toString());
            }
        }).start();
    }

    // 카메라로 찍은 사진을 FileProvider 파일로 받는다. 결과는 2001
    public void captureCamera(String function) {
        Log.i("captureCamera", function);
        // The Uri is null only when the output file could not be created, in which case nothing
        // was started and nothing is saved.
        Uri uri = startForOutput(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 2001);
        if (uri != null) {
            // Saved after the camera has been launched; commit writes synchronously, so the value
            // is stored before this method returns.
            activity.getSharedPreferences("Photo", Context.MODE_PRIVATE).edit().putString("PhotoURI", uri.toString()).commit();
        }
    }

    // 찍은 사진을 편집한다. 결과는 2004
    public void cropSingleImage(Uri photoUri) {
        // Rate 0 adds no aspect extras, so the crop is free-form; the result goes to a new output
        // file rather than over photoUri.
        startForOutput(cropIntent(photoUri, 0), 2004);
    }

    // 앨범에서 한 장을 골라 비율대로 편집한다. 결과는 2003
    public void getAlbumSingle(String function, int rate) {
        Log.i("getAlbumSingle", function + " rate : " + rate);
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The picker gets the crop extras and a new output file; rate 3, for example, asks for a
        // 3:1 box.
        startForOutput(cropExtras(intent, rate), 2003);
    }

    // 여러 장을 고르는 앨범 화면을 연다. 결과는 2002
    public void getAlbum(String function) {
        Log.i("getAlbum", function);
        // Carries no extras; AlbumActivity returns uris, orientations and quality under request
        // 2002.
        activity.startActivityForResult(new Intent(activity, AlbumActivity.class), 2002);
    }

    // 여러 장 중 multiImgCnt 번째 사진을 편집한다. 결과는 2005, 마지막 다음에는 0부터 다시
    public void cropImageMulti() {
        SharedPreferences cropPref = activity.getSharedPreferences("Crop", Context.MODE_PRIVATE);
        // A missing or empty list gives "".split("\n"), which is {""}; its first entry is empty,
        // so the check below resets and returns without starting anything.
        String[] images = cropPref.getString("Images", "").split("\n");
        // Either running past the last path or meeting an empty entry ends the cycle. Nothing here
        // advances multiImgCnt, so calling again without raising it crops the same image again.
        if (multiImgCnt >= images.length || images[multiImgCnt].isEmpty()) {
            multiImgCnt = 0;
            return;
        }
        // Wrapped in a FileProvider Uri so the crop app, in another process, can read a file in
        // app storage.
        Uri source = fileUri(new File(images[multiImgCnt]));
        // Crop/Rate is the same for every image in the batch, and each crop writes to yet another
        // new file.
        startForOutput(cropIntent(source, cropPref.getInt("Rate", 0)), 2005);
    }

    // 앱의 Pictures 폴더에 새 파일을 만든다.
    public File createImageFile() throws IOException {
        // The timestamp has one-second resolution, so two calls in the same second share a prefix;
        // createTempFile adds its own random digits so names still differ.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // getExternalFilesDir is app-specific storage, so writing there needs no storage
        // permission.
        File image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    // 파일을 upload.php로 올리고 그 응답을 페이지의 Upload/Function에 넘긴다.
    public void uploadFile(final String path) {
        // Read before the thread starts, so a later call that changes Upload/Function does not
        // redirect this upload's reply.
        final String function = activity.getSharedPreferences("Upload", Context.MODE_PRIVATE).getString("Function", "");
        new Thread(() -> {
            File file = new File(path);
            // try-with-resources closes the file stream even when the post fails.
            try (InputStream in = new FileInputStream(file)) {
                final String answer = Jsoup.connect(PORTAL + "/app/upload.php").data("cbidx", cbidx)
                        .data("file", file.getName(), in).post().body().text();
                Log.i("uploadFile", answer);
                // WebView may only be touched on the UI thread, so the page callback is posted
                // there; the reply passes through MainActivity.escapeJs before it is placed
                // between the single quotes.
                activity.runOnUiThread(() -> webView.loadUrl("javascript:" + function + "('" + MainActivity.escapeJs(answer) + "');"));
            } catch (IOException e) {
                Log.e("uploadFile", e.toString());
            }
        }).start();
    }

    // 고른 사진을 각도만큼 돌려 선택한 화질로 새 파일에 저장한 뒤 올린다. 크롭 비율이 있으면 한 장씩 편집부터 한다.
    public void uploadImages(ArrayList<String> images, ArrayList<Integer> rotations) {
        // True selects JPEG quality 100, false or unset selects 70.
        boolean better = activity.getSharedPreferences("Better", Context.MODE_PRIVATE).getBoolean("Flag", false);
        SharedPreferences cropPref = activity.getSharedPreferences("Crop", Context.MODE_PRIVATE);
        ArrayList<String> paths = new ArrayList<>();
        // images and rotations must have the same length and order, as AlbumActivity returns them.
        for (int i = 0; i < images.size(); i++) {
            Bitmap bitmap = BitmapFactory.decodeFile(images.get(i));
            Matrix matrix = new Matrix();
            // Turning by the stored orientation makes the pixels upright; with 90, a 4000×3000
            // bitmap becomes 3000×4000.
            matrix.postRotate(rotations.get(i));
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // Each image goes to a fresh file; if writing fails that image is only logged and left
            // out of paths, so later steps see fewer files.
            try (FileOutputStream out = new FileOutputStream(createImageFile())) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, better ? 100 : 70, out);
                paths.add(mCurrentPhotoPath);
            } catch (IOException e) {
                Log.e("uploadImages", e.toString());
            }
        }
        // A positive rate switches to the crop chain: the new paths are stored one per line so
        // cropImageMulti can walk them across separate activity results.
        if (cropPref.getInt("Rate", 0) > 0) {
            cropPref.edit().putString("Images", TextUtils.join("\n", paths)).commit();
            multiImgCnt = 0;
            cropImageMulti();
        } else {
            // Without cropping, each file is uploaded on its own thread, so replies may reach the
            // page in any order.
            for (String path : paths) {
                uploadFile(path);
            }
        }
    }

    private static Intent cropIntent(Uri source, int rate) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        // Read permission lets the crop app open the source Uri; write permission for the output
        // is added in startForOutput.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return cropExtras(intent, rate);
    }

    private static Intent cropExtras(Intent intent, int rate) {
        // aspectX rate with aspectY 1 fixes the box ratio, so rate 2 asks for a box twice as wide
        // as it is tall; rate 0 leaves both unset.
        intent.putExtra("crop", "true");
        if (rate > 0) {
            intent.putExtra("aspectX", rate);
            intent.putExtra("aspectY", 1);
        }
        return intent;
    }

    // 다른 앱에 넘길 수 있는 FileProvider Uri
    private Uri fileUri(File file) {
        // getUriForFile throws IllegalArgumentException when no provider with this authority
        // covers the file's folder.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }

    // 결과를 쓸 새 파일을 만들어 Photo/MCurrentPhotoPath에 저장하고, 그 Uri를 output으로 액티비티를 시작한다.
    private Uri startForOutput(Intent intent, int requestCode) {
        try {
            // Creating the file also updates mCurrentPhotoPath, which is saved next.
            File file = createImageFile();
            albumURI = fileUri(file);
            activity.getSharedPreferences("Photo", Context.MODE_PRIVATE).edit().putString("MCurrentPhotoPath", mCurrentPhotoPath).commit();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, albumURI);
            // Write permission lets the other app fill the output Uri.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, requestCode);
            return albumURI;
        } catch (IOException e) {
            Log.e("startForOutput", e.toString());
            return null;
        }
    }

    // 내 주변 회원 지도 페이지. 고른 회원은 1001 결과의 MIDX
    public void aroundMap() {
        // Both maps return MIDX, so request code 1001 versus 1002 is what tells them apart.
        activity.startActivityForResult(new Intent(activity, SubActivity.class).putExtra("url", PORTAL + "/?cbidx=" + cbidx + "&go=aroundMap"), 1001);
    }

    // 해외 회원 지도 페이지. 고른 회원은 1002 결과의 MIDX
    public void aroundMapWorld() {
        activity.startActivityForResult(new Intent(activity, SubActivity.class).putExtra("url", PORTAL + "/?cbidx=" + cbidx + "&go=aroundMapWorld"), 1002);
    }

    // 페이지에서 누른 이미지를 크게 보여준다.
    public void viewImage(String url) {
        // Started without a request code, so this page returns nothing.
        activity.startActivity(new Intent(activity, SubActivity.class).putExtra("url", url));
    }

    // 한국어 음성 인식. 인식된 글과 녹음(AMR)은 2006 결과로 받는다.
    public void speechVoice() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
        // These two are plain string keys rather than RecognizerIntent constants; they ask for the
        // recording as AMR alongside the recognised text.
        intent.putExtra("android.speech.extra.GET_AUDIO_FORMAT", "audio/AMR");
        intent.putExtra("android.speech.extra.GET_AUDIO", true);
        activity.startActivityForResult(intent, 2006);
    }
}
