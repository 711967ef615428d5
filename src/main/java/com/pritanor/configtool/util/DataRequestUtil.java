/*
 * Sends authenticated GET requests through one shared instance and turns each outcome into a
 * status code. getInstance creates the singleton on first use, and get creates one OkHttpClient on
 * its first call and reuses it afterwards. Each call reads the stored user name and password from
 * MGSP's preferences and appends them as a Basic credential to a fixed User-Agent. It then
 * executes the request synchronously and maps the result to 200, 401 or -1.
 */
package com.pritanor.configtool.util;

import android.content.Context;

import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/** 进行一些网络通讯的工具类 **/
public class DataRequestUtil {
	
	public static final String TAG = DataRequestUtil.class.getSimpleName();
	
	private static DataRequestUtil dqUtil = null;
	
	/**
	 * Created on the first get call rather than in the constructor, then kept for all later
	 * requests.
	 */
	private OkHttpClient okClient;
	
	private DataRequestUtil(){}
	
	public static DataRequestUtil getInstance(){
		if(dqUtil==null)
			dqUtil = new DataRequestUtil();
		return dqUtil;
	}
	
	/** GET方式请求接口，url传入拼接好参数的；
	 * 返回值：200成功，401未登录，其它情况为-1
	 * */
	public int get(String url,Context ctx){
		LogUtil.d("--->调用接口："+url);
		if(okClient==null)
			okClient = new OkHttpClient();
		// 用户名、密码以Basic认证形式附加在User-Agent末尾
		String userAgent = "Mozilla/5.0 (Linux; Android 8.1.0; vivo X21A Build/OPM1.171019.011; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/66.0.3359.126 MQQBrowser/6.2 TBS/044816 Mobile Safari/537.36 ;"
				+ Credentials.basic(MGSP.getSp(ctx).getString(MGSP.SP_NAME, ""), MGSP.getSp(ctx).getString(MGSP.SP_PSW, "")) + ";";
		// The default User-Agent is removed before the custom one is added, so the request carries
		// only one such header.
		Request request = new Request.Builder()
				.removeHeader("User-Agent").addHeader("User-Agent",userAgent).url(url)
				.build();
		try {
			// execute blocks the calling thread until the response or an exception arrives; any
			// exception is logged and ends in the final return of -1.
			Response response = okClient.newCall(request).execute();
			if(response.code()==200){
				// Reading bytes consumes and closes the body, so only the other two branches need
				// an explicit close.
				byte[] retbyte =  response.body().bytes();
				LogUtil.d("--->调用接口："+url+"\n返回正确数据："+new String(retbyte));
				return 200;
			}else if(response.code()==401){
				LogUtil.d("--->调用接口："+url+"\n返回401");
				response.body().close();
				return 401;
			}else{
				response.body().close();
				return -1;
			}
		} catch (Exception e) {
			LogUtil.d("--->调用接口："+url+"\n出错："+e.getMessage());
			e.printStackTrace();
		}
		return -1;
		
	}
}
