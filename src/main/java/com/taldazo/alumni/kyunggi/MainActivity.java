/*
 * Hosts one full-screen WebView showing a web portal whose address is built from R.string.cbidx,
 * and connects that page to native features. onCreate configures the WebView, a pull-to-refresh
 * wrapper, file downloads and a UI-thread Handler that other threads message, then starts a
 * background version check. onResume rebuilds the OKFunction helper and calls networkCheck, which
 * calls init to load baseURL plus a route suffix chosen from share extras or a push bcode. Camera,
 * album, crop, map, voice and permission flows return through onActivityResult and
 * onRequestPermissionsResult, which resume the matching OKFunction step or pass data to page
 * JavaScript through loadUrl("javascript:...").
 */
package com.taldazo.alumni.kyunggi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Several flows depend on fields staying in step: isInit and isPush gate init, isShare changes
 * what a refresh loads, and timerTime with closeApp drive the double-back exit.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static references assigned in onCreate, so code without an instance can reach the latest
     * activity and post to its UI-thread Handler; each new onCreate overwrites them.
     */
    public static MainActivity mainActivity;
    public static Handler mainHandler;

    DBHelper dbHelper;
    PermissionCheck permission;
    public SwipeRefreshLayout refreshLayout;
    public WebView webView;
    /**
     * Sent only with the non-share refresh load; onCreate creates it as an empty map.
     */
    Map<String, String> extraHeaders;

    /**
     * Bound to this activity and webView, and replaced with a new instance in onResume,
     * onActivityResult and onRequestPermissionsResult, so it is null until the first onResume.
     */
    OKFunction okFunction;
    boolean isInit = true; // 첫 실행인지 아닌지 체크 변수
    /**
     * Set when a launch or new intent carries a bcode extra; init consumes it and clears it after
     * choosing the push route.
     */
    boolean isPush = false;
    /**
     * True while the page was opened from a share intent; the next pull-to-refresh reloads plain
     * baseURL and clears this flag and addParam.
     */
    boolean isShare = false;
    /**
     * Filled by checkUpdate: marketVersion from the server text file on a worker thread, the
     * device fields from PackageManager.
     */
    String marketVersion = "";
    String deviceVersion = "";
    int deviceVersionCode = 0;

    String bcode = ""; // fcm 푸시 체크를 위한 변수

    /**
     * Assigned in onCreate; init may replace it with an https URL on the same host. addParam is a
     * query suffix starting with "&" that is appended to it.
     */
    String baseURL = "";
    String addParam = "";

    // 프로그램 종료 시간을 체크하기위한 타이머
    volatile int timerTime = 3;
    /**
     * Double-back exit state: closeApp 1 means one back press is pending, and the TimerTask counts
     * timerTime down from 3 once a second on the timer thread, which is why both fields are
     * volatile.
     */
    volatile int closeApp = 0;
    Timer mTimer;
    TimerTask task;

    /**
     * Order matters here: mainHandler is assigned before checkUpdate starts its thread, because
     * that thread posts message 1 to it.
     */
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("API VERSION", String.valueOf(Build.VERSION.SDK_INT)); // API 버전은 Build에서 정보를 받아온다.
        Log.e("onCreate", "CALL");

        mainActivity = this;

        // 안드로이드 API 버전에 따른 UI 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the app-compat action bar is hidden; older levels request no
            // title instead, which has to happen before setContentView.
            getSupportActionBar().hide();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.activity_main);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Share mode loads baseURL alone so the share route in addParam is not replayed,
                // then leaves share mode so later refreshes take the else branch.
                if(isShare){
                    webView.loadUrl(baseURL);
                    addParam = "";
                    isShare = false;
                } else{
                    Log.e("loadURL",baseURL+addParam);
                    webView.loadUrl(baseURL+addParam, extraHeaders);
                    webView.reload();
                }
            }
        });

        refreshLayout.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Pull-to-refresh is enabled only when the page is scrolled to its top (scrollY
                // 0); otherwise a downward swipe scrolls the page. Every scroll event re-applies
                // this, overriding handler messages 3 and 4.
                if (webView.getScrollY() == 0) {
                    refreshLayout.setEnabled(true);
                }else{
                    refreshLayout.setEnabled(false);
                }

            }
        });

        permission = new PermissionCheck(this);

        dbHelper = new DBHelper(this);

        webView = findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();    // 웹뷰 셋팅
        webSettings.setSaveFormData(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setTextZoom(100);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Pages loaded from file: URLs may not read other files or cross-origin content, and
            // on Lollipop and later https pages may not load http subresources.
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        }

        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are accepted for this WebView on the levels where the call
            // exists.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        webView.setWebViewClient(new MyWebViewClient(this, refreshLayout));
        webView.setWebChromeClient(new MyWebChromeClient(this));
        // Page scripts reach WebAppInterface through the global name OKPlugin.
        webView.addJavascriptInterface(new WebAppInterface(this), "OKPlugin");
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // Any failure, such as a null contentDisposition or an unusable URI, is only
                // logged, and no download is queued.
                try {
                    Log.i("DownloadInfo", "url:" + url + "/userAgent:" + userAgent + "/contentDisposition:" + contentDisposition + "/mimetype:" + mimetype + "/contentLength:" + contentLength);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                    request.setMimeType(mimetype);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file");

                    // Example: a Content-Disposition of attachment; filename="report.pdf" loses
                    // its prefix to give "report.pdf" with quotes, and the next line removes the
                    // quotes. A header that does not start with exactly that prefix keeps its full
                    // text, minus quotes, as the name.
                    String filename = contentDisposition.replaceFirst("^(inline|attachment); filename=", "");
                    filename = filename.replaceAll("\"", "");
                    request.setTitle(filename);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    // enqueue only queues the request; DownloadManager transfers the file in the
                    // background and shows the notification when it finishes.
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "다운로드가 완료되었습니다", Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    Log.e("Exception", e.toString());
                }
            }
        });

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false leaves the long press to the WebView's default handling.
                return false;
            }
        });

        // Created on the UI thread, so its messages run there. The what codes are 1 for the update
        // dialog, 2 for status bar color, 3 and 4 to disable or enable pull-to-refresh, and 5 to
        // clear cache, history, form data and cookies.
        mainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: // playStore Alert
                        createAlertBuiler("Playstore");
                        break;

                    case 2: // Status Bar Color Set
                        okFunction.setStatusBarColor();
                        break;

                    case 3:
                        refreshLayout.setEnabled(false);
                        break;

                    case 4:
                        refreshLayout.setEnabled(true);
                        break;
                    case 5:
                        webView.clearCache(true);
                        webView.clearHistory();
                        webView.clearFormData();

                        // Below Lollipop, cookies are removed through CookieSyncManager with the
                        // older synchronous calls; newer levels remove them asynchronously and
                        // flush so the empty store is persisted.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                            //noinspection deprecation
                            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(MainActivity.this);
                            cookieSyncMngr.startSync();
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.removeAllCookie();
                            cookieManager.removeSessionCookie();
                            cookieSyncMngr.stopSync();
                            cookieSyncMngr.sync();
                        } else {

                            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {

                                @Override
                                public void onReceiveValue(Boolean value) {
                                    Log.d("onReceiveValue", value.toString());
                                }
                            });
                            CookieManager.getInstance().flush();
                        }
                        break;


                }


            }
        };

        // 각각의 동창회 별 아이디 가져와서 baseURL 생성
        baseURL = "https://app2.portal.example/?cbidx=" + getResources().getString(R.string.cbidx);
        extraHeaders = new HashMap<String, String>();

        //Update 체크
        checkUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("onResume", "CALL");
        // A new helper is built on every resume so it always refers to the current webView; the
        // status bar color and badge reset then run on it at once.
        okFunction = new OKFunction(this, webView);
        okFunction.setStatusBarColor();



        try {
            // Only whether a token exists is logged; any exception from the lookup is printed and
            // ignored.
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.e("Firbase id login", "Refreshed token: " + (token != null ? "received" : "null"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Push 뱃지 카운트 초기화
        okFunction.setBadgeCountClear();

        // Push를 통해 진입했다면 Intent에서 bcode를 받아온다.
        Intent intent = getIntent();
        // While a push is still unhandled, the intent is not read again, so bcode keeps its value
        // until init clears isPush.
        if (!isPush) {

            // getStringExtra returns null when the extra is absent, which leaves isPush false.
            bcode = intent.getStringExtra("bcode");
            if (bcode != null) {
                Log.i("onResume bcode : ", bcode);
                // 푸시 메시지로 진입 flag
                isPush = true;
            }
        }

        // 네트워크 연결 체크후 서버로 연결
        networkCheck();
    }

    // 메인 액티비티의 종료시 db를 닫도록 구성
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the DBHelper opened in onCreate.
        dbHelper.close();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // 현재 버전과 서버에 설정된 버전 정보를 가져와서 버전 체크하는 곳
    private void checkUpdate(){
        // With no active network the Network dialog is shown; only Wi-Fi or mobile connections go
        // on to the check, and other network types do nothing.
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netNtwInfo = cm.getActiveNetworkInfo();
        PackageManager pm = this.getPackageManager();
        String serverVersionURL = "https://app2.portal.example/version/"+getResources().getString(R.string.cbidx) + ".txt"; //버전정보를 가져올 서버에 설정해놓은 텍스트 URL 주소
        if (netNtwInfo == null) {
            createAlertBuiler("Network");
        } else if (netNtwInfo.getType() == ConnectivityManager.TYPE_WIFI || netNtwInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            try {
                // The version name is used for the comparison; versionCode is only logged.
                deviceVersion = pm.getPackageInfo(this.getPackageName(), 0).versionName;
                deviceVersionCode = pm.getPackageInfo(this.getPackageName(), 0).versionCode;
                Log.e("deviceInfo", "VersionName : " + deviceVersion + " VersionCode : " + deviceVersionCode);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on a new thread because Jsoup.connect().get() does network I/O,
                            // which must not run on the main thread. The page body text is taken
                            // as the server version.
                            Document doc = Jsoup.connect(serverVersionURL).get();
                            marketVersion = doc.body().text();

                            // Both versions are written to the "AppVersion" preferences after
                            // every successful fetch, whether or not an update exists.
                            SharedPreferences versionPref = getApplicationContext().getSharedPreferences("AppVersion", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = versionPref.edit();
                            editor.putString("device", deviceVersion);
                            editor.putString("market", marketVersion);
                            editor.commit();

                            Log.e("deviceInfo", "serverVersion : " + marketVersion);

                            // Example: server "1.10" against device "1.9" compares as positive, so
                            // message 1 goes to mainHandler and the Playstore dialog is built on
                            // the UI thread. Equal or older server versions show nothing, and
                            // network errors are only logged.
                            if(compareVersion(marketVersion, deviceVersion) > 0){ // 서버 버전과 기기 버전 비교하여 서버 버전이 더 크다면 업데이트 확인 알람을 띄운다.
                                Message msg = mainHandler.obtainMessage();
                                msg.what = 1;
                                mainHandler.sendMessage(msg);
                            }

                        } catch (IOException e) {
                            Log.e("checkUpdate error", e.toString());
                        }
                    }
                }).start();

            } catch (Exception e) {
                // 예기치 못한 오류가 날 경우 php로 메시지를 보낸다.
                okFunction.sendLogMsgPHP("checkUpdate : " + e.toString());
            }
        }

    }

    // 런타임 권한에 대한 체크 부분
    public void initPermission(){
        // networkCheck runs only when isCheck("Device") returns true; otherwise this method does
        // nothing.
        if (permission.isCheck("Device")) {
            //Permission
            //승인
            //앱을 시작한다.
            networkCheck();
        }
    }

    ///앱 시작시 네트워크 연결이 필요하므로 네트워크 연결 체크 해야함
    void networkCheck() {
        // The dialog's retry button calls this again. On Wi-Fi or mobile, the page loads only if
        // isInit or isPush is set, so an ordinary resume does not reload it.
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netNtwInfo = cm.getActiveNetworkInfo();
        //NetworkInfo 객체를 얻어와서 연결만 되면 무조건 앱시작.
        if (netNtwInfo == null) {
            createAlertBuiler("Network");
            //연결 끊김
        } else if (netNtwInfo.getType() == ConnectivityManager.TYPE_WIFI || netNtwInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            if(isInit || isPush){
                init();
            }
            //연결 됨
        }
    }

    // FCM 푸시동작을 위해 백그라운드에서 진입시
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("onNewIntentMain", "CALL");
        // setIntent makes later getIntent calls in onResume and init see this push intent rather
        // than the launch intent.
        setIntent(intent);

        bcode = intent.getStringExtra("bcode");
        // Setting isInit as well as isPush lets init run again for a push that arrives while the
        // activity exists; the onResume that follows calls networkCheck. Intents without bcode
        // change neither flag.
        if (bcode != null) {
            Log.i("onNewIntent bcode : ", bcode);
            isInit = true;
            isPush = true;
        }
    }

    ///init 첫 화면 표시 하는 곳
    void init() {
        Log.e("init","CALL");
        // The body runs once per isInit. Clearing it first means later networkCheck calls skip
        // loading until onNewIntent sets it again.
        if (isInit) {
            Log.e("init", "isInit");
            isInit = false;


            // url 처리하는 부분
            Intent splashIntent = getIntent();
            // A type extra takes precedence, so push routing is skipped in that call.
            if (splashIntent.hasExtra("type")) { // 교차서비스 및 웹뷰 공유를 위해 호출했다면 type 키워드가 intent에 추가 되어있을 것이다.
                Log.e("splashIntent", "1");
                isShare = true;
                switch (splashIntent.getStringExtra("type")) {
                    case "A":
                        Log.e("splashIntent", "A");

                        // Type A adds text only when there is no imageURL. URL-encoding keeps
                        // spaces, & and = in the text from breaking the query; if encoding fails,
                        // the text is sent empty.
                        if(!splashIntent.hasExtra("imageURL") && splashIntent.hasExtra("TextStr")){ // 입력될 텍스트 정보가 있다면 입력하도록 구성 function 확장 요소
                            String copy = splashIntent.getStringExtra("TextStr");
                            String cbidx = splashIntent.getStringExtra("CBIDX");
                            String encodingText = "";
                            try {
                                encodingText = URLEncoder.encode(copy, "UTF-8");
                            } catch (Exception e) {
                                Log.e("Encoding Error",e.toString());
                            }
                            addParam = "&go=bbswrite&text=" + encodingText + "&gocbidx=" + cbidx;

                        }
                        break;

                    case "B":
                        Log.e("splashIntent", "B");
                        String bidx = splashIntent.getStringExtra("Bidx");
                        String GoCbidx = splashIntent.getStringExtra("GoCbidx");
                        splashIntent.getStringExtra("Go");
                        // Type B routes to the binfo view. The extras are inserted as they are, so
                        // a missing one appears as the text "null".
                        addParam = "&go=binfo&bidx=" + bidx + "&gocbidx=" + GoCbidx;
                        break;

                    case "C": // 진입경로가 다른 상황
                        Log.e("splashIntent", "C");
                        Log.e("splashIntent", splashIntent.toString());
                        if (splashIntent.hasExtra("isTalk")) { // 톡톡 기능으로 발송된 경우..
                            Log.e("splashIntent", "C1");
                            if (splashIntent.hasExtra("MIDX")) { // 멤버 정보를 보낸 것이라면 멤버 인포 로드
                                Log.e("splashIntent", "C2");
                                String gocbidx = splashIntent.getStringExtra("UnderCBIDX");
                                String midx = splashIntent.getStringExtra("MIDX");
                                Log.e("splashIntent", midx);

                                addParam = "&go=memInfo" + "&MIDX=" + midx + "&gocbidx=" + gocbidx;

                            } else { //아니라면 화면 로드
                                if (splashIntent.hasExtra("HomeURL")) {
                                    Log.e("splashIntent", "C2");
                                    String homeURL = splashIntent.getStringExtra("HomeURL");
                                    // HomeURL or ContentURL replaces baseURL only if isPortalUrl
                                    // accepts it; otherwise the default base loads. A replaced
                                    // baseURL is also what later refreshes load and what
                                    // isPortalUrl compares against.
                                    if (isPortalUrl(homeURL)) {
                                        baseURL = homeURL;
                                    }
                                }
                            }
                        } else {
                            if (splashIntent.hasExtra("ContentURL")) {
                                Log.e("splashIntent", "C3");
                                String contentURL = splashIntent.getStringExtra("ContentURL");
                                if (isPortalUrl(contentURL)) {
                                    baseURL = contentURL;
                                }
                            }
                        }
                        break;

                }
            }
            else if(isPush){ // PUSH를 보고 진입이라면
                Log.i("init", bcode + "글로 이동합니다.");
                // The first character of bcode selects the page and the rest is a serial number.
                // Example: "a123" gives pbid "a" and sno "123", so addParam becomes
                // "&go=ask&sno=123"; an unknown letter such as "x5" goes to pushList. bcode needs
                // at least one character, because substring(0, 1) throws on an empty string.
                String pbid = bcode.substring(0, 1);
                String sno = bcode.substring(1, bcode.length());

                switch (pbid) {
                    case "n":
                        addParam = "&go=okNotice"; // 공지에 대한 부분..
                        break;
                    case "a":
                        addParam = "&go=ask" + "&sno=" + sno; // 질문 정보 진입을 위해..
                        break;

                    case "m":
                        addParam = "&go=memAuth"; // 회원 등급체크 하는 곳 관리자 권한
                        break;

                    default: // 특별히 정해지지 않았다면 알림 페이지로 불러들인다.
                        addParam = "&go=pushList";
                        break;
                }
                isPush = false;

            }
            Log.e("loadURL",baseURL + addParam);
            // Unlike the refresh path, this initial load sends no extra headers.
            webView.loadUrl(baseURL + addParam);
        }
    }

    public void insertAuthNum(String AuthNum) {
        Log.i("insertAuthNum","CALL : " + AuthNum);
        // The value is escaped for a single-quoted JavaScript string. This loads directly rather
        // than posting, so the caller must already be on the UI thread, as WebView requires.
        webView.loadUrl("javascript:insertAuthNum('" + escapeJs(AuthNum) + "');");
    }

    // 구글 계정 정보를 웹 페이지에 미리 넣어주는 부분
    public void insertMyAccount(final String account) {
        Log.e("insertAccount", account);
        // Posted to the WebView's queue so the script runs on the UI thread even when this method
        // is called from another thread.
        webView.post(new Runnable() {
            @Override
            public void run(){
                webView.loadUrl("javascript:insertAccount('" + escapeJs(account) + "');");
            }
        });
    }

    // 전달받은 주소가 기본 주소와 같은 https 호스트인지 확인한다.
    private boolean isPortalUrl(String url) {
        // Null is rejected. A candidate passes only if its scheme is https and its host matches
        // baseURL's host, ignoring case; an http URL on the same host fails, and so does any URL
        // if baseURL has no host.
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        String baseHost = Uri.parse(baseURL).getHost();
        return "https".equalsIgnoreCase(target.getScheme())
                && baseHost != null
                && baseHost.equalsIgnoreCase(target.getHost());
    }

    // 자바스크립트 문자열 리터럴 안에 넣을 값의 특수문자를 이스케이프한다.
    static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, because otherwise the backslashes added for quotes and
        // newlines would be doubled again. Example: it's becomes it\'s, and a line break becomes
        // the two characters \n. Null returns null, which callers concatenate as "null".
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    // 버전을 점으로 나눠 앞에서부터 비교한다. 숫자끼리는 값으로(1.10 > 1.9), 그 밖에는 글자로 비교한다.
    static int compareVersion(String a, String b) {
        // Worked example: "1.10" against "1.9" splits into [1,10] and [1,9]. The first parts tie,
        // then 10 > 9 numerically gives a positive result, where a string comparison would put
        // "10" first. Missing parts count as "0", so "1.2" equals "1.2.0". BigInteger copes with
        // digit runs too long for int, and parts with non-digits such as "2b" against "2a" use
        // String.compareTo. Only the sign of the result is meaningful.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? new BigInteger(p).compareTo(new BigInteger(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    // 네트워크 오류 및 플레이스토어 업데이트 팝업창을 만드는 부분
    void createAlertBuiler(String type) {
        // Unknown type values show nothing. Neither dialog can be cancelled, so the user must
        // press a button.
        switch (type) {
            case "Network":
                AlertDialog.Builder networkBuilder = new AlertDialog.Builder(this);
                networkBuilder.setTitle("네트워크 연결")
                        .setMessage("네트워크 연결에 문제가 있습니다. 인터넷에 연결되었는지 확인해 주시기 바랍니다.")
                        .setNeutralButton("설정", new DialogInterface.OnClickListener() { //설정버튼
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                startActivity(intent);
                            }
                        })
                        .setPositiveButton("재시도", new DialogInterface.OnClickListener() { //재시도버튼
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry reruns networkCheck, which shows this dialog again while
                                // the device is still offline.
                                networkCheck();
                            }
                        })
                        .setNegativeButton("종료", new DialogInterface.OnClickListener() { //종료버튼
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                break;
            case "Playstore":
                AlertDialog.Builder playstoreBuilder = new AlertDialog.Builder(this);
                playstoreBuilder.setTitle("업데이트 확인")
                        .setMessage("현재 어플에서 업데이트가 가능합니다. 업데이트로 이동하시겠습니까?")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() { //확인버튼
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // A market: URI naming this app's own package.
                                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("취소", new DialogInterface.OnClickListener() { //취소버튼
                            // Cancel does nothing beyond closing the dialog.
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                break;
        }
    }

    // 뒤로 가기
    @Override
    public void onBackPressed() {
        Log.i("onBackPressed", "call");


        // The back/forward list is copied only to log its URLs; no navigation decision uses it.
        WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
        Log.i("onBackPressed1", String.valueOf(mWebBackForwardList.getSize())); // 웹뷰 객체에 저장된 index 정보를 받아오는 부분.
        for(int ind=0;ind<mWebBackForwardList.getSize();ind++){
            String url = mWebBackForwardList.getItemAtIndex(ind).getUrl(); // 현재 저장되어 있는 웹뷰 히스토리를 가져오는 부분
            Log.i("onBackPressed1", url);
        }

        // 메인 페이지에서 뒤로 가기를 누른 경우
        if (refreshLayout.isEnabled() && webView.getUrl().startsWith("https://app2.portal.example/home/main")) {
            Log.i("onBackPressed startWith", "call");
            // Trace: the first press schedules the task to tick after 1 s and then every 1 s, and
            // sets closeApp to 1. Ticks take timerTime to 2, 1, 0 and then -1, where the task
            // resets both fields. A second press while timerTime is 2, 1 or 0 exits; a second
            // press within the first second matches neither branch and does nothing.
            if(timerTime == 3 && closeApp == 0){
                // 현재 화면이 메인 페이지인 경우 종료 타이머를 1초 간격으로 동작
                TimerJob();
                mTimer =new Timer();
                mTimer.schedule(task, 1000, 1000); //Timer 실행
                closeApp++;
                Toast.makeText(this, "한번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show();
            }else if(timerTime < 3 && closeApp == 1){
                // 메인페이지에서 2번 눌리면 앱 종료하는 부분
                closeApp = 0;
                if(task != null) { //TimerTask 종료
                    task.cancel();
                    task=null;
                    mTimer.cancel();
                }
                // finishAffinity closes this activity and the ones below it in the same task.
                finishAffinity();
            }

        }// 회원 명부 정보에 있는 경우 value 동기화 하도록 처리하는 부분... 19 버전 이후의 경우
        else if(webView.getUrl().contains("https://app2.portal.example/members/meminfo/")){
            Log.i("s","회원명부입니다");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // On member info pages (KitKat and later), the page's getLocalStorage runs and its
                // return value is only logged; nothing navigates.
                webView.evaluateJavascript("javascript:getLocalStorage()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.i("onReceiveValue",s);
                    }
                });
            }
        } // 현재 페이지가 main도 아니고 회원의 개인정보를 보고 있는게 아니라면
        else{

            // Other pages decide the back action themselves through their nativeBtnControl
            // function.
            webView.loadUrl("javascript:nativeBtnControl();");
        }

    }

    // 액티비티 간 정보를 받을 때 값을 처리하는 부분

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // okFunction is replaced so the steps below use a helper tied to the current webView. File
        // paths and URIs come back through the "Photo" preferences rather than through the result
        // intent.
        Log.e("onActivityResultContent","Call");
        okFunction = new OKFunction(this, webView);

        SharedPreferences pref = getSharedPreferences("Photo", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        super.onActivityResult(requestCode,resultCode,data);
        switch(requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    // 1001 and 1002 differ only in the source tag passed to goMemberInfo with the
                    // returned MIDX.
                    String MIDX = data.getStringExtra("MIDX");
                    Log.i("MIDX",MIDX);
                    webView.loadUrl("javascript:goMemberInfo('"+MIDX+"','aroundMap');"); // 지도페이지에서 보냈던 정보를 가져오는 것.. 국내
                }
                break;

            case 1002:
                if (resultCode == RESULT_OK) {
                    String MIDX = data.getStringExtra("MIDX");
                    Log.i("MIDX",MIDX);
                    webView.loadUrl("javascript:goMemberInfo('"+MIDX+"','aroundMapWorld');"); // 지도페이지에서 보냈던 정보를 가져오는 것.. 해외
                }
                break;

            case 2003:
                Log.i("result",String.valueOf(requestCode));
                // requestOK android.app.Activity[-1], requestCancel android.app.Activity[0]
                if(resultCode == RESULT_CANCELED){
                    Toast.makeText(this, "사진편집을 취소하였습니다.", Toast.LENGTH_LONG).show();
                } else {
                    // The finally block uploads the stored MCurrentPhotoPath even when
                    // createImageFile or getData throws; the catch only logs.
                    try{
                        File albumFile = okFunction.createImageFile();
                        okFunction.photoURI = data.getData();
                        okFunction.albumURI = Uri.fromFile(albumFile);

                    }catch(Exception e){
                        Log.e("TAKE_ALBUM_SINGLE ERROR", e.toString());
                    }
                    finally {
                        String mCurrentPhotoPath = pref.getString("MCurrentPhotoPath","");

                        okFunction.mCurrentPhotoPath = mCurrentPhotoPath;

                        okFunction.uploadFile(mCurrentPhotoPath);
                    }
                    break;
                }
                // 취소된 경우 아래 크롭 결과 처리로 이어진다.

            case 2004:
                // Cancellation shows a toast and uploads nothing. Otherwise isCrop is recorded in
                // the "Photo" preferences before the cropped file at MCurrentPhotoPath is
                // uploaded.
                Log.i("REQUEST_IMAGE_CROP",String.valueOf(resultCode));
                if(resultCode == RESULT_CANCELED){
                    Toast.makeText(this, "사진편집을 취소하였습니다.", Toast.LENGTH_LONG).show();
                    break;
                }
                editor.putBoolean("isCrop", true);
                editor.commit();
                String cropPhotoPath = pref.getString("MCurrentPhotoPath","");
                okFunction.mCurrentPhotoPath = cropPhotoPath;
                okFunction.uploadFile(cropPhotoPath);
                break;

            case 2005:

                String mCurrentPhotoPath = pref.getString("MCurrentPhotoPath","");
                okFunction.mCurrentPhotoPath = mCurrentPhotoPath;
                // The static multiImgCnt is incremented first, then the current crop is uploaded
                // and cropImageMulti starts the next step.
                OKFunction.multiImgCnt++;
                okFunction.uploadFile(mCurrentPhotoPath);
                okFunction.cropImageMulti();
                break;

            case 3001:
                if (resultCode == RESULT_OK) {

                    // Loads whatever URL the other activity returned.
                    String url = data.getStringExtra("URL");
                    Log.e("REQUEST_URL", url);
                    webView.loadUrl(url);
                }
                break;

            case 2001:
                Log.i("REQUEST_TAKE_PHOTO",String.valueOf(resultCode));
                if(resultCode == RESULT_CANCELED){
                    Toast.makeText(this, "사진찍기를 취소하였습니다.", Toast.LENGTH_LONG).show();
                    break;
                }
                try {
                    // The photo URI saved before the camera started is read back from the "Photo"
                    // preferences and handed to cropSingleImage, which continues the crop flow.
                    String PhotoURI = pref.getString("PhotoURI","");
                    Uri photoUri = Uri.parse(PhotoURI);

                    okFunction.cropSingleImage(photoUri);

                    editor.clear();
                }catch(Exception e){
                    Log.e("TAKE_PHOTO Error", e.toString());
                }
                break;

            case 2002:
                // A missing intent or uris list ends the case with no effect. Paths come from
                // Uri.getPath, and the rotations list is passed along as delivered next to the
                // images.
                if(data == null){
                    break;
                }
                ArrayList<Uri> uris = data.getParcelableArrayListExtra("uris");

                if(uris == null){
                    break;
                }
                ArrayList<String> images = new ArrayList<String>();
                ArrayList<Integer> rotations = data.getIntegerArrayListExtra("orientations");

                for(int cnt=0;cnt<uris.size();cnt++){
                    images.add(uris.get(cnt).getPath());
                    Log.i("images",uris.get(cnt).getPath());
                }

                String selectedQuality = data.getStringExtra("quality");

                SharedPreferences quality = getSharedPreferences("Better", MODE_PRIVATE);
                SharedPreferences.Editor qualityEditor = quality.edit();
                // Any quality other than "normal" sets the "Better" Flag to true.
                if(selectedQuality.equals("normal")){ // 화질이 일반이냐 고화질이냐를 선택하는 부분
                    qualityEditor.putBoolean("Flag", false);
                }else{
                    qualityEditor.putBoolean("Flag", true);
                }
                qualityEditor.commit();

                okFunction.uploadImages(images, rotations);
                break;
            case 2006: // VOICE INPUT
                if (resultCode == RESULT_OK) {
                    // Only the first recognition result is used; the recording itself arrives as
                    // the intent's data URI.
                    String result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0); // 인식된 단어 정보
                    Uri uri = data.getData(); // 녹음파일 정보
                    ContentResolver cr = getContentResolver();

                    InputStream fileStream = null;
                    FileOutputStream fos = null;

                    try {
                        fileStream = cr.openInputStream(uri);
                        Log.i("fileStream",fileStream.toString());

                        // The recording is copied into an AppAudio folder in external storage,
                        // created with its parents if missing, under a name made from the current
                        // time as yyyyMMdd_HHmmss.amr.
                        File storage = Environment.getExternalStorageDirectory();
                        File folder = new File(storage.getAbsolutePath() + "/AppAudio");
                        if (!folder.exists()) { // 폴더 없으면 상위폴더 까지 만드는 함수
                            folder.mkdirs();
                        }
                        //파일 이름 설정
                        String voiceFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())+".amr";
                        fos = new FileOutputStream(folder + "/" + voiceFileName);

                        //파일 저장 정보를 담는다.
                        okFunction.currentVoicePath = folder+"/"+voiceFileName;
                        Log.i("currentVoicePath",okFunction.currentVoicePath);

                        // Copies in 1024-byte chunks until read returns -1; the page is told the
                        // recognized text and the file name only after the whole copy succeeds.
                        byte[] buf = new byte[1024];
                        int len;

                        while( (len = fileStream.read(buf)) != -1 )
                        {
                            fos.write(buf, 0, len );
                        }
                        // 파일을 다 저장한 뒤에 페이지에 알린다.
                        webView.loadUrl("javascript:insertText('"+escapeJs(result)+"','"+voiceFileName+"');");


                    } catch (Exception e) { // 녹음파일 Uri가 없거나 저장에 실패한 경우

                        e.printStackTrace();
                    } finally {

                        // Both streams are closed however the copy ends, and the output is flushed
                        // before it closes.
                        if (fileStream != null) {
                            try { fileStream.close(); } catch (IOException e) {e.printStackTrace();}
                        }
                        if (fos != null) {
                            try {
                                fos.flush();
                                fos.close();
                            }
                            catch (IOException e) {e.printStackTrace();}
                        }
                    }
                }else{
                    Toast.makeText(this,
                            "결과 값이 전달되지 않았습니다.", Toast.LENGTH_LONG).show();
                }
                break;

        }
    }

    // 권한과 관련한 요청 코드
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A negative grant result means denied. Most cases return on the first denial, so their
        // action runs only when every requested permission was granted. Values saved before the
        // request, such as the "Upload" Function, "Crop" Rate and "clickImage" url, tell the
        // resumed step what to do.
        Log.i("PermissionsResult","CALL");
        okFunction = new OKFunction(this, webView);

        // permission 체크 하는 requestCode를 따로 사용함.(PermissionListener 클래스 대체)
        switch (requestCode) {
            case 1: //내카메라
                for (int i = 0; i < grantResults.length; i++) {
                    if(grantResults[i] < 0){
                        return;
                    }
                }
                SharedPreferences pref = getSharedPreferences("Upload", MODE_PRIVATE);
                // The Function string saved before the request selects the camera mode passed to
                // captureCamera.
                String chkCrop = pref.getString("Function","");

                okFunction.captureCamera(chkCrop);
                break;
            case 2: //myDevice
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] < 0) {
                        // On a device-permission denial, the dialog offers the app-details
                        // settings or closes this activity; when everything is granted, nothing
                        // further happens here.
                        new AlertDialog.Builder(this)
                                .setTitle("알림")
                                .setMessage("기기 관련 권한이 거부되었습니다. 사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.")
                                .setNeutralButton("설정", new DialogInterface.OnClickListener() { //설정버튼
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:com.taldazo.alumni.kyunggi"));
                                        startActivity(intent);
                                    }
                                })
                                .setPositiveButton("종료", new DialogInterface.OnClickListener() { //종료버튼
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                        return;
                    }
                }
                break;

            case 3: // Map
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] < 0) {
                        return;
                    }
                }
                okFunction.aroundMap(); // 국내 지도페이지 부른다
                break;

            case 4: //SMS

                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] < 0) {
                        return;
                    }
                }
                break;

            case 5: //View ClickImage
                for (int i = 0; i < grantResults.length; i++) {
                    if(grantResults[i] < 0){
                        return;
                    }
                    SharedPreferences clickPref = getSharedPreferences("clickImage", MODE_PRIVATE);
                    String imageUrl = clickPref.getString("url","");

                    okFunction.viewImage(imageUrl);
                }
                break;

            case 6: // Album
                for (int i = 0; i < grantResults.length; i++) {
                    if(grantResults[i] < 0){
                        return;
                    }
                    SharedPreferences albumPref = getSharedPreferences("Upload", MODE_PRIVATE);
                    String albumFunction = albumPref.getString("Function","");

                    okFunction.getAlbum(albumFunction);
                }
                break;

            case 7: // Album Single Crop
                for (int i = 0; i < grantResults.length; i++) {
                    if(grantResults[i] < 0){
                        return;
                    }
                }
                SharedPreferences albumPref = getSharedPreferences("Upload", MODE_PRIVATE);
                String albumFunction = albumPref.getString("Function","");

                SharedPreferences cropRate = getSharedPreferences("Crop", MODE_PRIVATE);
                // The crop rate defaults to 1 when none was stored.
                int rate = cropRate.getInt("Rate",1);
                okFunction.getAlbumSingle(albumFunction,rate);
                break;

            case 8: // Voice REQUEST
                for (int i = 0; i < grantResults.length; i++) {
                    if(grantResults[i] < 0){
                        return;
                    }
                }
                okFunction.speechVoice();
                break;

            case 9: // 월드 맵 페이지 진입시 권한 체크 하도록 구성하는 부분.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] < 0) {
                        return;
                    }
                }
                okFunction.aroundMapWorld();
                break;

            case 11:
                Log.e("MY_PERMISSION_ACCOUNT","ass123213d");
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] < 0) {
                        Log.e("MY_PERMISSION_ACCOUNT","sdfsdf?");
                        return;
                    }
                }
                Log.e("MY_PERMISSION_ACCOUNT","assd");
                AccountManager am = AccountManager.get(this);
                // When accounts of the requested type exist, the first name goes to the page
                // through insertMyAccount; when there are none, nothing happens.
                Account[] accounts = am.getAccountsByType("com.google");

                if(accounts.length > 0){ // 계정이 하나 이상이라면 첫번째 계정 기준으로 받아옴
                    Log.e("getAccount Result", accounts[0].name);
                    insertMyAccount(accounts[0].name);
                }
                break;
        }


    }

    /**
     * Only builds the task; the caller schedules it on mTimer. On the tick that takes timerTime
     * below 0, the task resets closeApp and timerTime for the next double press and cancels both
     * itself and the Timer. A cancelled Timer cannot be reused, which is why onBackPressed creates
     * a new one each time.
     */
    private void TimerJob(){
        task = new TimerTask() {
            @Override
            public void run() {
                timerTime--;
                if( timerTime < 0 ) {
                    closeApp = 0;
                    timerTime = 3;
                    cancel();
                    mTimer.cancel();
                }
            }
        };

    }


}
