/*
 * Drives another Bluetooth LE scale. process() writes an 8-byte user-profile request that ends
 * with an XOR check byte. onCharacteristicChanged handles the reply. A reply equal to either of
 * the two 8-byte error frames makes it resend the request on a new thread. Any other reply is
 * decoded into one WtData, passed to the processed listener and followed by an 8-byte close
 * command. `readed` blocks further notifications once a reply is accepted, and `index` counts
 * resends across callbacks. The finish listener fires on every path except a resend.
 */
package com.bm.ui.bluetooth.strategy.impl.ble;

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
 * 乐福
 *
 */
public class WtDataStrategyBleLefu  extends BleDataStrategy {
	private static final String TAG = "WtDataStrategyBleLefu";
	
	private static final int LEN_DATA = 16;// 测到数据包最小长度
	private static final byte[] ERROR = {(byte) 0xFD, 0x31, 0x00, 0x00, 0x00, 0x00, 0x00, 0x31};// 错误指令
	private static final byte[] ERROR_FAT = {(byte) 0xFD, 0x33, 0x00, 0x00, 0x00, 0x00, 0x00, 0x33};// 错误指令
	
	private List<WtData> mData;
	/**
	 * Persists across notifications and is reset only when giving up.
	 */
	private int index = 0;// 错误重试次数
	/**
	 * Cleared by each process() call so that a new request can take a reply.
	 */
	private boolean readed = false;// 数据已读取
	
	@Override
	public void process() {
		this.readed = false;
		writeRequest();
	}

	private List<WtData> processData(byte[] data) {
		List<WtData> datas = null;

		// 不足一个完整包
		if (data.length < LEN_DATA) {
			
		} else {
			datas = new ArrayList<WtData>();
			Map<String, Object> extra = new HashMap<>();
			WtData wtData = new WtData();

			// Weight is the big-endian pair at offsets 4–5 divided by 20, e.g. 0x05 0x14 gives
			// 1300, which becomes 65.0. Unlike the other fields, extra "weight" holds this scaled
			// value.
			double weight = readInt2(data, 4) / 10d / 2d;
			wtData.setWeight(weight);
			extra.put("height", readInt(data, 3));
			extra.put("weight", weight);
			
			// These fields stay unscaled. Bone and visceralfat are single bytes, and the rest are
			// pairs.
			extra.put("fat", readInt2(data, 6));
			extra.put("bone", readInt(data, 8));
			extra.put("muscle", readInt2(data, 9));
			extra.put("visceralfat", readInt(data, 11));
			extra.put("water", readInt2(data, 12));
			extra.put("calorie", readInt2(data, 14));
			
			wtData.setExtra((Serializable) extra);
			
			datas.add(wtData);
			
		}

		return datas;
	}
	
	@Override
	public void onCharacteristicChanged() {
		if(!readed) {
			boolean retry = false;// a resent request keeps the strategy going
			try {
				Debugger.printSimpleLog("接收到数据------------------");
				
				byte[] data = readData();
				if(isError(data, ERROR) || isError(data, ERROR_FAT)) {
					// Trace: the 1st, 2nd and 3rd error replies resend and raise index to 1, 2 and
					// 3. The 4th sees 3 > 2, resets the count and throws, so the finish listener
					// fires without data.
					if(index > 2) {
						index = 0;
						throw new Exception("读取数据错误");
						
					}
					writeRequest();
					index++;
					// Marks the return so the finally block skips finishing while a resend is
					// pending.
					retry = true;
					return;
				}
				
				// Set before parsing, so a failure after this point does not lead to a second
				// parse. A non-error reply under 16 bytes still counts as read and gives the
				// listener a null list.
				this.readed = true;
				Debugger.printSimpleLog("处理接收到的数据------------------");
				
				mData = processData(data);
				
				if(onDataProcessedListener != null) {
					onDataProcessedListener.onDataProcessed(mData);
				}
				
				Debugger.printSimpleLog("写入关机指令------------------");
				
				// Sent only after the listener has been given the data.
				write(closeCommand(), false);
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(!retry && onStrategyFinishListener != null) {
					try {
						onStrategyFinishListener.onStrategyFinish();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
		
	}
	
	private int readInt(byte[] data, int start) {
		int out = data[start] & 0xFF;
		if (0xFF == out) {
			out = 0;
		}
		return out;
	}

	private int readInt2(byte[] data, int start) {
		int high = data[start] & 0xFF;
		int low = data[start + 1] & 0xFF;
		int out = (high << 8) + low;
		if (0xFFFF == out) {
			out = 0;
		}
		return out;
	}
	
	
	
	private boolean isError(byte[] data, byte[] error) {
		boolean result = false;
		// Matches only frames of the same length with every byte equal. The min bound is therefore
		// always error.length.
		if(data.length == error.length) {
			result = true;
			for(int i = 0, len = Math.min(error.length, data.length); i < len; i++) {
				result = result & data[i] == error[i];
			}
		}
		
		
		return result;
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
	
	private byte[] closeCommand() {
		// Bytes 2–6 stay zero, so the last byte (0x35) equals the XOR of bytes 1–6, the same check
		// rule requestCommand uses.
		byte[] cmd = new byte[8];
		cmd[0] = (byte) 0xfd;  // 开始标识
		cmd[1] = 0x35;
		cmd[7] = 0x35;
		
		return cmd;
	}
	
	private void writeRequest() {
		// Writes off the callback thread. Exceptions are only printed, and no finish signal is
		// sent.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Debugger.printSimpleLog("发送数据请求指令开始");
				try {
					byte[] command = requestCommand();
					
					debugPrint(command, command.length);
					
					write(command, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Debugger.printSimpleLog("发送数据请求指令结束");
				
				
			}
		}).start();
		
	}

	private byte[] requestCommand() throws Exception {
		if(user == null) {
			Debugger.printLog(TAG, "user is null", Log.DEBUG);
			throw new Exception("Can not init user data");
		}
		
		// XOR of bytes 1–6. E.g. gender 0, height 170 (0xAA) and age 30 (0x1E) give 0xAA ^ 0x1E =
		// 0xB4.
		byte check = 0; // 检验位
		
		byte[] cmd = new byte[8];
		cmd[0] = (byte) 0xFE;  // 开始标识
		// Bytes 1, 3 and 6 stay zero. Each value is truncated to one byte.
		cmd[2] = (byte) getGender(user);  // 默认女
		cmd[4] = (byte) getHeight(user);
		cmd[5] = (byte) getAge(user);
		
		for(int i = 1; i < 7; i++) {
			check = (byte) (cmd[i] ^ check);
		}
		
		cmd[7] = check;
		
		return cmd;
	}

	private int getHeight(UserData user) {
		// Heights outside 1–254 fall back to 150.
		int height = 150;
		int tmp = user.getHeight();
		if (tmp > 0 && tmp < 255) {
			height = tmp;
		}
		return height;
	}

	private int getGender(UserData user) {
		// 0:女 1:男 2:通用
		return 0;
	}

	private int getAge(UserData user) {
		return user.getAge();
	}
	
	/**
	 * Logs the first len bytes as two-digit hex.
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
