/*
 * Joins every part of an incoming message into one text before searching, so a code split across
 * parts is still found. The match is handed to the running main screen through its static
 * reference; with no main screen alive it is dropped.
 */
package com.taldazo.alumni.kyunggi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 문자를 받으면 처음 나오는 4~6자리 숫자를 인증번호로 페이지에 넣는다.
public class SmsReceiver extends BroadcastReceiver {

    /**
     * The lookarounds forbid a digit on either side, so "1234567" gives no match while "code
     * 5821." gives "5821".
     */
    static final Pattern AUTH_NUM = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)");

    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            body.append(message.getMessageBody());
        }
        Log.i("SmsReceiver", body.toString());
        Matcher authNum = AUTH_NUM.matcher(body);
        if (authNum.find() && MainActivity.mainActivity != null) {
            MainActivity.mainActivity.insertAuthNum(authNum.group());
        }
    }
}
