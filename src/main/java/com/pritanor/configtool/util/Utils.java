/*
 * Static helpers for checking runtime permissions and for turning the Wi-Fi gateway address into
 * dotted text.
 */
package com.pritanor.configtool.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class Utils {
	
	public static boolean hasPermissions(Context context, String... permissions) {
		// Below Android M, or with a null context or permission list, no check is made and true is
		// returned; an empty list also yields true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 获取路由IP地址
	 * */
	public static String intToIp(Context ctx) {
		DhcpInfo dinfo = ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
		// Uses the gateway from WifiManager's DHCP info and formats it with the int overload.
		return intToIp(dinfo.gateway);
	}
	
	/**
	 * 将ip地址从int转换为xxx.xxx.xxx.xxx形式
	 *
	 * @param i 传入待转换的int类型ip地址
	 * @return 返回转换后的字符串形式ip地址
	 */
	public static String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >>>= 8) & 0xFF) + "." + ((i >>>= 8) & 0xFF) + "." + ((i >>> 8) & 0xFF);
	}
}
