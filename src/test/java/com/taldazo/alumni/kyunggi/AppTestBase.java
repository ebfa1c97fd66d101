/*
 * Shared setup for the app tests: each test gets a fresh temporary folder served by a PortalServer
 * and a MainActivity built from the launcher intent. Helpers read back what the WebView loaded,
 * fetch the page bridge, answer runtime permission requests as the system would, press dialog
 * buttons, and poll for work done on background threads.
 */
package com.taldazo.alumni.kyunggi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

// 포털 대역 서버를 띄우고 런처처럼 MainActivity를 시작하는 테스트 공통 부분
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * cbidx=1024 must match the R.string.cbidx the app is built with, since tests compare it with
     * the URL the app loads; the version file and log line use the same value.
     */
    static final String BASE_URL = "https://app2.portal.example/?cbidx=1024";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    PortalServer portal;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;

    @Before
    public void startPortal() throws Exception {
        // Started before each test and stopped after, so files written by one test never reach the
        // next.
        portal = PortalServer.start(folder.getRoot());
        // FileProvider는 경로를 정적으로 기억하지만 Robolectric은 테스트마다 저장소 폴더가 새로 생긴다.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so access has to be opened before the map can be read and emptied.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    void writeVersion(String version) throws IOException {
        // Named after cbidx 1024, the value the app is built with in tests.
        File file = new File(portal.dir, "version/1024.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), version.getBytes(StandardCharsets.UTF_8));
    }

    static Intent launcher() {
        // The same intent a home-screen launcher sends; tests copy it and add extras.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.taldazo.alumni.kyunggi");
    }

    MainActivity start(Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so onCreate's page load has
        // happened on return. Each call builds a new activity and replaces these fields.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.webView;
        return activity;
    }

    String lastUrl() {
        // Null until the WebView has loaded something, which the no-network test relies on.
        return shadowOf(webView).getLastLoadedUrl();
    }

    WebAppInterface plugin() {
        return (WebAppInterface) shadowOf(webView).getJavascriptInterface("OKPlugin");
    }

    // 권한 요청 화면처럼 요청된 모든 권한에 같은 답을 돌려준다.
    void answerAsked(int requestCode, int answer) {
        // Robolectric records a permission request as an activity started for result; reading it
        // also removes it from the queue.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        String[] permissions = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        Arrays.fill(results, answer);
        // Only a grant is written to the shadow application, so later checkSelfPermission calls
        // see it; a denial leaves the state unchanged.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        // Delivers the answer through the activity's result path, which ends in
        // onRequestPermissionsResult.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    void grantAsked(int requestCode) {
        answerAsked(requestCode, PackageManager.PERMISSION_GRANTED);
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the button's posted work before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // 백그라운드 스레드의 결과를 기다리며 메인 루퍼를 돌린다.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 200 rounds of 50 ms, about 10 seconds, without failing; the assertion
        // after the call then reports the timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
