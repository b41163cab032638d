/*
 * Reads a 16-byte body-composition record from a scale as two 8-byte halves. It sends a request
 * built from the user's height and age and reads the first half. While that half matches one of
 * the two error frames, it resends the request, then reads the second half. The joined bytes are
 * decoded into one WtData with the weight and a map of other values. That list goes to the
 * listener before a close command is sent and the streams are shut. Any exception, including a
 * third error frame or the end of the stream, is only printed, and then neither the listener nor
 * close() runs.
 */
package com.bm.ui.bluetooth.strategy.impl.classic;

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

public class WtDataStrategyClassicLefu extends ClassicDataStrategy{
	private static final String TAG="WtDataStrategyClassicLefu";
	/**
	 * Error frames are 0xFD, an error code, five zero bytes, and the code again.
	 */
	private static final byte[] ERROR = {(byte) 0xFD, 0x31, 0, 0, 0, 0, 0, 0x31};
	private static final byte[] ERROR_FAT = {(byte) 0xFD, 0x33, 0, 0, 0, 0, 0, 0x33};
	private static final int LEN_HALF = 8;
	private static final int LEN_DATA = 16;
	
	private List<WtData> mData;
	
	@Override
	public void process() {
		try {
			byte[] one = transfer();
			debugPrint(one,one.length);
			
			int cnt = 0;
			// The first request plus at most two retries: when cnt reaches 2, a third error frame
			// throws.
			while ((isError(one, ERROR) || isError(one, ERROR_FAT))) {
				if (cnt >= 2) {
					throw new Exception("读取数据错误");
				}
				one = transfer();
				debugPrint(one,one.length);
				cnt++;
			}
			byte[] two = readData(LEN_HALF);
			debugPrint(two,two.length);
			
			byte[] all = new byte[LEN_DATA];
			// Both halves are exactly 8 bytes, so they fill indexes 0-7 and 8-15.
			System.arraycopy(one, 0, all, 0, one.length);
			System.arraycopy(two, 0, all, 8, two.length);
			
			debugPrint(all, all.length);
			
			mData = processData(all);
			if(onDataProcessedListener!=null){
				onDataProcessedListener.onDataProcessed(mData);
			}
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fields sit at fixed offsets in the 16-byte record. The two-byte weight at 4 is divided by 10
	 * and then by 2, so raw 1380 gives 69.0. The single-byte height is at 3. Fat, muscle, water
	 * and calorie values are stored raw. Bone is the byte at 8 divided by the weight and then by
	 * 10, so 200 at 69.0 gives about 0.29.
	 */
	private List<WtData> processData(byte[] data){
		List<WtData> wtDatas = null;
		// Shorter input yields null, but process always passes a full 16-byte array.
		if (data.length >= LEN_DATA) {
			wtDatas = new ArrayList<>();
			Map<String, Object> map = new HashMap<String, Object>();
			WtData wtData = new WtData();
			int weight = readInt2(data, 4);
			double weightD = (weight / 10.0) / 2;
			wtData.setWeight(weightD);
			int height = readInt(data, 3);
			map.put("height", height);
			map.put("weight", weightD);

			// 脂肪
			int fatRateInt = readInt2(data, 6);
			map.put("fat", fatRateInt);

			int boneRate = readInt(data, 8);
			double boneMass = boneRate / weightD / 10.0;
			map.put("bone", boneMass);

			// 肌肉
			int muscleRateInt = readInt2(data, 9);
			map.put("muscle", muscleRateInt);

			int visceralLevelInt = readInt(data, 11);
			map.put("visceralfat", visceralLevelInt);

			int waterRateInt = readInt2(data, 12);
			map.put("water", waterRateInt);

			int calorieInt = readInt2(data, 14);
			map.put("calorie", calorieInt);
			
			// The map is stored as Serializable because HashMap implements it.
			wtData.setExtra((Serializable) map);
			wtDatas.add(wtData);
		}

		return wtDatas;
	}
	
	/**
	 * Compares all check.length leading bytes without stopping early, so data must be at least as
	 * long as check (8 bytes here).
	 */
	private boolean isError(byte[] data, byte[] check) {
		boolean flag = true;
		for (int i = 0; i < check.length; i++) {
			flag &= data[i] == check[i];
		}
		return flag;
	}

	private byte[] transfer() throws Exception {
		Debugger.printSimpleLog("发送数据请求指令");
		write(requestCommand());
		return readData(LEN_HALF);
	}
	
	private void close(){
		Debugger.printSimpleLog("清空数据----------------");
		write(closeCommand(), false);
		closeInputStream();
		closeOutputStream();
	}
	
	private void write(byte[] command){
		write(command, false);
	}
	
	/**
	 * Repeats the read for the missing remainder until size bytes have arrived, copying each
	 * partial result in after what was already read; -1 at any point throws.
	 */
	private byte[] readData(int size) throws Exception {
		byte[] data = new byte[size];
		int read = read(data);
		if (read == -1) {
			throw new Exception("end");
		}
		if (read < size) {
			byte[] cut = readData(size - read);
			System.arraycopy(cut, 0, data, read, cut.length);
		}
		return data;
	}
	
	/**
	 * The checksum XORs bytes 1 to 6, leaving out the 0xFE head. With gender 0, height 170 (0xAA)
	 * and age 30 (0x1E), that is 0xAA ^ 0x1E = 0xB4.
	 */
	private byte[] requestCommand() throws Exception {
		if(user==null){
			Debugger.printLog(TAG, "user is null", Log.DEBUG);
			throw new Exception("Can not init user data");
		}
		byte[] data = new byte[8];
		data[0] = (byte) 0xFE;// 指令头部
		data[1] = 0;// 保留位
		data[2] = (byte) getGender(user);// 性别
		data[3] = 0;// 保留位
		data[4] = (byte) getHeight(user);// 身高
		data[5] = (byte) getAge(user);// 年龄
		data[6] = 0;// 保留位
		byte chksum = 0x00;
		for (int i = 1; i < 7; i++) {
			chksum ^= data[i];
		}
		data[7] = chksum;// 验证和
		return data;
	}
	
	/**
	 * Falls back to 150 unless the height is from 1 to 254, so it fits in one unsigned byte.
	 */
	private int getHeight(UserData user) {
		int h = 150;
		int height = user.getHeight();
		if (height > 0 && height < 255) {
			h = height;
		}
		return h;
	}

	private int getGender(UserData user) {
		return 0;
	}

	private int getAge(UserData user) {
		return user.getAge()  ;
	}
	
	/**
	 * Uses the same layout as the error frames, with code 0x35 at both ends.
	 */
	private byte[] closeCommand(){
		byte[] bs = new byte[8];
		bs[0] = (byte) 0xFD;
		bs[1] = 0x35;
		bs[7] = 0x35;
		return bs;
	}
	
	/**
	 * An all-ones byte is read as 0, and readInt2 does the same for 0xFFFF, high byte first.
	 */
	private int readInt(byte[] data, int start) {
		int out = data[start] & 0xFF;
		return 0xFF == out ? 0 : out;
	}

	private int readInt2(byte[] data, int start) {
		int first = data[start] & 0xFF;
		int second = data[start + 1] & 0xFF;
		int out = (first << 8) + second;
		return 0xFFFF == out ? 0 : out;
	}
	
	private void debugPrint(byte[] bytes,int len){
		Debugger.printSimpleLog("数据量:"+len);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			sb.append("0x"+Util.padLeft(Integer.toHexString(bytes[i] & 0xff), 2, "0")+" ");
		}
		Debugger.printSimpleLog("数据:"+sb.toString());
	}
}
