/*
 * Keeps web links inside the WebView, hands every other scheme to the system, and stops the
 * pull-to-refresh spinner once a page finishes loading. The SwipeRefreshLayout given here is the
 * one it turns off, so it must be the layout that wraps this WebView.
 */
package com.taldazo.alumni.kyunggi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient {

    Context context;
    SwipeRefreshLayout refreshLayout;

    public MyWebViewClient(Context context, SwipeRefreshLayout refreshLayout) {
        this.context = context;
        this.refreshLayout = refreshLayout;
    }

    // http(s)가 아닌 링크(tel:, mailto:, sms:, market:)는 해당 앱으로 연다.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A URL with no scheme gives null here, which matches neither check and so is also sent to
        // startActivity.
        String scheme = Uri.parse(url).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            // Returning false lets the WebView load the page itself.
            return false;
        }
        Log.i("shouldOverrideUrl", url);
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }

    // 페이지 로딩이 끝나면 새로고침 표시를 멈춘다.
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        refreshLayout.setRefreshing(false);
    }
}
