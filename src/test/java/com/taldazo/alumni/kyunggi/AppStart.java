/*
 * A manual run rather than an assertion: it writes the portal's version file, launches the app,
 * waits up to about 10 seconds for the version check to record AppVersion/market, then prints the
 * loaded page and any dialog. A timeout does not fail the test; the output simply shows the state
 * reached.
 */
package com.taldazo.alumni.kyunggi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

// 앱의 시작: 포털 대역 서버를 띄우고 런처처럼 MainActivity를 시작해 화면에 보이는 것을 출력한다.
// mvn test -Dtest=AppStart (-Dversion=1.1 이면 포털의 버전 파일이 더 새 버전이다)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        writeVersion(System.getProperty("version", "1.0"));
        start(launcher());
        waitFor(() -> activity.getSharedPreferences("AppVersion", Context.MODE_PRIVATE).contains("market"));
        System.out.println("페이지: " + webView.getUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("대화상자: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        }
    }
}
