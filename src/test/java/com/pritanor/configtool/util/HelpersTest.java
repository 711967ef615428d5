/*
 * Checks three helpers: LogUtil's bounded log cache, Utils.intToIp on raw and DHCP gateway
 * addresses, and Utils.hasPermissions before and after a grant.
 */
package com.pritanor.configtool.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void logCacheHoldsLoggedLinesAndTrimsTheOldest() {
        LogUtil.d("first-line");
        LogUtil.i("tag", "info-line");
        LogUtil.e("error-line");
        String cache = LogUtil.getLogCache();
        assertTrue(cache.contains("first-line"));
        assertTrue(cache.contains("tag-->info-line"));
        assertTrue(cache.contains("error-line"));

        // Each filler line is about 50 characters (filler-99- plus 40 digits), so 100 lines pass
        // 3000 and the oldest lines must be dropped.
        for (int i = 0; i < 100; i++) {
            LogUtil.d("filler-" + i + "-0123456789012345678901234567890123456789");
        }
        cache = LogUtil.getLogCache();
        assertTrue(cache.length() <= 3000);
        assertFalse(cache.contains("first-line"));
        assertTrue(cache.contains("filler-99-"));
    }

    @Test
    public void intToIpGivesGatewayFromDhcp() {
        // The int holds the address in little-endian byte order: bytes C0, A8, 01, 01 read from
        // the low end give 192.168.1.1.
        assertEquals("192.168.1.1", Utils.intToIp(0x0101A8C0));
        Application app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0A0AA8C0;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        assertEquals("192.168.10.10", Utils.intToIp(app));
    }

    @Test
    public void hasPermissionsOnlyOnceGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric grants nothing by default, so the check starts false.
        assertFalse(Utils.hasPermissions(app, Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(Utils.hasPermissions(app, Manifest.permission.CAMERA));
    }
}
