/*
 * Drives one Bluetooth LE body-composition scale. process() only logs. The first notification
 * longer than 5 bytes starts a background thread that waits two seconds and writes a 5-byte
 * user-profile request. Each later notification of at least 20 bytes is decoded into one WtData
 * and passed to the processed listener, then the finish listener is called. The `wrote` flag, held
 * across callbacks, picks between these two paths.
 */
package com.bm.ui.bluetooth.strategy.impl.ble;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import com.bm.ui.bluetooth.bean.UserData;
import com.bm.ui.bluetooth.bean.WtData;
import com.lanbelor.plugin.bt.util.Debugger;
import com.lanbelor.plugin.bt.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 埃润通
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WtDataStrategyBleAccuway extends BleDataStrategy {
	private static final String TAG = "WtDataStrategyAccuway";
	
	private static final int LENGTH_DATA = 20;// 测到数据包最小长度
	/**
	 * Set once the request thread has started. Nothing in this class clears it, so every later
	 * notification on the same instance goes to parsing.
	 */
	private boolean wrote = false;

	@Override
	public void process() {
		Debugger.printSimpleLog("开始数据处理---------------" + Thread.currentThread().getName());
		Debugger.printSimpleLog("结束数据处理---------------");
	}

	private void writeCommand() {
		try {
			Debugger.printSimpleLog("开始数据写入---------------" + Thread.currentThread().getName());
			// Runs on its own thread, so this wait does not block the notification callback. Any
			// exception, including a missing user in requestCommand, is only printed: no request
			// is sent and no listener is told.
			Thread.sleep(2000);
			byte[] request = requestCommand();
			debugPrint(request, request.length);
			write(request, false);
			Debugger.printSimpleLog("结束数据写入---------------");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCharacteristicChanged() {
		byte[] data = readData();
		// Notifications of 5 bytes or fewer, or null, are ignored. The first longer one only
		// triggers the request write. Every later one of a whole packet (20 bytes) is parsed as a
		// measurement and ends the strategy; shorter ones are ignored.
		if(data != null && data.length > 5) {
			if(!wrote) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						writeCommand();
					}
				}).start();
				
				// Set right after the thread starts, not after the write succeeds, so a failed
				// write is never attempted again.
				wrote = true;
			} else if (data.length >= LENGTH_DATA) {
				// Never null here, because the length was already checked against LENGTH_DATA.
				List<WtData> datas = processData(data);
				if(onDataProcessedListener != null) {
					try {
						onDataProcessedListener.onDataProcessed(datas);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					Debugger.printSimpleLog("onDataProcessedListener is null");
				}
				
				// Runs even when the processed listener is null or threw.
				if(onStrategyFinishListener != null) {
					try {
						onStrategyFinishListener.onStrategyFinish();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		
	}

	private byte[] readData() {
		Debugger.printSimpleLog("开始读取数据-------------------------");
		byte[] data = readAll();
		Debugger.printSimpleLog("读取数据结束-------------------------");
		if(data != null) {
			debugPrint(data, data.length);
		}
		
		return data;
	}
	
	
	/**
	 * Returns null when shorter than 20 bytes, since the fields read up to index 19.
	 */
	private List<WtData> processData(byte[] data) {
		List<WtData> datas = null;

		// 不足一个完整包
		if (data.length < LENGTH_DATA) {
			
		} else {
			datas = new ArrayList<WtData>();
			Map<String, Object> extra = new HashMap<>();
			WtData wtData = new WtData();
			// Weight is the big-endian pair at offsets 4–5 divided by 100, e.g. 0x1A 0x0A gives
			// 6666, which becomes 66.66. The extra "weight" entry keeps the raw 6666.
			wtData.setWeight(readInt2(data,4) / 100d);
			// One-byte fields sit at 1, 2, 3, 14 and 19, and two-byte fields at the other offsets.
			// All are stored unscaled.
			extra.put("gender", readInt(data, 1));
			extra.put("age", readInt(data, 2));
			extra.put("height", readInt(data, 3));
			extra.put("weight", readInt2(data, 4));
			extra.put("fat", readInt2(data, 6));
			extra.put("water", readInt2(data, 8));
			extra.put("bone", readInt2(data, 10));
			extra.put("muscle", readInt2(data, 12));
			extra.put("visceralfat", readInt(data, 14));
			extra.put("calorie", readInt2(data, 15));
			extra.put("bmi", readInt2(data, 17));
			extra.put("scaleType", readInt(data, 19));
			wtData.setExtra((Serializable) extra);
			
			
			datas.add(wtData);
			
		}

		return datas;
	}

	private byte[] requestCommand() throws Exception  {
		if(user == null) {
			Debugger.printLog(TAG, "user is null", Log.DEBUG);
			throw new Exception("Can not init user data");
		}
		
		int age = getAge(user);
		int gender = getGender(user);
		int height = getHeight(user);
		
		// Each user value is cast to one byte, so anything over 255 wraps (age 300 is sent as 44).
		byte[] cmd = new byte[5]; // 命令长度
		cmd[0] = 0x10;
		cmd[1] = (byte) 0x01;
		cmd[2] = (byte) gender;
		cmd[3] = (byte) age;
		cmd[4] = (byte) height;
		
		return cmd;
	}

	private int getHeight(UserData user) {
		// Heights outside 1–254 fall back to 150, which keeps the value within one unsigned byte.
		int height = 150;
		int tmp = user.getHeight();
		if (tmp > 0 && tmp < 255) {
			height = tmp;
		}
		return height;
	}

	private int getGender(UserData user) {
		// 0:女 1:男 2:通用
		return 1;
	}

	private int getAge(UserData user) {
		return user.getAge();
	}

	private int readInt(byte[] data, int start) {
		// Masks the byte to 0–255. An all-ones byte (0xFF) is treated as no value and read as 0.
		int out = data[start] & 0xFF;
		if (0xFF == out) {
			out = 0;
		}
		return out;
	}

	private int readInt2(byte[] data, int start) {
		// Big-endian: the byte at start is the high byte. 0xFFFF reads as 0. The caller must
		// ensure start + 1 is in range.
		int high = data[start] & 0xFF;
		int low = data[start + 1] & 0xFF;
		int out = (high << 8) + low;
		if (0xFFFF == out) {
			out = 0;
		}
		return out;
	}
	
	
	
	/**
	 * Logs the first len bytes as two-digit hex, e.g. "0x0a".
	 */
	private void debugPrint(byte[] bytes, int len) {
		Debugger.printSimpleLog("数据量:" + len);
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < len; i++) {
			sb.append("0x" + Util.padLeft(Integer.toHexString(0xFF & bytes[i]), 2, "0") + " ");
		}
		
		Debugger.printSimpleLog("数据:" + sb.toString());
	}

}
