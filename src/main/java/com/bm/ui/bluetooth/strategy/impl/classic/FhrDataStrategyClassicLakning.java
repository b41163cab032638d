/*
 * Reads a continuous stream of framed packets and passes their bodies to a LakningDataHandler
 * started for this run. Each frame starts with 0x55 0xaa and a type byte: type 0x08 is followed by
 * 321 sound bytes sent to putSound, type 0x01 by 4 bytes sent to putFhr, and for any other type no
 * body is read. The loop runs until the stream ends, a body read hits end of stream, or cancel is
 * seen, and the streams are closed on every exit.
 */
package com.bm.ui.bluetooth.strategy.impl.classic;

import com.lanbelor.plugin.bt.util.Debugger;
import com.lanbelor.plugin.bt.util.Util;

/**
 * 胎心仪策略
 *
 */
public class FhrDataStrategyClassicLakning extends ClassicDataStrategy {

	private static final byte HEADER1 = 0x55;
	private static final byte HEADER2 = (byte) 0xaa;
	
	private static final byte FHR = 0x01;
	private static final byte SOUND = 0x08;
	
	/**
	 * Frame lengths include the 3 header bytes, so 321 sound bytes and 4 FHR bytes are read after
	 * a header.
	 */
	private static final int SOUND_LENGTH = 324;
	private static final int FHR_LENGTH = 7;
	
	private LakningDataHandler dataHandler;

	@Override
	public void process() {
		// The previous handler is told to exit before a new one takes over the listener.
		if (dataHandler != null) {
			dataHandler.exit();
		}
		dataHandler = new LakningDataHandler();
		dataHandler.setOnDataProcessedListener(onDataProcessedListener);
		dataHandler.start();
		
		try {
			
			byte[] buffer = new byte[3];
			int len;
			while ((len = read(buffer)) != -1) {
				// Cancel is checked only after a read returns, so a blocked read delays it;
				// exiting the handler and throwing ends the loop through the catch.
				if (cancel) {
					dataHandler.exit();
					throw new Exception("cancel");
				}
				// A short header read is completed from the next reads, and a window that is no
				// header moves on by one byte, so the framing is found again after a lost byte.
				if (len < 3) {
					System.arraycopy(readData(3 - len), 0, buffer, len, 3 - len);
					len = 3;
				}
				while (!isRightData(buffer)) {
					buffer = new byte[] { buffer[1], buffer[2], readData(1)[0] };
				}
				if (len == 3) {
					debugPrint(buffer, len);
					if (isRightData(buffer)) {
						if (isFhs(buffer)) {
							byte[] sound = readData(SOUND_LENGTH - 3);
							debugPrint(sound, SOUND_LENGTH - 3);
							dataHandler.putSound(sound);
						}
						else if (isFhr(buffer)) {
							byte[] fhr = readData(FHR_LENGTH - 3);
							debugPrint(fhr, FHR_LENGTH - 3);
							dataHandler.putFhr(fhr);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeInputStream();
			closeOutputStream();
		}
	}

	private void debugPrint(byte[] bytes, int len) {
		Debugger.printSimpleLog("数据量:" + len);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i ++) {
			sb.append("0x" + Util.padLeft(Integer.toHexString(bytes[i] & 0xff), 2, "0") + " ");
		}
		Debugger.printSimpleLog("数据:" + sb.toString());
	}

	/**
	 * Recurses until size bytes are filled: a 321-byte request met by 200 bytes reads the
	 * remaining 121 next; end of stream throws "end".
	 */
	private byte[] readData(int size) throws Exception {
		byte[] buffer = new byte[size];
		int len;
		if ((len = read(buffer)) == -1) {
			throw new Exception("end");
		}
		if (len < size) {
			byte[] temp = readData(size - len);
			System.arraycopy(temp, 0, buffer, len, temp.length);
		}
		return buffer;
	}

	private boolean isFhs(byte[] buffer) {
		return buffer != null && buffer.length >= 3 && buffer[2] == SOUND;
	}

	private boolean isFhr(byte[] buffer) {
		return buffer != null && buffer.length >= 3 && buffer[2] == FHR;
	}

	private boolean isRightData(byte[] buffer) {
		return buffer != null && buffer.length >= 3 && buffer[0] == HEADER1 && buffer[1] == HEADER2;
	}
	
}
