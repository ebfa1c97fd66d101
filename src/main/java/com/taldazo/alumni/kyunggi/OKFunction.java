package com.taldazo.alumni.kyunggi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import org.jsoup.Jsoup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

// MainActivity와 WebAppInterface가 부르는 앱의 기능 모음. 액티비티를 오가도 남아야 하는 값은 SharedPreferences에 둔다.
public class OKFunction {

    static final String PORTAL = "https://app2.portal.example";

    public static int multiImgCnt = 0; // 여러 장 크롭 시 현재 순번

    Activity activity;
    WebView webView;
    String cbidx;

    public Uri photoURI;
    public Uri albumURI;
    public String mCurrentPhotoPath;
    public String currentVoicePath;

    public OKFunction(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.cbidx = activity.getResources().getString(R.string.cbidx);
    }

    // 페이지가 정한 상태바 색상(없으면 colorPrimaryDark)을 적용한다.
    public void setStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            String color = activity.getSharedPreferences("StatusBar", Context.MODE_PRIVATE).getString("Color", "");
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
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
        new Thread(() -> {
            try {
                Jsoup.connect(PORTAL + "/app/log.php").data("cbidx", cbidx, "msg", msg).post();
            } catch (IOException e) {
                Log.e("sendLogMsgPHP", e.toString());
            }
        }).start();
    }

    public void captureCamera(String function) {
    }

    public void cropSingleImage(Uri photoUri) {
    }

    public void getAlbumSingle(String function, int rate) {
    }

    public void getAlbum(String function) {
    }

    public void cropImageMulti() {
    }

    public File createImageFile() throws IOException {
        return null;
    }

    public void uploadFile(String path) {
    }

    public void uploadImages(ArrayList<String> images, ArrayList<Integer> rotations) {
    }

    public void aroundMap() {
    }

    public void aroundMapWorld() {
    }

    public void viewImage(String url) {
    }

    public void speechVoice() {
    }
}
