/*
 * Template base for the app's activities. onCreate stores the activity in act and ctx, then calls
 * initView, initConfig, initListener and initData in that order, and only after that registers two
 * receivers. A close-action broadcast finishes the activity and a refresh-action broadcast calls
 * the onReceiveRefreshBroadcast hook; onDestroy unregisters both. Subclasses must supply the view,
 * listener and data steps and may override the empty hooks.
 */
package com.pritanor.configtool.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

public abstract class BaseActivity extends Activity {

    /**
     * 控制指定Activity的退出
     */
    public static final String ACTION_COLSE_ACTIVITY = "com.pritanor.configtool.activity.CloseActivity";

    /**
     * 控制指定Activity的刷新数据
     */
    public static final String ACTION_REFRESH_DATA = "com.pritanor.configtool.activity.RefreshData";


    /**
     * act与ctx均为自身
     */
    protected Activity act;
    protected Context ctx;
    private BroadcastReceiver colseActivityReceiver;
    private BroadcastReceiver refreshReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the init hooks run, so subclasses can already use act and ctx inside them.
        act = this;
        ctx = this;

        //初始化布局
        initView();
        //初始化配置
        initConfig();
        //初始化事件
        initListener();
        //加载数据
        initData();

        // Registered only after initData returns, so a broadcast sent while the init hooks run is
        // not received.
        colseActivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(colseActivityReceiver, new IntentFilter(
                ACTION_COLSE_ACTIVITY));

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceiveRefreshBroadcast();
            }
        };
        registerReceiver(refreshReceiver, new IntentFilter(ACTION_REFRESH_DATA));
    }

    /**
     * 初始化布局
     */
    protected abstract void initView();

    /**
     * 初始化配置
     */
    protected void initConfig() {
    }

    /**
     * 初始化事件
     */
    protected abstract void initListener();

    /**
     * 加载数据
     */
    protected abstract void initData();

    /**
     * 显示Toast
     */
    protected void MyToast(String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * 较长时间任务等待的时候显示加载框
     */
    protected void showLoadingDialog() {
    }

    /**
     * 较长时间任务等待结束时调用 关闭加载框
     */
    protected void dismissLoadingDialog() {
    }

    /**
     * Empty by default; a subclass overrides it to reload when any sender broadcasts the refresh
     * action.
     */
    protected void onReceiveRefreshBroadcast() {
    }


    @Override
    public void onBackPressed() {
        dismissLoadingDialog();
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // dismissLoadingDialog runs on every finish and back press, so subclass overrides must
        // cope with no dialog being shown.
        dismissLoadingDialog();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The checks skip any receiver that was never created.
        if (colseActivityReceiver != null) {
            unregisterReceiver(colseActivityReceiver);
        }

        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
    }
}
