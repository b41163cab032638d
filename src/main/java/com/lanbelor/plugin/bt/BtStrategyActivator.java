/*
 * Activates the OSGi bundle. Start begins loading the device list and publishes a StrategyProvider
 * as an IBinder service tagged serviceName=strategyProvider; stop withdraws that registration.
 */
package com.lanbelor.plugin.bt;

import android.os.IBinder;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * 蓝牙数据处理策略插件 插件激活类
 */
public class BtStrategyActivator implements BundleActivator {
	private ServiceRegistration reg;

	@Override
	public void start(BundleContext context) throws Exception {
		System.out.println("蓝牙数据处理策略插件启动--"+context.getBundle().getBundleId());
		//搜集设备信息
		DeviceConfig.getInstance().init(context.getAndroidContext());
		Dictionary<String, Object> ps = new Hashtable<String, Object>();
		ps.put("serviceName", "strategyProvider");
		// The registration is kept so that stop can remove it.
		reg = context.registerService(IBinder.class.getName(), new StrategyProvider(), ps);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		System.out.println("蓝牙数据处理策略插件停止--"+context.getBundle().getBundleId());
		// reg is still null if start threw before it registered the service.
		if(reg!=null){
			reg.unregister();
		}
	}

}
