/*
 * Builds its WebView in code, enables JavaScript, DOM storage and location, and loads the URL
 * given in the "url" extra. Pages talk back under the same "OKPlugin" name as the main screen, but
 * only two calls exist here, and either one ends the activity with a single string extra.
 */
package com.taldazo.alumni.kyunggi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

// 지도, 새 창, 이미지 페이지를 전체 화면 웹뷰로 보여주고, 페이지가 고른 값을 결과로 돌려준다.
public class SubActivity extends Activity {

    WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webView.setWebChromeClient(new MyWebChromeClient(this));
        // SubInterface is an inner class so its methods can call finishWith on this activity.
        webView.addJavascriptInterface(new SubInterface(), "OKPlugin");

        String url = getIntent().getStringExtra("url");
        Log.i("SubActivity", url);
        webView.loadUrl(url);
    }

    /**
     * setResult must come before finish for the value to reach the caller; RESULT_OK is the only
     * result set here, so leaving with the back key gives the caller RESULT_CANCELED.
     */
    void finishWith(String key, String value) {
        setResult(RESULT_OK, new Intent().putExtra(key, value));
        finish();
    }

    class SubInterface {

        // 지도에서 고른 회원
        @JavascriptInterface
        public void goMemberInfo(String midx) {
            finishWith("MIDX", midx);
        }

        // 메인 화면에서 열 주소
        @JavascriptInterface
        public void goURL(String url) {
            finishWith("URL", url);
        }
    }
}
