/*
 * Starts the QbSdk web engine setup when the process starts and lets its core download without
 * Wi-Fi. When view setup ends, the callback stores the outcome in two static flags and broadcasts
 * an OnInitX5Finish intent whose isOK extra holds the same boolean.
 */
package com.pritanor.configtool;

import android.app.Application;
import android.content.Intent;

import com.pritanor.configtool.util.LogUtil;
import com.tencent.smtt.sdk.QbSdk;

public class MyAplication extends Application {
    /**
     * Both flags stay false until the callback runs, and isInit then becomes true whatever the
     * outcome.
     */
    public static boolean isInit = false;
    public static boolean isX5OK = false;

    @Override
    public void onCreate() {
        super.onCreate();
        initX5();
    }

    private void initX5() {
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean isX5) {
                LogUtil.d("onViewInitFinished:" + isX5);
                isInit = true;
                isX5OK = isX5;
                Intent intent = new Intent("OnInitX5Finish");
                if (isX5) {
                    intent.putExtra("isOK", true);
                } else {
                    intent.putExtra("isOK", false);
                }

                sendBroadcast(intent);
                LogUtil.d("x5初始化完成，初始化结果：" + isX5OK);
            }

            @Override
            public void onCoreInitFinished() {
                LogUtil.d("onCoreInitFinished");
            }
        };

        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }

}
