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
}
