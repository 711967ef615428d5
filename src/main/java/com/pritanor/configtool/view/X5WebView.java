/*
 * WebView built from layout XML that, at construction, turns on software rendering, contents
 * debugging, JavaScript, DOM storage and a wide viewport. It holds a progress listener set by
 * callers. On each touch-down it reports a scroll change before normal touch handling.
 */
package com.pritanor.configtool.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.tencent.smtt.sdk.WebView;

/**
 * webview
 */
public class X5WebView extends WebView {
	private static final String TAG = "X5WebView";
	private Context ctx;
	private Activity act;
	public OnProgressChangedListener mOnProgressChanged;

	public X5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.ctx = context;
		// The context must be an Activity, since the cast throws ClassCastException otherwise.
		this.act = (Activity) ctx;
		initWebView();
	}

	private void initWebView() {
		// Any exception from these settings is printed and swallowed, so the view is still created
		// with whatever settings were applied before it.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setLayerType(LAYER_TYPE_SOFTWARE, null);
			}

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				WebView.setWebContentsDebuggingEnabled(true);
			}

			getSettings().setJavaScriptEnabled(true);//默认はfalse
			getSettings().setDomStorageEnabled(true);//webviewでsessionstorageとlocalStorageを使う時必要
			getSettings().setUseWideViewPort(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setOnProgressChangedListener(OnProgressChangedListener l) {
		this.mOnProgressChanged = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The old and new positions passed are both the current scroll offsets, so the
			// callback sees no actual movement.
			onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Callback type for loading progress, stored through setOnProgressChangedListener.
	 */
	public interface OnProgressChangedListener {
		void onChanged(int progress);
	}
}
