/*
 * Gives access to the private "setting" preferences file and names the two keys from which
 * DataRequestUtil reads the user name and password for its Basic credential.
 */
package com.pritanor.configtool.util;

import android.content.Context;
import android.content.SharedPreferences;

/** 存放SP工具 **/
public class MGSP {
	
	public static final String SP_NAME = "sp_nick_name";
	public static final String SP_PSW = "sp_head_url";
	
	public static SharedPreferences getSp(Context ctx){
		return ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
	}
	
	/**
	 * Each call returns a new editor, and its changes take effect only once committed or applied.
	 */
	public static SharedPreferences.Editor getSpEdit(Context ctx){
		return ctx.getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
	}
}
