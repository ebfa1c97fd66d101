/*
 * Tests three plugin features that report to the page through javascript URLs. They are speech
 * recognition with a copy of the recording, the first Google account, and an auth number read from
 * an incoming SMS. Each test calls the plugin and answers its permission prompt. It then fakes the
 * outside event (a recognizer result, an account, an SMS broadcast) and checks lastUrl.
 */
package com.taldazo.alumni.kyunggi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognizerIntent;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoiceAccountSmsTest extends AppTestBase {

    @Test
    public void recognisedTextGoesToPageAndAudioIsSavedAndNoAnswerToasts() throws Exception {
        File recording = folder.newFile("voice.amr");
        // Any bytes will do here; the saved copy is later compared with them byte for byte.
        Files.write(recording.toPath(), "#!AMR\n".getBytes(StandardCharsets.UTF_8));
        start(launcher());
        plugin().speechVoice();
        grantAsked(8);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2006, started.requestCode);
        // Recognition is requested in ko-KR.
        assertEquals("ko-KR", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recording))
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList("동창 '모임'"))));

        // The single quotes of the recognized text arrive escaped with a backslash. The second
        // argument is the saved file name: eight digits, an underscore, six digits and .amr.
        Matcher page = Pattern.compile("javascript:insertText\\('동창 \\\\'모임\\\\'','(\\d{8}_\\d{6}\\.amr)'\\);").matcher(lastUrl());
        assertTrue(lastUrl(), page.matches());
        // The copy is stored under AppAudio in external storage, with the name the page was given.
        File saved = new File(Environment.getExternalStorageDirectory(), "AppAudio/" + page.group(1));
        assertEquals("#!AMR\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        // 녹음파일을 주지 않는 인식기: 앱은 멈추지 않고, 페이지에 없는 파일을 알리지 않는다.
        String before = lastUrl();
        plugin().speechVoice();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList("동창"))));
        // A result without a data URI must leave the page untouched.
        assertEquals(before, lastUrl());

        plugin().speechVoice();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled recognizer shows a toast instead.
        assertEquals("결과 값이 전달되지 않았습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstGoogleAccountGoesToPageAfterPermissionAndWhenHeld() {
        start(launcher());
        // Only an account of type com.google is added. Its name is what reaches the page.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("alumni@gmail.com", "com.google"));
        plugin().getAccount();
        grantAsked(11);
        // Runs work queued on the main looper before the page URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:insertAccount('alumni@gmail.com');", lastUrl());

        // Reloading the base page first makes the second call produce the URL afresh. This time no
        // prompt is answered, since the permission is already held.
        webView.loadUrl(BASE_URL);
        plugin().getAccount();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:insertAccount('alumni@gmail.com');", lastUrl());
    }

    // 발신 1234, UCS2 본문의 SMS-DELIVER PDU
    static byte[] pdu(String text) {
        // The body is UTF-16BE. The last header byte is its length in bytes, cut to one byte by
        // the cast.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08, 0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00, (byte) body.length}, 0, 16);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    @Test
    public void incomingSmsAuthNumberGoesToPage() {
        start(launcher());
        plugin().smsAuth();
        grantAsked(4);
        activity.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("주문 20261216001 인증번호 4829 입력")}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only 4829 reaches the page, not the longer digit run before it.
        assertEquals("javascript:insertAuthNum('4829');", lastUrl());
    }
}
