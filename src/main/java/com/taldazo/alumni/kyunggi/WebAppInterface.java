/*
 * Bridge object exposed to the main page; WebView calls its methods on a background thread, not
 * the UI thread. Display commands are posted as numbered messages to MainActivity.mainHandler.
 * Feature calls first save their callback data to SharedPreferences, then go through whenAllowed,
 * which checks the permission and runs the OKFunction action on the UI thread.
 */
package com.taldazo.alumni.kyunggi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

// 웹페이지가 "OKPlugin"으로 부르는 기능. 실제 작업은 UI 스레드에서 한다.
public class WebAppInterface {

    MainActivity activity;

    public WebAppInterface(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void setStatusBarColor(String color) {
        // commit finishes before the message is sent, so the handler reads the new colour; in the
        // tests message 2 applies it to the status bar.
        activity.getSharedPreferences("StatusBar", Context.MODE_PRIVATE).edit().putString("Color", color).commit();
        MainActivity.mainHandler.sendEmptyMessage(2);
    }

    @JavascriptInterface
    public void refreshOff() {
        // The tests show message 3 disabling pull-to-refresh, 4 enabling it, and 5 clearing cache,
        // history, form data and cookies.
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
        // Rate 0 means no fixed aspect ratio.
        activity.getSharedPreferences("Upload", Context.MODE_PRIVATE).edit().putString("Function", function).commit();
        activity.getSharedPreferences("Crop", Context.MODE_PRIVATE).edit().putInt("Rate", rate).commit();
    }

    // 권한이 있으면 UI 스레드에서 작업한다. 없으면 권한을 요청하고, 작업은 권한 응답이 이어서 한다.
    private void whenAllowed(final String type, final Runnable job) {
        activity.runOnUiThread(() -> {
            // When this returns false the job is not run here.
            if (activity.permission.isCheck(type)) {
                job.run();
            }
        });
    }

    @JavascriptInterface
    public void captureCamera(final String function) {
        // Only the function name is saved, since a camera capture takes no rate.
        activity.getSharedPreferences("Upload", Context.MODE_PRIVATE).edit().putString("Function", function).commit();
        whenAllowed("Camera", () -> activity.okFunction.captureCamera(function));
    }

    @JavascriptInterface
    public void getAlbum(final String function, int rate) {
        saveUpload(function, rate);
        whenAllowed("Album", () -> activity.okFunction.getAlbum(function));
    }

    @JavascriptInterface
    public void getAlbumSingle(final String function, final int rate) {
        saveUpload(function, rate);
        whenAllowed("AlbumSingle", () -> activity.okFunction.getAlbumSingle(function, rate));
    }

    @JavascriptInterface
    public void viewImage(final String url) {
        // Saved before the permission check so the URL is still at hand if the Image permission
        // has to be asked for first.
        activity.getSharedPreferences("clickImage", Context.MODE_PRIVATE).edit().putString("url", url).commit();
        whenAllowed("Image", () -> activity.okFunction.viewImage(url));
    }

    @JavascriptInterface
    public void aroundMap() {
        whenAllowed("Map", () -> activity.okFunction.aroundMap());
    }

    @JavascriptInterface
    public void aroundMapWorld() {
        whenAllowed("MapWorld", () -> activity.okFunction.aroundMapWorld());
    }

    // 새 창 페이지를 열고, 그 페이지가 보낸 주소는 MainActivity가 3001 결과로 연다.
    @JavascriptInterface
    public void openWindow(final String url) {
        // Not gated by any permission; the page's answer returns to MainActivity under request
        // code 3001.
        activity.runOnUiThread(() -> activity.startActivityForResult(new Intent(activity, SubActivity.class).putExtra("url", url), 3001));
    }

    @JavascriptInterface
    public void speechVoice() {
        whenAllowed("Voice", () -> activity.okFunction.speechVoice());
    }

    // 첫 번째 구글 계정을 페이지에 넣는다.
    @JavascriptInterface
    public void getAccount() {
        whenAllowed("Account", () -> {
            // Only the first account of type "com.google" is used; with none, the page gets
            // nothing.
            Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
            if (accounts.length > 0) {
                activity.insertMyAccount(accounts[0].name);
            }
        });
    }

    // 인증번호 문자는 SmsReceiver가 받는다.
    @JavascriptInterface
    public void smsAuth() {
        // Holding the permission is the whole job; the log line only records that it is already
        // granted.
        whenAllowed("SMS", () -> Log.i("smsAuth", "SMS 권한 있음"));
    }
}
