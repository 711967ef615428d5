/*
 * Shared harness for the activity tests: a test starts a local HTTP server with one router login,
 * or a closed port, and sends the JVM's plain-HTTP traffic there as a proxy. It then stores a
 * login, launches MainX5Activity and drains the main looper so the startup result is on screen
 * before assertions, and dialog helpers act on the latest alert dialog and idle after each click.
 */
package com.pritanor.configtool.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pritanor.configtool.R;
import com.pritanor.configtool.util.MGSP;
import com.pritanor.configtool.view.X5WebView;
import com.skateboard.zxinglib.CaptureActivity;
import com.squareup.okhttp.Credentials;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;

import router.RouterStandIn;

/** Launches MainX5Activity under Robolectric against the stand-in router and works its dialogs as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTestBase {

    RouterStandIn router;
    Application app;

    @Before
    public void setUp() {
        // the probe's AsyncTask runs its background part at once; its result still goes through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (router != null) router.stop();
    }

    /**
     * Stops any earlier server so one runs at a time, and repoints the proxy at the new ephemeral
     * port; calling it mid-test lets a later probe find a router that an earlier one missed.
     */
    void router(String name, String password) throws Exception {
        if (router != null) router.stop();
        router = new RouterStandIn(name, password);
        proxy(router.port());
    }

    void routerUnreachable() throws Exception {
        if (router != null) router.stop();
        router = null;
        // Binding port 0 and closing at once leaves a port with no listener, so proxied requests
        // find no server.
        ServerSocket nothing = new ServerSocket(0);
        nothing.close();
        proxy(nothing.getLocalPort());
    }

    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    void saveLogin(String name, String password) {
        MGSP.getSpEdit(app).putString(MGSP.SP_NAME, name).putString(MGSP.SP_PSW, password).commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainX5Activity launch() {
        // setup() drives create, start and resume, and the idle then delivers the probe's result,
        // so the page or the login dialog is in place on return.
        MainX5Activity activity = Robolectric.buildActivity(MainX5Activity.class).setup().get();
        idle();
        return activity;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Scan login is the negative button and manual login the positive one; an option not offered
     * is GONE.
     */
    static void assertLoginDialog(boolean scan, boolean manual) {
        assertTrue(dialog().isShowing());
        assertEquals("请选择登录方式", shadowOf(dialog()).getTitle().toString());
        assertEquals(scan ? View.VISIBLE : View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(manual ? View.VISIBLE : View.GONE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static WebView web(Activity activity) {
        return (WebView) ((X5WebView) activity.findViewById(R.id.webView1)).getView();
    }

    static String log(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvLog)).getText().toString();
    }

    String clipboard() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    static String authUA(String name, String password) {
        // Ends with a semicolon, the suffix RouterStandIn requires at the end of the User-Agent.
        return Credentials.basic(name, password) + ";";
    }

    /** Taps "扫码登录" with the camera allowed, and the scanner answers with the given text (null: no data). */
    void scan(MainX5Activity activity, String text) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(DialogInterface.BUTTON_NEGATIVE);
        // Taking the started intent off the queue lets receiveResult match it to its request code.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                text == null ? null : new Intent().putExtra(CaptureActivity.KEY_DATA, text));
        idle();
    }

    static void answerCameraPrompt(Activity activity, int result) {
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // Returns the permission answer under the framework's internal requestPermissions key with
        // request code 77, so the activity's permission callback runs as on a device.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 77, Activity.RESULT_OK, answer);
        idle();
    }
}
