/*
 * Stand-in for the device maker's FHR01 record parser (com.contec.jar.fhr01), which can't be had,
 * written from its caller FhrDataStrategyClassicContecV2. It parses the stream the monitor sends
 * after the 7d a6 request: for each record a 12-byte header starting 0x09 (byte 2 the index, bytes
 * 3 to 11 year less 2000, month, day, start hour, minute, second, end hour, minute, second), then
 * 12-byte groups, closed by 0xf4.
 */
package com.contec.jar.fhr01;

import java.util.ArrayList;
import java.util.List;

public class DevicePackManager {
	private static final int HEADER = 0x09;
	private static final int END = 0xf4;
	private static final int LEN = 12;

	public static class DeviceDatas {
		public List<DeviceData> mDatas = new ArrayList<DeviceData>();
	}

	public DeviceDatas mDeviceDatas = new DeviceDatas();

	private final byte[] part = new byte[LEN];
	private int partLen;
	/** The record whose groups are being read; null while a header is awaited. */
	private DeviceData record;
	private boolean closed;

	/**
	 * Takes the next len bytes of the stream; a record may span calls. Returns 0xf4 when the bytes
	 * so far end on a closed record, 0 otherwise.
	 */
	public int arrangeMessage1(byte[] buffer, int len) {
		for (int i = 0; i < len; i++) {
			int b = buffer[i] & 0xff;
			closed = false;
			if (partLen == 0 && record == null && b != HEADER) {
				continue;
			}
			if (partLen == 0 && record != null && b == END) {
				mDeviceDatas.mDatas.add(record);
				record = null;
				closed = true;
				continue;
			}
			part[partLen++] = (byte) b;
			if (partLen < LEN) {
				continue;
			}
			partLen = 0;
			if (record == null) {
				record = new DeviceData();
				record.m_start_time = time(part[6], part[7], part[8]);
				record.m_end_time = time(part[9], part[10], part[11]);
			} else {
				record.mDatas.add(part.clone());
			}
		}
		return closed ? END : 0;
	}

	private int[] time(byte hour, byte minute, byte second) {
		return new int[] { 2000 + (part[3] & 0xff), (part[4] & 0xff) - 1, part[5] & 0xff,
				hour & 0xff, minute & 0xff, second & 0xff };
	}
}
