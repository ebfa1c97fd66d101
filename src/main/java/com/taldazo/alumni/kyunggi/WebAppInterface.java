package com.taldazo.alumni.kyunggi;

import android.content.Context;
import android.webkit.JavascriptInterface;

// 웹페이지가 "OKPlugin"으로 부르는 기능. 실제 작업은 UI 스레드에서 한다.
public class WebAppInterface {

    MainActivity activity;

    public WebAppInterface(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void setStatusBarColor(String color) {
        activity.getSharedPreferences("StatusBar", Context.MODE_PRIVATE).edit().putString("Color", color).commit();
        MainActivity.mainHandler.sendEmptyMessage(2);
    }

    @JavascriptInterface
    public void refreshOff() {
        MainActivity.mainHandler.sendEmptyMessage(3);
    }

    @JavascriptInterface
    public void refreshOn() {
        MainActivity.mainHandler.sendEmptyMessage(4);
    }

    @JavascriptInterface
    public void logout() {
        MainActivity.mainHandler.sendEmptyMessage(5);
    }

    @JavascriptInterface
    public void initPermission() {
        activity.runOnUiThread(activity::initPermission);
    }

    // 결과를 받을 페이지 함수와 크롭 비율은 권한 응답에서도 읽으므로 권한 확인 전에 저장한다.
    private void saveUpload(String function, int rate) {
        activity.getSharedPreferences("Upload", Context.MODE_PRIVATE).edit().putString("Function", function).commit();
        activity.getSharedPreferences("Crop", Context.MODE_PRIVATE).edit().putInt("Rate", rate).commit();
    }

    @JavascriptInterface
    public void captureCamera(final String function) {
        activity.getSharedPreferences("Upload", Context.MODE_PRIVATE).edit().putString("Function", function).commit();
        activity.runOnUiThread(() -> {
            if (activity.permission.isCheck("Camera")) {
                activity.okFunction.captureCamera(function);
            }
        });
    }

    @JavascriptInterface
    public void getAlbum(final String function, int rate) {
        saveUpload(function, rate);
        activity.runOnUiThread(() -> {
            if (activity.permission.isCheck("Album")) {
                activity.okFunction.getAlbum(function);
            }
        });
    }

    @JavascriptInterface
    public void getAlbumSingle(final String function, final int rate) {
        saveUpload(function, rate);
        activity.runOnUiThread(() -> {
            if (activity.permission.isCheck("AlbumSingle")) {
                activity.okFunction.getAlbumSingle(function, rate);
            }
        });
    }
}
