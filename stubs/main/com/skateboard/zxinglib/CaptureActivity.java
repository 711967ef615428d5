/*
 * Stand-in for the QR scanner library's CaptureActivity, which no registry reachable
 * here serves. The camera is a device: this activity scans nothing itself and closes
 * with no data; a scan's text reaches the caller as its activity result under KEY_DATA.
 */
package com.skateboard.zxinglib;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    public static final String KEY_DATA = "key_data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always cancels without scanning, unlike the real scanner.
        setResult(RESULT_CANCELED);
        finish();
    }
}
