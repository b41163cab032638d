/*
 * Provides string padding and emptiness checks that also treat "null" as empty. It holds a shared
 * Gson instance used for JSON text, and offers byte helpers that drain an InputStream or copy an
 * array range with zero fill. gsonPrint sends its JSON through Debugger.printLog at the verbose
 * level.
 */
package com.lanbelor.plugin.bt.util;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {
	private static final String TAG = "Util";
	private static Gson gson = new Gson();

	/**
	 * 向左方向填充字符串
	 * @param originStr 要填充的原始字符串
	 * @param allLength 填充后的总长度
	 * @param paddingStr 填充字符
	 * @return
	 */
	public static String padLeft(String originStr, int allLength, String paddingStr) {
		// Returns originStr unchanged when the padding is empty, "null" or longer than one
		// character, or when the target length is 0.
		if (isEmpty(paddingStr) || paddingStr.length() > 1 || allLength == 0)
			return originStr;
		if (originStr == null) {
			originStr = "";
		}
		// For example, padLeft("5", 2, "0") gives "05"; strings already at or past allLength are
		// never cut.
		int sub = allLength - originStr.length();
		if (sub > 0) {
			StringBuffer sbf = new StringBuffer();
			for (int i = 0; i < sub; i++) {
				sbf.append(paddingStr);
			}
			sbf.append(originStr);
			originStr = sbf.toString();
		}
		return originStr;
	}
	/**
	 * 判断字符串是否为空或者"null"
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {
		// Also treats the literal text "null", in any case, as empty.
		return TextUtils.isEmpty(str) || "null".equalsIgnoreCase(str);
	}
	
	public static Gson getGson() {
		return gson;
	}
	/**
	 * 将对象转化为json后输出
	 * @param object
	 */
	public static void gsonPrint(Object object) {
		if(object==null){
			Debugger.printLog(TAG,  "对象为空",Debugger.V);
			return;
		}
		Debugger.printLog(TAG,  getGsonString(object),Debugger.V);
	}
	
	/**
	 * 返回对象的json字符串
	 * @param object
	 */
	public static String getGsonString(Object object) {
		// Starts as the error text and is replaced only if toJson returns without throwing.
		String errMsg = "Err:Convert object to json failed!";
		try{
			errMsg = getGson().toJson(object);
		}catch(Exception e){
			
		}
			return errMsg;
	}

	/**
	 * 读取输入流中的二进制数据
	 * @param is 输入流
	 * @return
	 * @throws IOException 
	 */
	public static byte[] readBytes(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		int len = 0;
		// Reads in 1024-byte chunks until read returns -1 at the end of the stream.
		while ((len = is.read(buff)) != -1) {
			os.write(buff, 0, len);
		}
		byte[] result = os.toByteArray();
		// Closes the caller's stream, but only after a full read, because an IOException skips
		// these lines.
		is.close();
		os.close();
		return result;
	}
	/**
	 * 读取输入流中的字符串。utf-8编码
	 * @param is 输入流
	 * @return
	 * @throws IOException 
	 */
	public static String readString(InputStream is) throws IOException {
		return new String(readBytes(is), "utf-8");
	}
	
	/**
	 * 截取byte[]数组的一部分
	 * @param original 源数组
	 * @param from 起始坐标。包括
	 * @param to 结束坐标。不包括
	 * @return
	 */
    public static byte[] copyOfRange(byte[] original, int from, int to) {
        if (from > to) {
            throw new IllegalArgumentException();
        }
        int originalLength = original.length;
        if (from < 0 || from > originalLength) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int resultLength = to - from;
        // Positions past the end of original stay zero: length 4 with from 2 and to 6 gives 4
        // bytes, the last 2 of them zero. The to index may exceed the length, but from may not.
        int copyLength = Math.min(resultLength, originalLength - from);
        byte[] result = new byte[resultLength];
        System.arraycopy(original, from, result, 0, copyLength);
        return result;
    }
    /**
     * 返回指定长度的数组
     * @param original
     * @param newLength
     * @return
     */
    public static byte[] copyOf(byte[] original, int newLength) {
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        // A newLength above the source length pads with zeros, and a shorter one truncates.
        return copyOfRange(original, 0, newLength);
    }
}
