/*
 * Grants every page's geolocation request at once without showing a prompt, and the false third
 * argument means the grant is not remembered, so the callback runs again on the next request from
 * the same origin.
 */
package com.taldazo.alumni.kyunggi;

import android.app.Activity;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

public class MyWebChromeClient extends WebChromeClient {

    Activity activity;

    public MyWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    // 위치 권한은 앱이 직접 묻기 때문에 페이지의 위치 요청은 허용한다.
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        callback.invoke(origin, true, false);
    }
}
