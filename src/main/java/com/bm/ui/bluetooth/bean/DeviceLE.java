/*
 * Gathers all fields of a low-energy device in one mutable object, builds a DeviceBean and a
 * DeviceBeanExt from them on first request, and caches each one afterwards.
 */
package com.bm.ui.bluetooth.bean;

public class DeviceLE {

	private DeviceBean bean;
	private DeviceBeanExt ext;

	public DataProcessType dataType = DataProcessType.ONCE;

	public DeviceType deviceType;// 设备类型
	public String pattern;// 设备名称匹配的正则表达式
	public String strategy;// 设备对应的蓝牙数据处理类
	public String bleStrategy;// 低功耗设备数据处理类
	public String desc;// 设备描述
	public String pin= "1234"; //配对码
	public String serviceUUID;

	public String readUUID;
	public String notifyUUID;
	public String charUUID;
	public int support;
	
	
	public DeviceBean bean(){
		// The bean is built on the first call only; fields changed after that do not reach the
		// cached bean.
		if(bean == null ){
			bean = new DeviceBean(deviceType, pattern, strategy, bleStrategy, desc, dataType, pin, serviceUUID, charUUID, support);
		}
		return bean;
	}

	public DeviceBeanExt ext(){
		if(ext == null ){
			ext = new DeviceBeanExt(readUUID, notifyUUID);
		}
		return ext;
	}
}
