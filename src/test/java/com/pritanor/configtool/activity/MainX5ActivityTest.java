/*
 * Drives MainX5Activity through its login paths against a local router server: a saved login that
 * works or fails, manual entry, QR scan with camera permission granted, denied or permanently
 * refused, a scan while the router is unreachable, and a failed scan. Other tests check that the
 * web client sends credentials in the User-Agent only to the router host and keeps them out of the
 * log, how the activity ends on back presses or the close broadcast, and that a probe finishing
 * after its activity is destroyed shows no dialog.
 */
package com.pritanor.configtool.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pritanor.configtool.R;
import com.pritanor.configtool.util.MGSP;
import com.skateboard.zxinglib.CaptureActivity;
import com.squareup.okhttp.Credentials;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MainX5ActivityTest extends ActivityTestBase {

    @Test
    public void probeLoadsRouterPageWithSavedLoginOrAsksForLogin() throws Exception {
        router("admin", "secret");
        saveLogin("admin", "secret");
        MainX5Activity activity = launch();
        // The probe succeeded with the saved login, so the router page was loaded.
        assertEquals("http://wifi.cmcc", shadowOf(web(activity)).getLastLoadedUrl());
        assertTrue(web(activity).getSettings().getUserAgentString().endsWith(authUA("admin", "secret")));
        // The log shows the User-Agent masked with *** and never the Basic credentials themselves.
        assertTrue(log(activity).contains("ua：") && log(activity).contains("***"));
        assertFalse(log(activity).contains(Credentials.basic("admin", "secret")));

        // A wrong saved password gets 401 from the server, so a fresh launch offers both login
        // options.
        saveLogin("admin", "wrong");
        launch();
        assertLoginDialog(true, true);
    }

    @Test
    public void manualLoginSavesTypedLoginAndProbesAgain() throws Exception {
        router("admin", "secret");
        // An empty saved login makes launch end at the login dialog.
        saveLogin("", "");
        MainX5Activity activity = launch();

        // The first round with a wrong password returns to the login dialog and the second
        // succeeds; the typed login is saved in both rounds.
        for (String password : new String[]{"wrong", "secret"}) {
            assertLoginDialog(true, true);
            // Positive opens the manual entry dialog; the second positive click below saves the
            // fields and probes again.
            click(DialogInterface.BUTTON_POSITIVE);
            assertEquals("手动登录", shadowOf(dialog()).getTitle().toString());
            ((EditText) dialog().findViewById(R.id.edtName)).setText("admin");
            ((EditText) dialog().findViewById(R.id.edtPSW)).setText(password);
            click(DialogInterface.BUTTON_POSITIVE);
            assertEquals("admin", MGSP.getSp(app).getString(MGSP.SP_NAME, null));
            assertEquals(password, MGSP.getSp(app).getString(MGSP.SP_PSW, null));
        }
        assertEquals("http://wifi.cmcc", shadowOf(web(activity)).getLastLoadedUrl());
        assertTrue(web(activity).getSettings().getUserAgentString().endsWith(authUA("admin", "secret")));
    }

    @Test
    public void scanLoginAsksForCameraAndLogsInWithScannedPassword() throws Exception {
        router("ceo", "pw123456");
        saveLogin("", "");
        MainX5Activity activity = launch();

        // The camera is not granted yet, so the tap starts the system permission request rather
        // than the scanner.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A rationale of true means a plain denial, so the app toasts and asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        answerCameraPrompt(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("请授予权限", ShadowToast.getTextOfLatestToast());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        answerCameraPrompt(activity, PackageManager.PERMISSION_GRANTED);
        // peek leaves the request queued, so the following get still reads its request code.
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(888, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // a separator is missing: each password is cut to the 8 characters after its key
        scan(activity, "wifipwd=wifi5678userpwd=pw123456&username=ceo&ssid1=HomeNet");
        assertEquals("ceo", MGSP.getSp(app).getString(MGSP.SP_NAME, null));
        assertEquals("pw123456", MGSP.getSp(app).getString(MGSP.SP_PSW, null));
        assertEquals("http://wifi.cmcc", shadowOf(web(activity)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llTopPSW).getVisibility());
        assertEquals("路由器配置密码：pw123456", ((TextView) activity.findViewById(R.id.tvCFGPSW)).getText().toString());
        activity.findViewById(R.id.btnCopy).performClick();
        assertEquals("pw123456", clipboard());

        // The server now wants another password, so the scanned one is refused: a toast, and the
        // dialog then offers manual login only.
        router("ceo", "other");
        saveLogin("", "");
        activity = launch();
        scan(activity, "wifipwd=12345678&userpwd=pw123456&username=ceo&ssid1=HomeNet");
        assertEquals("扫码密码错误，请手动输入或者重置路由器", ShadowToast.getTextOfLatestToast());
        assertLoginDialog(false, true);

        // refused with "don't ask again": a toast, and no new request that would be refused at once, again and again
        activity = launch();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        click(DialogInterface.BUTTON_NEGATIVE);
        // Discards the first permission request so the null check below sees only requests made
        // after the denial.
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        answerCameraPrompt(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("请授予权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void scanWhileUnreachableGuidesToWifiThenProbesAgain() throws Exception {
        routerUnreachable();
        MainX5Activity activity = launch();
        // With the router unreachable, the scanned text becomes a dialog naming ssid1 and showing
        // wifipwd, and its positive button copies that password.
        scan(activity, "wifipwd=12345678&userpwd=87654321&username=admin&ssid1=Netcore");
        assertEquals("请先连接无线网络", shadowOf(dialog()).getTitle().toString());
        assertEquals("无线网络名称：Netcore，密码：12345678", shadowOf(dialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("12345678", clipboard());
        assertEquals("提示", shadowOf(dialog()).getTitle().toString());

        // Starting the server between the two dialogs lets the second click's probe succeed with
        // the scanned admin and 87654321.
        router("admin", "87654321");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://wifi.cmcc", shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void failedScanShowsToastAndLoginDialogAgain() throws Exception {
        routerUnreachable();
        MainX5Activity activity = launch();
        // Null data is a failed scan; with no router, only scan login is offered again.
        scan(activity, null);
        assertEquals("扫码失败，没有获取到信息", ShadowToast.getTextOfLatestToast());
        assertLoginDialog(true, false);

        router("admin", "secret");
        // With the router reachable and a wrong saved login, only manual login is offered after a
        // failed scan.
        saveLogin("admin", "wrong");
        activity = launch();
        scan(activity, null);
        assertLoginDialog(false, true);
    }

    @Test
    public void webViewClientSendsAuthUserAgentOnlyToRouterAndLogsPages() throws Exception {
        router("admin", "secret");
        saveLogin("admin", "secret");
        MainX5Activity activity = launch();
        WebView web = web(activity);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();

        // Router URLs are loaded by the client itself with the credential User-Agent.
        client.shouldOverrideUrlLoading(web, "http://wifi.cmcc/setup.html");
        assertEquals("http://wifi.cmcc/setup.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(authUA("admin", "secret")));
        // Any other host gets a User-Agent with no Basic credentials.
        client.shouldOverrideUrlLoading(web, "http://example.org/");
        assertFalse(web.getSettings().getUserAgentString().contains("Basic"));
        client.onPageStarted(web, "http://example.org/", null);
        client.onPageFinished(web, "http://example.org/");
        client.onReceivedError(web, -2, "unreachable", "http://example.org/");
        // The request's User-Agent carries the credentials; the log must show the 500 status but
        // not them.
        client.onReceivedHttpError(web, routerRequest("Mozilla/5.0 ;" + authUA("admin", "secret")),
                new WebResourceResponse("text/html", "utf-8", 500, "Internal Error", null, null));
        assertTrue(log(activity).contains("onReceivedHttpError：errorResponse.getStatusCode():500"));
        assertFalse(log(activity).contains(Credentials.basic("admin", "secret")));
        assertTrue(log(activity).contains("onPageStarted：http://example.org/"));
        assertTrue(log(activity).contains("onPageFinished:http://example.org/"));
        assertTrue(log(activity).contains("onReceivedError： i:-2"));

        // The link view loads a non-router site, so the credentials are dropped again.
        activity.findViewById(R.id.tvNetcoreUrl).performClick();
        assertEquals("http://www.netcoretec.com", shadowOf(web).getLastLoadedUrl());
        assertFalse(web.getSettings().getUserAgentString().contains("Basic"));

        // The copy button puts the whole log text on the clipboard.
        activity.findViewById(R.id.btnCopyLog).performClick();
        assertEquals(log(activity), clipboard());
    }

    static WebResourceRequest routerRequest(final String userAgent) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://wifi.cmcc/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("User-Agent", userAgent); }
        };
    }

    @Test
    public void backTwiceOrCloseBroadcastFinishes() throws Exception {
        routerUnreachable();
        MainX5Activity activity = launch();
        // The first back press only toasts; the second one finishes.
        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = launch();
        // The close broadcast finishes the activity once the looper delivers it.
        app.sendBroadcast(new Intent(BaseActivity.ACTION_COLSE_ACTIVITY));
        idle();
        assertTrue(activity.isFinishing());

        // left while the probe still runs: its answer finds no screen to show
        List<Runnable> probes = new ArrayList<>();
        // The probe is queued, not run, so its background work waits until the activity below is
        // destroyed.
        ShadowPausedAsyncTask.overrideExecutor(probes::add);
        // Clears earlier dialogs so any dialog found afterwards comes from the late probe.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainX5Activity.class).setup().pause().stop().destroy();
        // Runs the probe's background work, then idles to deliver its result to the destroyed
        // activity.
        probes.get(0).run();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
