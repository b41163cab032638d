/*
 * Binder service through which another process gets strategy objects and the device list.
 * getStrategy loads the named class, checks that it implements IDataStrategy and creates it with
 * its no-argument constructor; any failure is printed and returns null. The device-list calls go
 * to DeviceConfig.
 */
package com.lanbelor.plugin.bt;

import android.os.RemoteException;

import com.bm.ui.bluetooth.IStrategyProvider;
import com.bm.ui.bluetooth.bean.DeviceBean;
import com.bm.ui.bluetooth.bean.DeviceBeanExt;
import com.bm.ui.bluetooth.strategy.IDataStrategy;

import java.util.List;

/**
 * 策略提供者
 */
public class StrategyProvider extends IStrategyProvider.Stub {
	
	/**
	 * 获取蓝牙数据处理策略
	 * @param strategyName : 策略类的全称路径
	 * @return IDataStrategy : 数据处理策略
	 */
	@SuppressWarnings("unchecked")
	@Override
	public IDataStrategy getStrategy(String strategyName) throws RemoteException {
		System.out.println("getStrategy:" + strategyName);
		Class<? extends IDataStrategy> clz;
		IDataStrategy strategy = null;
		try {
			// Passing false delays static initialization until newInstance runs.
			Class<?> raw = Class.forName(strategyName, false, StrategyProvider.class.getClassLoader());
			// asSubclass throws ClassCastException for a class that does not implement
			// IDataStrategy, which ends in the null result.
			clz = raw.asSubclass(IDataStrategy.class);
			strategy = clz.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strategy;
	}

	/**
	 * 获取设备列表
	 * @return List<DeviceBean>
	 */
	@Override
	public List<DeviceBean> getSupportedDevices() throws RemoteException {
		System.out.println("getSupportedDevices------------");
		// Throws RuntimeException if the device list has not finished loading.
		return DeviceConfig.getInstance().getDevices();
	}

	/**
	 * 获取蓝牙配置扩展信息
	 * @return DeviceBeanExt
	 */
	@Override
	public DeviceBeanExt getDeviceExtention(DeviceBean bean) throws RemoteException {
		System.out.println("getDeviceExtention:" + bean.toString());
		return DeviceConfig.getInstance().extention(bean);
	}
}
