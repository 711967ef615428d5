/*
 * Checks one cold start with no router reachable: the application finishes its one-time
 * initialisation, broadcasts OnInitX5Finish with isOK false, and the activity offers scan login
 * only.
 */
package com.pritanor.configtool.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pritanor.configtool.MyAplication;

import org.junit.Test;

/** The X5 core initialises once per process, so this start runs in a JVM of its own (surefire's reuseForks=false). */
public class AppStartTest extends ActivityTestBase {

    @Test
    public void startInitsX5AndOffersScanLoginWhenRouterUnreachable() throws Exception {
        routerUnreachable();
        assertTrue(app instanceof MyAplication);
        MainX5Activity activity = launch();
        Intent init = null;
        // Polls up to 100 times at 100 ms, about ten seconds, idling each round so the broadcast
        // gets delivered.
        for (int i = 0; i < 100 && init == null; i++) {
            Thread.sleep(100);
            idle();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("OnInitX5Finish".equals(intent.getAction())) init = intent;
            }
        }
        assertTrue(MyAplication.isInit);
        assertNotNull(init);
        // The default is true, so a missing extra fails.
        assertFalse(init.getBooleanExtra("isOK", true));

        assertLoginDialog(true, false);
        assertTrue(log(activity).contains("初始化结果-1"));
    }
}
