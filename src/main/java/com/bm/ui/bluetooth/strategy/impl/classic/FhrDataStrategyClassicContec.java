/*
 * Syncs the device clock, reads its stored FHR records and hands them to the data-processed
 * listener. process sends the sync command from connectRequest and needs a reply starting 0x0a
 * whose third byte is the record count. It then requests the records, which readFhr reads as a
 * 12-byte header plus a body ending at 0xf4. initHeader turns each header into an FhrData appended
 * to mData, and initRecords splits each body into 12-byte records for the entry at the same
 * position. After a complete read the delete command is sent, and both streams are closed on every
 * path.
 */
package com.bm.ui.bluetooth.strategy.impl.classic;

import android.annotation.SuppressLint;

import com.bm.ui.bluetooth.bean.FhrData;
import com.bm.ui.bluetooth.bean.FhrRecord;
import com.lanbelor.plugin.bt.util.Debugger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FhrDataStrategyClassicContec extends ClassicDataStrategy {

	/**
	 * Width of each record initRecords cuts from a body: one leading byte, then 11 data bytes.
	 */
	private static final int RECORD_LEN = 12;
	
	public static final byte[] REQUEST_DATA = { 0x7d, (byte) 0xa6 };
	public static final byte[] DELETE_DATA = { 0x7a };
	
	/**
	 * Created once the time sync succeeds; readFhr appends one FhrData per header and initRecords
	 * fills them by position, so both must see the same order.
	 */
	private List<FhrData> mData;
	
	@Override
	public void process() {
		try {
			
			Calendar c = Calendar.getInstance(Locale.getDefault());
			c.setTime(new Date());
			
			// YEAR % 1000 keeps the year's last digits so it fits a byte, and Calendar.MONTH is
			// zero-based, so March is sent as 3.
			byte[] time = {
					(byte) (c.get(Calendar.YEAR) % 1000),
					(byte) (c.get(Calendar.MONTH) + 1),
					(byte) (c.get(Calendar.DATE)),
					(byte) (c.get(Calendar.HOUR_OF_DAY)),
					(byte) (c.get(Calendar.MINUTE)),
					(byte) (c.get(Calendar.SECOND))
			};
			byte[] request = connectRequest(time);
			Debugger.printSimpleLog("请求日期同步:" + bytes2String(request));
			write(request);
			
			byte[] buff = new byte[1024];
			read(buff);
			
			Debugger.printSimpleLog("校正时间返回结果:" + Integer.toHexString(buff[0]));
			
			// Any first byte but 0x0a ends the run here without calling the listener; finally
			// still closes both streams.
			if (buff[0] != 0x0a) {
				Debugger.printSimpleLog("时间校正失败");
				return;
			}
			
			// The reply's third byte tells readFhr how many header-plus-body records to read next.
			int recordCount = buff[2];
			
			if (mData == null) {
				mData = new ArrayList<FhrData>();
			}
			
			Debugger.printSimpleLog("时间校正成功");
			
			Debugger.printSimpleLog("数据量:" + recordCount);
			
			request = REQUEST_DATA;
			Debugger.printSimpleLog("请求胎心记录:" + bytes2String(request));
			write(request);
			
			// A bad header throws out of readFhr, so initRecords, the delete command and the
			// listener are all skipped.
			List<byte[]> result = readFhr(recordCount);
			
			Debugger.printSimpleLog("读取胎心记录成功");
			
			initRecords(result);
			
			// isClearData always returns true, so every complete read is followed by the delete
			// command before the listener sees mData.
			if (isClearData()) {
				request = DELETE_DATA;
				Debugger.printSimpleLog("清理胎心记录:" + bytes2String(request));
				write(request);
			}
			
			if (onDataProcessedListener != null) {
				onDataProcessedListener.onDataProcessed(mData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeInputStream();
			closeOutputStream();
		}
	}

	@SuppressLint("NewApi")
	private void initRecords(List<byte[]> results) {
		if (results == null) {
			return;
		}
		int index = 0;
		for (byte[] result : results) {
			if (result == null) {
				continue;
			}
			
			// Body i belongs to the i-th header readFhr added to mData, because both are added in
			// the same loop iteration.
			FhrData data = mData.get(index);
			int len = result.length;
			// Rounds up, and copyOfRange zero-pads past the end: a 30-byte body gives 3 records,
			// the last being bytes 24 to 29 plus six zeros.
			int count = len / RECORD_LEN;
			if (len % RECORD_LEN != 0) {
				count ++;
			}
			for (int i = 0; i < count; i ++) {
				int start = i * RECORD_LEN;
				byte[] rBytes = Arrays.copyOfRange(result, start, start + RECORD_LEN);
				
				// Byte 0 is read unsigned, so 0xc8 becomes 200 rather than -56; the other 11 bytes
				// are passed as they are.
				FhrRecord record = new FhrRecord(
						rBytes[0] & 0xff, 
						Arrays.copyOfRange(rBytes, 1, RECORD_LEN));
				data.datas.add(record);
			}
			index ++;
		}
		
	}
	
	private boolean isClearData() {
		return true;
	}

	@SuppressLint("NewApi")
	private List<byte[]> readFhr(int count) throws Exception {
		List<byte[]> result = new ArrayList<byte[]>();
		for (int i = 0; i < count; i ++) {
			try {
				byte[] header = new byte[12];
				read(header);
				Debugger.printSimpleLog("读取胎心返回结果:" + header[0]);
				// Only a header starting 0x09 is followed by a body; any other first byte throws
				// and aborts the whole read.
				if (header[0] == 0x09) {
					mData.add(initHeader(header));
					byte[] bytes = new byte[2048];
					int index = 0;
					byte b;
					Debugger.printSimpleLog("");
					// Bytes are read one at a time until 0xf4; the array doubles when full, so a
					// 3000-byte body grows it from 2048 to 4096.
					while (true) {
						b = readSingle();
						if (index >= bytes.length) {
							bytes = Arrays.copyOf(bytes, bytes.length * 2);
						}
						Debugger.printSimpleLog(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
						bytes[index] = b;
						if (bytes[index] == (byte) 0xf4) {
							Debugger.printSimpleLog("发现记录结尾，停止");
							Debugger.printSimpleLog("");
							// Copying up to index drops the 0xf4 terminator, so the stored body
							// holds only the bytes before it.
							result.add(Arrays.copyOf(bytes, index));
							break;
						}
						index ++;
					}
				}
				else {
					Debugger.printSimpleLog("读取胎心记录失败");
					throw new Exception("读取胎心记录失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failed read ends process before the records are deleted on the device.
				throw e;
			}
		}
		return result;
	}

	/**
	 * Header bytes 3 to 11 hold year minus 2000, 1-based month, day, start hour, minute, second,
	 * then end hour, minute, second; start and end share one date.
	 */
	private FhrData initHeader(byte[] header) {
		Debugger.printSimpleLog("header:" + bytes2String(header));
		FhrData data = new FhrData();
		final int DATE_START = 3;
		int year = (header[DATE_START] & 0xff) + 2000;
		int month = header[DATE_START + 1] & 0xff;
		int day = header[DATE_START + 2] & 0xff;
		int startHour = header[DATE_START + 3] & 0xff;
		int startMinute = header[DATE_START + 4] & 0xff;
		int startSecond = header[DATE_START + 5] & 0xff;
		int endHour = header[DATE_START + 6] & 0xff;
		int endMinute = header[DATE_START + 7] & 0xff;
		int endSecond = header[DATE_START + 8] & 0xff;
		Debugger.printSimpleLog("year:" + year);
		Debugger.printSimpleLog("month:" + month);
		Debugger.printSimpleLog("day:" + day);
		Debugger.printSimpleLog("startHour:" + startHour);
		Debugger.printSimpleLog("startMinute:" + startMinute);
		Debugger.printSimpleLog("startSecond:" + startSecond);
		Debugger.printSimpleLog("endHour:" + endHour);
		Debugger.printSimpleLog("endMinute:" + endMinute);
		Debugger.printSimpleLog("endSecond:" + endSecond);
		
		// Calendar.set leaves the millisecond field at its current value, so both Dates carry the
		// millisecond of this call.
		Calendar c = Calendar.getInstance(Locale.getDefault());
		c.set(year, month - 1, day, startHour, startMinute, startSecond);
		Date start = c.getTime();
		c.set(year, month - 1, day, endHour, endMinute, endSecond);
		Date end = c.getTime();
		
		data.startTime = start;
		data.endTime = end;
		
		return data;
	}

	private void delay(int delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void write(byte[] data) {
		write(data, true);
	}

	/**
	 * Each byte becomes two lowercase hex digits: 0x0a plus 0x100 is 0x10a, "10a", and dropping
	 * the first character leaves "0a"; the trailing dash is removed after the loop.
	 */
	private String bytes2String(byte[] request) {
		StringBuffer sb = new StringBuffer();
		int count = request.length;
		Debugger.printSimpleLog("长度:" + count);
		for (int i = 0; i < count; i ++) {
			sb.append(Integer.toString((request[i] & 0xff) + 0x100, 16).substring(1));
			sb.append("-");
		}
		sb.delete(sb.length() - 1, sb.length());
		return sb.toString();
	}
	
	/**
	 * Builds the 9-byte sync command 0x7d 0xa3 followed by pTime from index 2; a 6-byte time
	 * leaves the last byte 0, and more than 7 time bytes would overrun the array.
	 */
	public static byte[] connectRequest(byte[] pTime) {
		final byte[] _order = new byte[9];
		_order[0] = 0x7d;
		_order[1] = (byte) 0xa3;
		final int _size = pTime.length;
		for (int i = 0; i < _size; i++) {
			_order[i + 2] = pTime[i];
		}
		return _order;
	}

}
