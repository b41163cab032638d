/*
 * Singleton holding the supported device list, which is parsed from the devices.json asset on a
 * background thread started by init. getDevices converts each entry with bean() and throws until
 * loading has finished. extention returns ext() of the first entry that matches a bean on
 * dataType, bleStrategy and pattern, or null. Callers must call init first, and until the thread
 * finishes, getDevices can still throw.
 */
package com.lanbelor.plugin.bt;

import android.content.Context;

import com.bm.ui.bluetooth.bean.DeviceBean;
import com.bm.ui.bluetooth.bean.DeviceBeanExt;
import com.bm.ui.bluetooth.bean.DeviceLE;
import com.lanbelor.plugin.bt.util.Debugger;
import com.lanbelor.plugin.bt.util.Util;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表类
 */
public class DeviceConfig {
	
	private static final DeviceConfig me = new DeviceConfig();
	
	/**
	 * Written by InitTask on its own thread, and volatile so that the binder threads see it. It
	 * stays null until parsing succeeds, and stays null if loading fails.
	 */
	private static volatile List<DeviceLE> devices ;
	
	private DeviceConfig(){
		
	}
	
	public static synchronized DeviceConfig getInstance(){
		return me;
	}

	public synchronized void init(Context context){
		// Once the list has loaded, later calls do nothing.
		if(devices==null){
			new InitTask(context).start();
		}
	}
	
	public List<DeviceBean> getDevices(){
		if(devices==null){
			throw new RuntimeException("设备列表为空，你应该先执行init方法!");
		}
		return convert(devices);
	}
	
	private List<DeviceBean> convert(List<DeviceLE> in){
		List<DeviceBean> out = null;
		if(in!=null){
			out = new ArrayList<DeviceBean>();
			for (DeviceLE device : in) {
				out.add(device.bean());
			}
		}
		return out;
	}
	
	public DeviceBeanExt extention(DeviceBean bean){
		DeviceBeanExt ext = null;
		// Unlike getDevices, this returns null instead of throwing when the list has not loaded.
		if(devices!=null){
			for (DeviceLE e : devices) {
				if(same(e,bean)){
					ext = e.ext();
					break;
				}
			}
		}
		return ext;
	}
	
	private boolean same(DeviceLE le,DeviceBean bean){
		return (le.dataType == bean.dataType)
			&& sameString(le.bleStrategy, bean.bleStrategy)
			&& sameString(le.pattern, bean.pattern);
	}
	
	/**
	 * Two nulls count as equal; null and non-null do not.
	 */
	private boolean sameString(String l,String r){
		return l!=null?l.equals(r):r==null;
	}
	
	/**
	 * 加载设备列表
	 */
	static class InitTask extends Thread{
		private Context context;
		
		public InitTask(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			try {
				Debugger.printSimpleLog("开始加载设备列表!");
				String json = Util.readString(context.getAssets().open("devices.json"));
				// devices is only assigned after the whole parse succeeds, so readers never see a
				// partly filled list.
				devices = Util.getGson().fromJson(json, new TypeToken<List<DeviceLE>>(){}.getType());
				Debugger.printSimpleLog("加载设备列表完毕!");
			} catch (Exception e) {
				Debugger.printSimpleLog("加载设备列表失败!");
				e.printStackTrace();
			}
		}
	}
}
