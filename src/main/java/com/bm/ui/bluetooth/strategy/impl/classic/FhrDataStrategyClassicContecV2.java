/*
 * Syncs the device clock, requests its stored records, hands them to the data-processed listener
 * and then sends the delete command. process needs a sync reply starting 0x0a; readFhr then feeds
 * raw chunks to DevicePackManager until it reports the 0xf4 end marker and turns each parsed
 * DeviceData into an FhrData in mData. Each entry's times pass through getHeaderData, which packs
 * them into a 12-byte header, and initHeader, which reads that header back into Dates. Both
 * streams are closed whatever the outcome.
 */
package com.bm.ui.bluetooth.strategy.impl.classic;

import android.annotation.SuppressLint;
import android.os.Build;

import com.bm.ui.bluetooth.bean.FhrData;
import com.bm.ui.bluetooth.bean.FhrRecord;
import com.contec.jar.fhr01.DeviceData;
import com.contec.jar.fhr01.DevicePackManager;
import com.lanbelor.plugin.bt.util.Debugger;
import com.lanbelor.plugin.bt.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FhrDataStrategyClassicContecV2 extends ClassicDataStrategy {

	private static final int RECORD_LEN = 12;
	
	public static final byte[] REQUEST_DATA = { 0x7d, (byte) 0xa6 };
	public static final byte[] DELETE_DATA = { 0x7a };
	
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
			
			// Any first byte but 0x0a ends the run here; the listener is not called, but finally
			// still closes both streams.
			if (buff[0] != 0x0a) {
				Debugger.printSimpleLog("时间校正失败");
				return;
			}
			
			int recordCount = buff[2];
			
			if (mData == null) {
				mData = new ArrayList<FhrData>();
			}
			
			Debugger.printSimpleLog("时间校正成功");
			
			Debugger.printSimpleLog("数据量:" + recordCount);
			
			request = REQUEST_DATA;
			Debugger.printSimpleLog("请求胎心记录:" + bytes2String(request));
			write(request);
			
			// readFhr stops on the parser's end marker and fills mData itself, so no separate
			// record step follows.
			readFhr(recordCount);
			
			Debugger.printSimpleLog("读取胎心记录成功");
			
			// isClearData always returns true, so the delete command follows every complete read,
			// before the listener sees mData.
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

	private void initRecords(List<List<byte[]>> results) {
		if (results == null) {
			return;
		}
		int index = 0;
		for (List<byte[]> result : results) {
			if (result == null) {
				continue;
			}
			
			FhrData data = mData.get(index);
			for (byte[] recordData : result) {
				FhrRecord record = new FhrRecord(
						recordData[0] & 0xff, 
						copyOfRange(recordData, 1, RECORD_LEN),
						copyOfRange(recordData, RECORD_LEN, recordData.length)
						);
				data.datas.add(record);
			}
		}
	}
	
	/**
	 * Uses Arrays.copyOfRange from API 9 (GINGERBREAD) on and Util.copyOfRange below it; Arrays
	 * zero-pads when end passes the array's length.
	 */
	@SuppressLint("NewApi")
	private byte[] copyOfRange(byte[] original, int start, int end) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? Arrays.copyOfRange(original, start, end) : Util.copyOfRange(original, start, end);
	}

	/**
	 * Same API-level choice as copyOfRange; Arrays.copyOf truncates or zero-pads to newLength.
	 */
	@SuppressLint("NewApi")
	private byte[] copyOf(byte[] original, int newLength) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? Arrays.copyOf(original, newLength) : Util.copyOf(original, newLength);
	}
	
	private boolean isClearData() {
		return true;
	}

	private void readFhr(int count) throws Exception {
		try {
			final DevicePackManager dpm = new DevicePackManager();
			byte[] buffer = new byte[2048];
			int len;
			// Each chunk of up to 2048 bytes goes to arrangeMessage1; a return of 0xf4 stops
			// reading, while -1 from read means the stream ended first.
			while ((len = read(buffer)) != -1) {
				debugPrint(buffer, len);
				if (dpm.arrangeMessage1(buffer, len) == 0xf4) {
					Debugger.printSimpleLog("数据处理结束------------");
					break;
				}
			}
			// The stream ended before the end marker: nothing is delivered or deleted.
			if (len == -1) {
				throw new Exception("end");
			}
			
			// The parsed records sit in the manager's mDeviceDatas.mDatas list, and their order
			// sets the index each packed header carries.
			List<DeviceData> datas = dpm.mDeviceDatas.mDatas;
			
			int c = datas.size();
			for (int i = 0; i < c; i ++) {
				DeviceData data = datas.get(i);
				// Because the times go through getHeaderData and back through initHeader,
				// initHeader's byte layout decides how m_start_time and m_end_time are read.
				FhrData fhrData = initHeader(getHeaderData(data.m_start_time, data.m_end_time, i));
				
				for (byte[] recordData : data.mDatas) {
					// Each record array splits into its first byte read unsigned, bytes 1 to 11,
					// and everything from byte 12 to its end.
					FhrRecord record = new FhrRecord(
							recordData[0] & 0xff, 
							copyOfRange(recordData, 1, RECORD_LEN),
							copyOfRange(recordData, RECORD_LEN, recordData.length)
							);
					fhrData.datas.add(record);
				}
				// Added after its records are filled, so mData holds one complete FhrData per
				// DeviceData in parser order.
				mData.add(fhrData);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed read or parse ends process before the records are deleted on the device.
			throw e;
		}
		Debugger.printSimpleLog("返回---------------------------------------" + null);
	}
	
	/**
	 * Logs only the first len bytes as 0x-prefixed, zero-padded hex, since the reused buffer can
	 * hold stale bytes past len.
	 */
	private void debugPrint(byte[] bytes, int len) {
		Debugger.printSimpleLog("数据量:" + len);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i ++) {
			sb.append("0x" + Util.padLeft(Integer.toHexString(bytes[i] & 0xff), 2, "0") + " ");
		}
		Debugger.printSimpleLog("数据:" + sb.toString());
	}

	/**
	 * Fills the layout initHeader reads: 0x09, 0x02, the index, year minus 2000, start month, day,
	 * hour, minute, second, then end hour, minute, second; only end's time fields are taken, so
	 * the end time always gets the start's date.
	 */
	private byte[] getHeaderData(int[] start, int[] end, int index) {
		Debugger.printSimpleLog(start[0] + "/" + start[1] + "/" + start[2]);
		byte[] result = new byte[]{
				0x09,
				0x02,
				(byte) index,
				(byte) (start[0] - 2000),
				(byte) start[1],
				(byte) start[2],
				(byte) start[3],
				(byte) start[4],
				(byte) start[5],
				(byte) end[3],
				(byte) end[4],
				(byte) end[5],
		};
		return result;
	}

	/**
	 * Reads bytes 3 to 11 as year minus 2000, month, day, then start and end time of day on that
	 * single date.
	 */
	private FhrData initHeader(byte[] header) {
		Debugger.printSimpleLog("header:" + bytes2String(header));
		final FhrData data = new FhrData();
		final int DATE_START = 3;
		int year = (header[DATE_START] & 0xff) + 2000;
		// The header month is treated as zero-based: it is raised by 1 for the log and lowered
		// again for Calendar.set, so a stored 5 reaches Calendar as 5, which is June.
		int month = (header[DATE_START + 1] & 0xff) + 1;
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
		
		// Calendar.set keeps the current millisecond, so both Dates carry the millisecond of this
		// call.
		final Calendar c = Calendar.getInstance(Locale.getDefault());
		c.set(year, month - 1, day, startHour, startMinute, startSecond);
		final Date start = c.getTime();
		c.set(year, month - 1, day, endHour, endMinute, endSecond);
		final Date end = c.getTime();
		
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
	 * Formats each byte as two lowercase hex digits joined by dashes; adding 0x100 and cutting the
	 * first character zero-pads, so 0x0a gives "10a" and then "0a".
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
	 * Puts the sync opcode 0x7d 0xa3 before the time bytes in a fixed 9-byte array; six time bytes
	 * fill indexes 2 to 7 and leave index 8 at 0.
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
