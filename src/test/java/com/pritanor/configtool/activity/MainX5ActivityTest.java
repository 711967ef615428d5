package com.pritanor.configtool.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pritanor.configtool.MyAplication;
import com.pritanor.configtool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainX5ActivityTest {

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void routerUnreachable() throws Exception {
        ServerSocket s = new ServerSocket(0);
        s.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
    }

    @Test
    public void startInitsX5AndOffersScanLoginWhenRouterUnreachable() throws Exception {
        routerUnreachable();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyAplication);
        MainX5Activity activity = Robolectric.buildActivity(MainX5Activity.class).setup().get();
        for (int i = 0; i < 100 && !MyAplication.isInit; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(MyAplication.isInit);
        Intent init = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("OnInitX5Finish".equals(intent.getAction())) init = intent;
        }
        assertNotNull(init);
        assertFalse(init.getBooleanExtra("isOK", true));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请选择登录方式", shadowOf(dialog).getTitle().toString());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        TextView log = activity.findViewById(R.id.tvLog);
        assertTrue(log.getText().toString().contains("初始化结果-1"));
    }
}
