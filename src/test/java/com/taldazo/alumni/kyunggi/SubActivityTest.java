/*
 * Tests the pages the main activity opens in SubActivity: two map pages, a window page and an
 * image viewer. It also tests how a choice made there returns to the main page. open() runs
 * SubActivity from the intent the main activity started. The test then calls the OKPlugin
 * javascript interface as the page would, and answer() hands SubActivity's result back so the main
 * web view's last URL can be checked.
 */
package com.taldazo.alumni.kyunggi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class SubActivityTest extends AppTestBase {

    SubActivity open(Intent intent) {
        return Robolectric.buildActivity(SubActivity.class, intent).setup().get();
    }

    // SubActivity 페이지의 선택을 MainActivity에 결과로 돌려준다.
    void answer(ShadowActivity.IntentForResult started, SubActivity sub) {
        // The interface call has to finish SubActivity, or its result never reaches the main
        // activity.
        assertTrue(sub.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
    }

    // 지도 페이지에서 회원을 고르면 메인 페이지가 그 회원 정보를 연다.
    void chooseMember(String go, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        SubActivity sub = open(started.intent);
        // The map page is BASE_URL with go= naming the plugin call. The same name comes back as
        // the second argument of goMemberInfo on the main page.
        assertEquals(BASE_URL + "&go=" + go, shadowOf(sub.webView).getLastLoadedUrl());
        ((SubActivity.SubInterface) shadowOf(sub.webView).getJavascriptInterface("OKPlugin")).goMemberInfo("42");
        answer(started, sub);
        assertEquals("javascript:goMemberInfo('42','" + go + "');", lastUrl());
    }

    @Test
    public void memberChosenOnMapOpensOnMainPageAndDeniedLocationStartsNothing() {
        start(launcher());
        plugin().aroundMap();
        answerAsked(3, PackageManager.PERMISSION_DENIED);
        // With location permission denied, no map page is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        plugin().aroundMapWorld();
        grantAsked(9);
        chooseMember("aroundMapWorld", 1002);
        plugin().aroundMap(); // 위치 권한은 이미 있다
        // Each map call has its own request code: 1002 for aroundMapWorld and 1001 for aroundMap.
        chooseMember("aroundMap", 1001);
    }

    @Test
    public void windowPageSendsUrlThatOpensOnMainPage() {
        start(launcher());
        plugin().openWindow("https://app2.portal.example/window/notice");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3001, started.requestCode);
        SubActivity sub = open(started.intent);
        assertEquals("https://app2.portal.example/window/notice", shadowOf(sub.webView).getLastLoadedUrl());
        ((SubActivity.SubInterface) shadowOf(sub.webView).getJavascriptInterface("OKPlugin")).goURL("https://app2.portal.example/board/7");
        answer(started, sub);
        // The address passed to goURL is loaded as is in the main web view.
        assertEquals("https://app2.portal.example/board/7", lastUrl());
    }

    @Test
    public void clickedImageIsShownAfterPermission() {
        start(launcher());
        plugin().viewImage("https://app2.portal.example/photo/1.jpg");
        grantAsked(5);
        // The image viewer is started with plain startActivity, not for a result, so nothing comes
        // back.
        SubActivity sub = open(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://app2.portal.example/photo/1.jpg", shadowOf(sub.webView).getLastLoadedUrl());
    }
}
