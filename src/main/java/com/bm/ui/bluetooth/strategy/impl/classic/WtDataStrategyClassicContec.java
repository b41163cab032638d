/*
 * Runs a command-and-response exchange with a scale over a classic Bluetooth stream. It first
 * sends a detect command, then reads frames and dispatches on the frame type at byte 5. A 0x00
 * event frame whose byte 6 has bit 0x04 set triggers a data request. A 0x03 frame carries the
 * weight, which is parsed into mData; after that a clean command is sent, the streams are closed
 * and the listener gets the result. A 0x08 frame also cleans and closes, but returns without
 * calling the listener.
 */
package com.bm.ui.bluetooth.strategy.impl.classic;

import android.os.RemoteException;

import com.bm.ui.bluetooth.bean.WtData;
import com.lanbelor.plugin.bt.util.Debugger;
import com.lanbelor.plugin.bt.util.Util;

import java.util.ArrayList;
import java.util.List;

public class WtDataStrategyClassicContec extends ClassicDataStrategy{
	private List<WtData> mData;
	
	@Override
	public void process() {
		Debugger.printSimpleLog("发送设备确认指令");
		write(getDeviceDetectCommand());
		int len = 0;
		// Each successful read is handled as one whole frame, with the frame type at index 5 and
		// the event flags at index 6.
		byte[] buff = new byte[1024];
		try {
			frames:
			while ((len=read(buff))!=-1) {
				Debugger.printSimpleLog("---------------------------------------");
				debugPrint(buff,len);
				Debugger.printSimpleLog("---------------------------------------");
				byte type = buff[5];
				switch (type) {
				// Type 0x08 and type 0x03 both clear the device and close the streams. 0x08 returns
				// at once; 0x03 leaves the loop so the listener below gets its weight.
				case 0x08:
					onTransData(buff);
					close();
					return;
				case 0x03:
					onSingleData(buff);
					close();
					break frames;
				case 0x00:
					Debugger.printSimpleLog("称重完成事件 --------------");
					onEvent(buff[6]);
					break;
				default:
					break;
				}
			}
			// Reached after a 0x03 frame, or when the stream ends (-1) and mData may still be null.
			if(onDataProcessedListener!=null){
				try {
					onDataProcessedListener.onDataProcessed(mData);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void debugPrint(byte[] bytes,int len){
		Debugger.printSimpleLog("数据量:"+len);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			sb.append("0x"+Util.padLeft(Integer.toHexString(bytes[i] & 0xff), 2, "0")+" ");
		}
		Debugger.printSimpleLog("数据:"+sb.toString());
	}
	
	private void close(){
		Debugger.printSimpleLog("清空数据----------------");
		write(getCleanCommand());
		closeInputStream();
		closeOutputStream();
	}
	
	private void onSingleData(byte[] buff) {
		Debugger.printSimpleLog("解析体重数据-------------");
		byte h = buff[12];
		byte l = buff[13];
		// The 16-bit weight is stored high byte first: l&0xff binds before | and keeps the low
		// byte unsigned. For example, h=0x1A and l=0xF4 give 0x1AF4 = 6900.
		int weight = h<<8 | l&0xff;
		Debugger.printSimpleLog("weight:"+weight);
		WtData data = new WtData();
		// The raw value is in hundredths, so 6900 becomes 69.00.
		data.weight = weight/100.0;
		Util.gsonPrint(data);
		// A new single-entry list is made for each weight frame, so the listener only sees the
		// last reading.
		mData = new ArrayList<>();
		mData.add(data);
	}
	
	private void onTransData(byte[] buff){
		Debugger.printSimpleLog("解析全部传输指令体重数据-------------");
	}
	
	private void onEvent(byte b){
		// Only the 0x04 bit of the event byte is tested; any other bits in it are ignored.
		if((b&0x04)==0x04){
			Debugger.printSimpleLog("写入数据传输指令----------------");
			write(getDataCommand());
		}
	}
	
	private void write(byte[] command){
		write(command, false);
	}
	
	
	/**
	 * Every command starts with 0x93 0x8e. Byte 2 is the number of bytes that follow it, and the
	 * last byte is the low 8 bits of the sum of bytes 2 onward: 8+0+5+1+67+79+78+84 = 322, and 322
	 * mod 256 = 66.
	 */
	private byte[] getDeviceDetectCommand(){
		byte[] bs = new byte[11];
		bs[0]=(byte) 0x93;
		bs[1]=(byte) 0x8e;
		bs[2]=8;
		bs[3]=0;
		bs[4]=5;
		bs[5]=1;
		bs[6]=67;
		bs[7]=79;
		bs[8]=78;
		bs[9]=84;
		bs[10]=66;
		return bs;
	}
	
	/**
	 * The checksum works the same way: 4+0+5+3 = 12.
	 */
	private byte[] getDataCommand(){
		byte[] bs = new byte[7];
		bs[0]=(byte) 0x93;
		bs[1]=(byte) 0x8e;
		bs[2]=4;
		bs[3]=0;
		bs[4]=5;
		bs[5]=3;
		bs[6]=12;
		return bs;
	}
	
	/**
	 * Checksum: 4+0+5+7 = 16.
	 */
	private byte[] getCleanCommand(){
		byte[] bs = new byte[7];
		bs[0]=(byte) 0x93;
		bs[1]=(byte) 0x8e;
		bs[2]=4;
		bs[3]=0;
		bs[4]=5;
		bs[5]=7;
		bs[6]=16;
		return bs;
	}
	
	private byte[] getTransDataCommand(){
		byte[] bs = new byte[7];
		bs[0]=(byte) 0x93;
		bs[1]=(byte) 0x8e;
		bs[2]=4;
		bs[3]=0;
		bs[4]=5;
		bs[5]=8;
		bs[6]=17;
		return bs;
	}
}
