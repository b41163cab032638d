/*
 * Writes debug text to the Android Log or to standard output, but only while the static debug flag
 * is on; setDebugMode changes that flag. printLog looks up Log.v by reflection once, caches it in
 * METHODV, and can switch to Log.i or Log.w based on the optional level. Any failure is printed
 * and swallowed.
 */
package com.lanbelor.plugin.bt.util;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * @ClassName: Debugger
 * @Description: 打印log，调试模式关闭时不输出
 */
public class Debugger {
	
	private static boolean ISDEBUGMODE = true;
	private static Method METHODV=null;
	public static final int V=1;
	public static final int I=2;
	public static final int W=3;
	
	public static void printSimpleLog(String msg,String ...args) {
		if (ISDEBUGMODE) {
			String tag = null;
			if (args != null && args.length > 0)
				tag = args[0];
			// Without a tag, the message goes to standard output instead of Log.
			if (tag != null)
				Log.v(tag, "" + msg);
			else
				System.out.println("" + msg);
		}
	}
	public static void printLog(String tag, String msg,Integer ...level) {
		if (!ISDEBUGMODE)
			return;
		try {
			if (tag == null) {
				printSimpleLog(""+msg);
			} else {
				if(METHODV==null){
					METHODV = Log.class.getDeclaredMethod("v", String.class, String.class);
				}
				Method logMethod=METHODV;
				if(level!=null && level.length>0){
					// Only the first level value is used.
					logMethod=selectMethod(level[0]);
				}
				if (logMethod != null) {
					logMethod.invoke(null, ""+tag, ""+msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void setDebugMode(boolean isInDebugMode) {
		ISDEBUGMODE = isInDebugMode;
	}
	
	private static Method selectMethod(Integer i){
		Method method=null;
		try{
			switch(i){
				case I:
					method=Log.class.getDeclaredMethod("i", String.class, String.class);
					break;
				case W:
					method=Log.class.getDeclaredMethod("w", String.class, String.class);
					break;
				default:
					method=METHODV;
					break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return method;
	}
}
