/*
 * Runs a router login screen around a web view. load() probes a fixed local address on a
 * background thread, and the returned code picks the next step: 200 builds a Basic credential from
 * the name and password saved in shared preferences, puts it in a user agent used only for that
 * host and opens the page, while -1 or 401 opens a dialog offering scan or manual login. Both ways
 * save the credentials and lead back to load(), and a scan after -1 first shows the network name
 * and password it carried. Every step is also appended to an on-screen log that can be copied.
 */
package com.pritanor.configtool.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pritanor.configtool.R;
import com.pritanor.configtool.util.DataRequestUtil;
import com.pritanor.configtool.util.LogUtil;
import com.pritanor.configtool.util.MGSP;
import com.pritanor.configtool.util.Utils;
import com.pritanor.configtool.view.X5WebView;
import com.skateboard.zxinglib.CaptureActivity;
import com.squareup.okhttp.Credentials;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class MainX5Activity extends BaseActivity {
    //初始化结果：1 未连接目标wifi   2 已连接目标wifi但是凭证错误 3 已连接目标wifi正常
    private int initType = -1;
    private static final int INIT_TYPE_NOWIFI = 1; //未连接目标wifi
    private static final int INIT_TYPE_401 = 2; //已连接目标wifi但是凭证错误
    private static final int INIT_TYPE_NORMAL = 3; //已连接目标wifi正常

    /**
     * Time in milliseconds of the last back press that only showed the exit toast; 0 means no
     * press yet.
     */
    private long goBackTime = 0;
    /**
     * Probe and landing address; its host is the only one for which applyUA sends the credential
     * user agent.
     */
    private static final String LOCAL_URL = "http://wifi.cmcc";
    private LinearLayout llLoad;
    private X5WebView mWebView;
    private LinearLayout llFail;
    private TextView tvLog;
    private TextView tvNetcoreUrl;
    private LinearLayout llTopPSW;
    private Button btnCopy;
    private Button btnCopyLog;
    private TextView tvCFGPSW;
    /**
     * Set by a successful scan and read and cleared by the next onPostExecute, so only the first
     * load after a scan counts as scan-triggered.
     */
    private boolean isFromScan = false;
    private String defaultUA;
    /**
     * Null until addUA runs after a 200 result; while it is null, applyUA always picks defaultUA.
     */
    private String authUA;

    /**
     * Values from the last scan. They start empty and are not reset between scans, so a key
     * missing from a later code keeps its earlier value.
     */
    private String scan_ssid1 = "";
    private String scan_wifipwd = "";
    private String scan_username = "";
    private String scan_userpwd = "";

    @Override
    protected void initView() {
        // The layout must be set before the lookups below, which would otherwise find no views.
        setContentView(R.layout.activity_main);
        llLoad = findViewById(R.id.llLoad);
        mWebView = findViewById(R.id.webView1);
        llFail = findViewById(R.id.llFail);
        tvLog = findViewById(R.id.tvLog);
        tvNetcoreUrl = findViewById(R.id.tvNetcoreUrl);
        llTopPSW = findViewById(R.id.llTopPSW);
        tvCFGPSW = findViewById(R.id.tvCFGPSW);
        btnCopy = findViewById(R.id.btnCopy);
        btnCopyLog = findViewById(R.id.btnCopyLog);
    }

    @Override
    protected void initListener() {
        tvNetcoreUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens an external site. applyUA runs first and, since that host differs from the
                // probe host, switches to defaultUA so the credential is not sent there.
                showWindowType(WINDOW_SHOW_TYPE_NORMAL);
                applyUA("http://www.netcoretec.com");
                mWebView.loadUrl("http://www.netcoretec.com");
            }
        });

        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the user password from the last scan, the same value shown in the top bar
                // after a scanned login succeeds.
                ClipData clipData = ClipData.newPlainText("text", scan_userpwd);
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(MainX5Activity.this, "密码已复制", Toast.LENGTH_LONG).show();
            }
        });

        btnCopyLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the whole on-screen log, which holds no credential because printLog
                // callers mask it.
                ClipData clipData = ClipData.newPlainText("text", tvLog.getText().toString());
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(MainX5Activity.this, "日志已复制", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    protected void initData() {
        mWebView.setWebChromeClient(new WebChromeClient());
        // Read before addUA can change the settings, so applyUA always has the web view's own user
        // agent to fall back to.
        defaultUA = mWebView.getSettings().getUserAgentString();

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                printLog("onPageStarted---------");
                printLog("onPageStarted：" + url);
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                printLog("shouldOverrideUrlLoading---------");
                printLog("shouldOverrideUrlLoading：" + url);
                applyUA(url);
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                printLog("onReceivedError---------");
                printLog("onReceivedError： i:" + errorCode + ",s:" + description + ",s1:" + failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest webResourceRequest, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, webResourceRequest, errorResponse);
                printLog("onReceivedHttpError---------");
                // Any Basic token in the logged headers, including one carried in the user agent,
                // is masked, so Basic abc123== appears as Basic ***.
                printLog("onReceivedHttpError：errorResponse.getStatusCode():" + errorResponse.getStatusCode() + "，getRequestHeaders：" + String.valueOf(webResourceRequest.getRequestHeaders()).replaceAll("Basic [A-Za-z0-9+/=]+", "Basic ***") + "，getResponseHeaders：" + errorResponse.getResponseHeaders());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                printLog("onPageFinished---------");
                printLog("onPageFinished:" + url);
            }

        });

        // Runs after the client is set, so even the first load of the local page in the 200 case
        // is logged.
        load();
    }

    @SuppressLint("StaticFieldLeak")
    private void load() {
        // Only doInBackground runs off the main thread; onPreExecute and onPostExecute run on the
        // main thread and may touch the views.
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showWindowType(WINDOW_SHOW_TYPE_LOADING);
            }

            @Override
            protected Integer doInBackground(Integer... params) {
                return DataRequestUtil.getInstance().get("http://wifi.cmcc/", ctx);
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // onDestroy sets mWebView to null, so this check is what keeps a probe that
                // outlives the activity from touching its views.
                if (mWebView == null) {
                    return; //页面已销毁，不再显示结果
                }

                showWindowType(WINDOW_SHOW_TYPE_NORMAL);
                // Codes other than -1, 200 and 401 match no case: the web view is shown but
                // nothing loads and initType keeps its earlier value.
                switch (result) {
                    case -1: {
                        printLog("初始化结果-1，表示没有连接正常wifi");
                        initType = INIT_TYPE_NOWIFI;

                        // Only scanning is offered, because a scanned code carries the network
                        // name and password that onActivityResult shows when initType is no-Wi-Fi.
                        showSelectDialog(true, false);
                        break;
                    }
                    case 200: {
                        printLog("初始化正常完成，准备加载url：http://wifi.cmcc");
                        // addUA must run before loadUrl so the first request to the local page
                        // already carries the credential user agent.
                        addUA();
                        initType = INIT_TYPE_NORMAL;
                        mWebView.loadUrl(LOCAL_URL);
                        break;
                    }
                    case 401: {
                        printLog("初始化结果401");
                        initType = INIT_TYPE_401;

                        // A first 401 offers both ways; after a scan-triggered load fails with
                        // 401, scanning is dropped and only manual entry remains.
                        if (isFromScan) {
                            MyToast("扫码密码错误，请手动输入或者重置路由器");
                            showSelectDialog(false, true);
                        } else {
                            showSelectDialog(true, true);
                        }
                        break;
                    }
                }

                // The configuration password is shown only when a scan-triggered load ends with
                // 200.
                if (isFromScan) {
                    if (initType == INIT_TYPE_NORMAL) {
                        llTopPSW.setVisibility(View.VISIBLE);
                        tvCFGPSW.setText("路由器配置密码：" + scan_userpwd);
                    }
                }
                // Cleared after every result. A retry from showNextDialog after a scan still
                // counts as scan-triggered, since no result came in between.
                isFromScan = false;
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs after super.onDestroy, which has already unregistered the base class receivers.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Example: a first press at 10000 ms stores 10000 and shows the toast; a press at 11500 is
        // 1500 ms later and exits through the base class, which also calls dismissLoadingDialog; a
        // press at 12500 instead restamps the time and shows the toast again.
        if (goBackTime != 0) {
            //表示已经按过一次了
            if ((System.currentTimeMillis() - goBackTime) < 2000) {
                //两次按的间隔小于2秒，直接退出
                super.onBackPressed();
                return;
            } else {
                //间隔超过2秒了
                goBackTime = System.currentTimeMillis();
                Toast.makeText(MainX5Activity.this, "再按一次退出", Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            goBackTime = System.currentTimeMillis();
            Toast.makeText(MainX5Activity.this, "再按一次退出", Toast.LENGTH_LONG).show();
            return;
        }

    }

    /**
     * Request code for the scanner activity; onActivityResult reacts to this code alone and does
     * not check resultCode.
     */
    private static final int REQUEST_SCAN_CODE = 888;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_SCAN_CODE: {
                // A cancelled scan with null data or no result string, a pair with no value after
                // the equals sign, or fewer than 8 characters after a key all throw here and end
                // in the catch branch.
                try {
                    //扫码结果key
                    String result = data.getStringExtra(CaptureActivity.KEY_DATA);
                    //格式：wifipwd=12345678&userpwd=12345678&username=88888888&ssid1=Netcore
                    String[] split = result.split("&");
                    // Matching uses contains, not equality, so one pair can set more than one
                    // field, and for each field the last matching pair wins.
                    for (int i = 0; i < split.length; i++) {
                        if (split[i].contains("ssid1")) {
                            scan_ssid1 = split[i].split("=")[1];
                        }
                        if (split[i].contains("wifipwd")) {
                            scan_wifipwd = split[i].split("=")[1];
                        }
                        if (split[i].contains("username")) {
                            scan_username = split[i].split("=")[1];
                        }
                        if (split[i].contains("userpwd")) {
                            scan_userpwd = split[i].split("=")[1];
                        }
                    }

                    //缺少分隔符时按固定8位截取
                    if (scan_wifipwd.length() > 8) {
                        // Example: wifipwd=12345678userpwd=87654321&ssid1=x has no separator
                        // between the passwords, so the first pair yields 12345678userpwd for both
                        // fields; adding 8 to indexOf skips the key and its equals sign, giving
                        // 12345678 here.
                        int i = result.indexOf("wifipwd") + 8;
                        scan_wifipwd = result.substring(i, i + 8);
                    }

                    // Same cut for the user password, taken from the first userpwd in the whole
                    // string; in the example above it gives 87654321.
                    if (scan_userpwd.length() > 8) {
                        int i = result.indexOf("userpwd") + 8;
                        scan_userpwd = result.substring(i, i + 8);
                    }

                    isFromScan = true;
                    // commit writes synchronously, replacing any stored name and password; addUA
                    // reads them back to build the credential after the next 200 result.
                    MGSP.getSpEdit(MainX5Activity.this).putString(MGSP.SP_NAME, scan_username).commit();
                    MGSP.getSpEdit(MainX5Activity.this).putString(MGSP.SP_PSW, scan_userpwd).commit();

                    // After 401 the router is reachable, so the new credentials are tried at once;
                    // without Wi-Fi the user is first shown the network name and password from the
                    // code.
                    if (initType == INIT_TYPE_401) {
                        printLog("扫码有正确结果 initType == initType_401");
                        load();
                    } else if (initType == INIT_TYPE_NOWIFI) {
                        showConWifiDialog();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    printLog("扫码失败");

                    Toast.makeText(MainX5Activity.this, "扫码失败，没有获取到信息", Toast.LENGTH_LONG).show();
                    // Reopens the choices for the failed state: manual entry only after 401,
                    // scanning only without Wi-Fi.
                    if (initType == INIT_TYPE_401) {
                        showSelectDialog(false, true);
                    } else if (initType == INIT_TYPE_NOWIFI) {
                        showSelectDialog(true, false);
                    }
                }

                break;
            }
        }

    }


    private static final int REQUEST_PERMISSION = 77;
    /**
     * Only the camera is requested, so the grant check below looks at the first result alone.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA};

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //允许-继续
                startActivityForResult(new Intent(MainX5Activity.this, CaptureActivity.class), REQUEST_SCAN_CODE);
            } else {
                //不允许-提示
                Toast.makeText(ctx, "请授予权限", Toast.LENGTH_SHORT).show();
                // Asks again only while the platform still allows a rationale; once the user has
                // chosen never to be asked, the toast is all that appears and the scanner does not
                // open.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSION);
                }
            }
        }
    }

    private void showSelectDialog(boolean isScan, boolean isManual) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("请选择登录方式")
                .setMessage("提示：扫码登录方式，请扫描路由器背面“零配置二维码”");

        // Each flag adds one button on its own, scanning in the negative slot and manual login in
        // the positive slot.
        if (isScan) {
            builder.setNegativeButton("扫码登录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Opens the scanner at once when the camera is already granted; otherwise
                    // onRequestPermissionsResult opens it after a grant.
                    if (Utils.hasPermissions(MainX5Activity.this, PERMISSIONS)) {
                        //允许-继续
                        startActivityForResult(new Intent(MainX5Activity.this, CaptureActivity.class), REQUEST_SCAN_CODE);
                    } else {
                        //不允许-申请权限
                        ActivityCompat.requestPermissions(MainX5Activity.this, PERMISSIONS, REQUEST_PERMISSION);
                    }
                }
            });
        }
        if (isManual) {
            builder.setPositiveButton("手动登录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showInputDialog();
                }
            });
        }
        builder.show();
    }

    private void showInputDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.login_dialog_view, null);
        final EditText edtName = view.findViewById(R.id.edtName);
        final EditText edtPSW = view.findViewById(R.id.edtPSW);
        // Masks the password field whatever input type the layout sets.
        edtPSW.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        new AlertDialog.Builder(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("手动登录")
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //手动登录操作
                        MGSP.getSpEdit(MainX5Activity.this).putString(MGSP.SP_NAME, edtName.getText().toString()).commit();
                        MGSP.getSpEdit(MainX5Activity.this).putString(MGSP.SP_PSW, edtPSW.getText().toString()).commit();
                        load();
                    }
                })
                .show();
    }

    private void showConWifiDialog() {
        // Not cancelable, and both buttons lead to showNextDialog, whose button is the only way
        // from here back to load().
        new AlertDialog.Builder(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("请先连接无线网络")
                .setMessage("无线网络名称：" + scan_ssid1 + "，密码：" + scan_wifipwd)
                .setCancelable(false)
                .setNegativeButton("下一步", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showNextDialog();
                    }
                })
                .setPositiveButton("复制密码并下一步", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //执行复制操作
                        ClipData clipData = ClipData.newPlainText("text", scan_wifipwd);
                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboardManager.setPrimaryClip(clipData);
                        Toast.makeText(MainX5Activity.this, "密码已复制", Toast.LENGTH_LONG).show();

                        showNextDialog();
                    }
                })
                .show();
    }

    private void showNextDialog() {
        // Not cancelable; its button reruns the probe, which ends in the same branches as the
        // first start, now with isFromScan still set.
        new AlertDialog.Builder(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("提示")
                .setCancelable(false)
                .setMessage("请连接好无线网络" + scan_ssid1 + "后，点击下一步")
                .setPositiveButton("下一步", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //重新尝试连接
                        load();
                    }
                })
                .show();
    }

    /**
     * showWindowType acts only on LOADING and NORMAL; any other value leaves all three views as
     * they are.
     */
    private static final int WINDOW_SHOW_TYPE_LOADING = 1;
    private static final int WINDOW_SHOW_TYPE_ERROR_OTHER = 2;
    private static final int WINDOW_SHOW_TYPE_ERROR_401 = 3;
    private static final int WINDOW_SHOW_TYPE_NORMAL = 4;

    /**
     * Each message goes to LogUtil and to the on-screen log. Example: after a, then b, then c, the
     * text is a, newline, b, newline, then another newline before c and a newline after it, so
     * entries from the third on are set apart by a blank line.
     */
    private void printLog(String s) {
        LogUtil.d(s);

        String string = tvLog.getText().toString();
        if (!TextUtils.isEmpty(string)) {
            string = string + "\n" + s + "\n";
            tvLog.setText(string);
        } else {
            tvLog.setText(s);
        }
    }

    private void addUA() {
        // Reads the stored name and password, empty strings when unset, and encodes them with
        // OkHttp as a Basic authorization value.
        String authorization = Credentials.basic(MGSP.getSp(MainX5Activity.this).getString(MGSP.SP_NAME, ""), MGSP.getSp(MainX5Activity.this).getString(MGSP.SP_PSW, ""));
        printLog("加入ua的数据：***");

        //UA末尾附加Basic认证信息
        String ua = "Mozilla/5.0 (Linux; Android 8.1.0; vivo X21A Build/OPM1.171019.011; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/66.0.3359.126 MQQBrowser/6.2 TBS/044816 Mobile Safari/537.36 ;" + authorization + ";";
        // The logged copy of the user agent masks the credential with asterisks.
        printLog("ua：" + ua.replace(authorization, "***"));

        // Kept in authUA so later navigations back to the probe host reuse it; applied now because
        // onPostExecute loads the local page right after.
        authUA = ua;
        applyUA(LOCAL_URL);
    }

    private void applyUA(String url) {
        // Compares hosts only, case-insensitively, so any path or letter case on the probe host
        // gets authUA, while a null URL or one without a host, such as about:blank, gets
        // defaultUA.
        String host = url == null ? null : Uri.parse(url).getHost();
        String localHost = Uri.parse(LOCAL_URL).getHost();
        if (authUA != null && host != null && host.equalsIgnoreCase(localHost)) {
            mWebView.getSettings().setUserAgentString(authUA);
        } else {
            mWebView.getSettings().setUserAgentString(defaultUA);
        }
    }

    /**
     * After either case, only one of the loading panel and the web view is visible, and the
     * failure panel is hidden in both.
     */
    private void showWindowType(int type) {
        switch (type) {
            case WINDOW_SHOW_TYPE_LOADING: {
                llLoad.setVisibility(View.VISIBLE);
                llFail.setVisibility(View.GONE);
                mWebView.setVisibility(View.GONE);
                break;
            }
            case WINDOW_SHOW_TYPE_NORMAL: {
                llLoad.setVisibility(View.GONE);
                llFail.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                break;
            }
        }
    }
}
