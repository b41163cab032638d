/*
 * Stand-in for the device maker's FHR01 record parser (com.contec.jar.fhr01), which can't be had:
 * one stored record of the monitor, as DevicePackManager parses it.
 */
package com.contec.jar.fhr01;

import java.util.ArrayList;
import java.util.List;

public class DeviceData {
	/** {year, month counted from 0 as Calendar counts it, day, hour, minute, second} */
	public int[] m_start_time;
	public int[] m_end_time;
	/** The record's 12-byte groups: the FHR value, then 11 wave bytes. */
	public List<byte[]> mDatas = new ArrayList<byte[]>();
}
