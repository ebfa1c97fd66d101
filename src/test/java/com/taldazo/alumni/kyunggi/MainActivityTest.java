/*
 * Exercises MainActivity under Robolectric through the launcher intent, share and push extras, the
 * page bridge, the WebView clients and dialogs. Every test runs against the empty portal double
 * from AppTestBase, and several call start more than once, getting a new activity each time.
 */
package com.taldazo.alumni.kyunggi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.Function;

import android.support.v4.widget.SwipeRefreshLayout;

public class MainActivityTest extends AppTestBase {

    /**
     * On a plain launch the portal page opens, the status bar takes colorPrimaryDark because no
     * colour is stored, and the badge-clear broadcast is sent.
     */
    @Test
    public void startOpensPortalWithStatusBarColourAndClearsBadge() {
        start(launcher());

        assertEquals(BASE_URL, lastUrl());
        assertEquals(activity.getResources().getColor(R.color.colorPrimaryDark), activity.getWindow().getStatusBarColor());
        // Index 0 relies on the badge broadcast being the first one the fresh application sends.
        Intent badge = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
        // 파일 페이지의 교차 출처 접근과 https 페이지 안의 http 리소스는 막는다.
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    /**
     * Without an active network a dialog appears and nothing loads; retrying once the network is
     * back opens the portal.
     */
    @Test
    public void noNetworkShowsDialogAndRetryOpensPortal() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored before the retry.
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        start(launcher());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("네트워크 연결", shadowOf(dialog).getTitle().toString());
        // Null shows that no page was loaded at all while offline.
        assertNull(lastUrl());

        shadowOf(cm).setActiveNetworkInfo(connected);
        click(dialog, DialogInterface.BUTTON_POSITIVE); // 재시도
        assertEquals(BASE_URL, lastUrl());
    }

    @Test
    public void newerVersionOnPortalShowsUpdateDialogAndSameVersionNone() throws Exception {
        // With the same version on device and portal, the check stores the portal version in
        // AppVersion/market and shows no dialog.
        writeVersion("1.0");
        start(launcher());
        waitFor(() -> "1.0".equals(activity.getSharedPreferences("AppVersion", Context.MODE_PRIVATE).getString("market", "")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 1.10은 1.9보다 새 버전이다.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.taldazo.alumni.kyunggi").versionName = "1.9";
        writeVersion("1.10");
        start(launcher());
        // The version check runs on a background thread, so the test polls until the dialog
        // exists.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("업데이트 확인", shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE); // 확인
        // Confirming opens the store details link for this package.
        assertEquals("market://details?id=com.taldazo.alumni.kyunggi",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Pull to refresh reloads, a finished page stops the spinner, and refresh is enabled only
     * while the page is scrolled to the top.
     */
    @Test
    public void pullToRefreshReloadsAndFollowsScrollAndPageLoad() throws Exception {
        start(launcher());
        SwipeRefreshLayout refreshLayout = activity.refreshLayout;
        // mListener has no getter, so reflection is the only way to fire the listener as a swipe
        // would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set first so the test can see onPageFinished turn it off.
        refreshLayout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refreshLayout)).onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, BASE_URL);
        assertFalse(refreshLayout.isRefreshing());

        // dispatchOnScrollChanged is not public, so it is invoked by reflection to deliver the
        // scroll events the activity listens for.
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        webView.scrollTo(0, 300);
        scrolled.invoke(refreshLayout.getViewTreeObserver());
        assertFalse(refreshLayout.isEnabled());
        webView.scrollTo(0, 0);
        scrolled.invoke(refreshLayout.getViewTreeObserver());
        assertTrue(refreshLayout.isEnabled());
    }

    /**
     * Another app passes a type and extras; each type maps to a go page with its own parameters,
     * and URLs on other hosts fall back to the plain portal.
     */
    @Test
    public void openedByAnotherAppLoadsItsPageAndRefusesForeignHosts() {
        Function<String, Intent> typed = type -> new Intent(launcher()).putExtra("type", type);

        start(typed.apply("A").putExtra("TextStr", "동창 모임").putExtra("CBIDX", "77"));
        // TextStr is URL-encoded as UTF-8 with the space as "+", and CBIDX becomes gocbidx.
        assertEquals(BASE_URL + "&go=bbswrite&text=%EB%8F%99%EC%B0%BD+%EB%AA%A8%EC%9E%84&gocbidx=77", lastUrl());

        start(typed.apply("B").putExtra("Bidx", "5").putExtra("GoCbidx", "9"));
        assertEquals(BASE_URL + "&go=binfo&bidx=5&gocbidx=9", lastUrl());

        start(typed.apply("C").putExtra("isTalk", true).putExtra("MIDX", "42").putExtra("UnderCBIDX", "3"));
        // MIDX keeps its name and UnderCBIDX becomes gocbidx.
        assertEquals(BASE_URL + "&go=memInfo&MIDX=42&gocbidx=3", lastUrl());

        start(typed.apply("C").putExtra("isTalk", true).putExtra("HomeURL", "https://app2.portal.example/home/main"));
        // A HomeURL on the portal's own host is loaded as given.
        assertEquals("https://app2.portal.example/home/main", lastUrl());

        start(typed.apply("C").putExtra("ContentURL", "https://elsewhere.example/phish"));
        // A ContentURL on another host is refused and the base page opens instead.
        assertEquals(BASE_URL, lastUrl());
    }

    /**
     * The bcode extra picks the page both on a cold start and when the activity is brought back
     * with a new intent.
     */
    @Test
    public void pushOpensItsPageColdAndFromBackground() {
        start(new Intent(launcher()).putExtra("bcode", "a123"));
        // The digits after the leading letter, 123, are passed on as sno.
        assertEquals(BASE_URL + "&go=ask&sno=123", lastUrl());

        String[][] pushes = {{"n1", "&go=okNotice"}, {"m", "&go=memAuth"}, {"x9", "&go=pushList"}};
        for (String[] push : pushes) {
            // pause, newIntent and resume mirror a push tapped while the app is in the background.
            controller.pause().newIntent(new Intent(launcher()).putExtra("bcode", push[0])).resume();
            assertEquals(BASE_URL + push[1], lastUrl());
        }
    }

    /**
     * A download offered by the page is queued in DownloadManager, titled with the filename from
     * the Content-Disposition header.
     */
    @Test
    public void offeredFileGoesToDownloadManager() {
        start(launcher());
        shadowOf(webView).getDownloadListener().onDownloadStart("https://app2.portal.example/files/report.pdf",
                "agent", "inline; filename=\"report.pdf\"", "application/pdf", 1024);

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals("report.pdf", shadowOf(request).getTitle().toString());
        assertEquals("https://app2.portal.example/files/report.pdf", shadowOf(request).getUri().toString());
    }

    /**
     * The back key depends on the page: a member page calls the page's getLocalStorage, a board
     * page calls nativeBtnControl, and the home page needs two presses to leave.
     */
    @Test
    public void backKeyLeavesMainPageOnSecondPressAndAsksPageElsewhere() throws Exception {
        start(launcher());
        shadowOf(webView).pushEntryToHistory("https://app2.portal.example/members/meminfo/42");
        activity.onBackPressed();
        // This call goes through evaluateJavascript, hence getLastEvaluatedJavascript rather than
        // lastUrl.
        assertEquals("javascript:getLocalStorage()", shadowOf(webView).getLastEvaluatedJavascript());

        shadowOf(webView).pushEntryToHistory("https://app2.portal.example/board/list");
        activity.onBackPressed();
        // This call goes through loadUrl with a javascript: URL.
        assertEquals("javascript:nativeBtnControl();", lastUrl());

        shadowOf(webView).pushEntryToHistory("https://app2.portal.example/home/main");
        activity.onBackPressed();
        assertEquals("한번 더 누르면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        // The first press on the home page only shows the toast.
        assertFalse(activity.isFinishing());
        Thread.sleep(1500); // 종료 타이머가 한 번 돈 뒤
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Bridge commands for status bar colour, refresh and logout reach the activity through its
     * handler.
     */
    @Test
    public void pageCommandsSetStatusBarRefreshAndLogout() throws Exception {
        start(launcher());
        WebAppInterface plugin = plugin();
        // Set first so the logout's cookie clearing can be seen.
        CookieManager.getInstance().setCookie("https://app2.portal.example", "session=1");

        plugin.setStatusBarColor("#336699");
        plugin.refreshOff();
        // The handler runs on the main looper, so the test idles it until the change shows.
        waitFor(() -> !activity.refreshLayout.isEnabled());
        // parseColor adds full alpha, so "#336699" reads back as 0xff336699.
        assertEquals(0xff336699, activity.getWindow().getStatusBarColor());
        assertFalse(activity.refreshLayout.isEnabled());
        plugin.refreshOn();
        plugin.logout();
        // Waits until logout has cleared the cache, then checks its other steps.
        waitFor(() -> shadowOf(webView).wasClearCacheCalled());
        assertTrue(activity.refreshLayout.isEnabled());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertTrue(shadowOf(webView).wasClearFormDataCalled());
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    /**
     * initPermission asks for the Device permission under request code 2; denying it shows a
     * notice whose positive button closes the app.
     */
    @Test
    public void devicePermissionIsAskedAndItsDenialExplained() throws Exception {
        start(launcher());
        plugin().initPermission();
        answerAsked(2, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("알림", shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE); // 종료
        assertTrue(activity.isFinishing());
    }

    /**
     * http and https links stay in the WebView, tel: is handed to another app, and pages' location
     * requests are granted.
     */
    @Test
    public void nonWebLinksOpenInTheirAppsAndPageMayLocate() {
        start(launcher());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app2.portal.example/board/list"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0212345678"));
        assertEquals("tel:0212345678", shadowOf(activity).getNextStartedActivity().getDataString());

        boolean[] allowed = {false};
        // The callback lambda records the allow flag the chrome client passes.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(BASE_URL, (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
    }

    /**
     * sendLogMsgPHP posts from a background thread, so the test waits until the portal double has
     * written log.txt.
     */
    @Test
    public void unexpectedErrorIsLoggedToPortal() throws Exception {
        start(launcher());
        activity.okFunction.sendLogMsgPHP("checkUpdate : 오류");
        File log = new File(portal.dir, "log.txt");
        waitFor(log::exists);
        // The portal double writes the two form fields on one line as cbidx=... msg=... followed
        // by a newline.
        assertEquals("cbidx=1024 msg=checkUpdate : 오류\n", new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    }
}
