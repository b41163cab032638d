/*
 * Checks the provider as the host reaches it. Start registers it under serviceName
 * "strategyProvider" and stop unregisters it. The tests cover the 10 supported entries and how
 * DeviceBean.match judges names, the BLE extension lookup, and loading every listed strategy by
 * its name. Each test builds its own HostContext, and only the first one stops the bundle.
 */
package com.lanbelor.plugin.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bm.ui.bluetooth.IStrategyProvider;
import com.bm.ui.bluetooth.bean.DataProcessType;
import com.bm.ui.bluetooth.bean.DeviceBean;
import com.bm.ui.bluetooth.bean.DeviceBeanExt;
import com.bm.ui.bluetooth.bean.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The bundle's start and stop, and the provider as the host reaches it. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

	/**
	 * Returns the first entry, in getSupportedDevices order, whose match accepts the name, or null
	 * if none does.
	 */
	private DeviceBean find(List<DeviceBean> devices, String name) {
		for (DeviceBean bean : devices) {
			if (bean.match(name)) {
				return bean;
			}
		}
		return null;
	}

	@Test
	public void startRegistersProviderAndStopUnregistersIt() throws Exception {
		HostContext host = new HostContext();
		IStrategyProvider provider = host.start();
		assertEquals("strategyProvider", host.properties.get("serviceName"));
		// The registered object is the StrategyProvider itself, not a wrapper around it.
		assertTrue(host.service instanceof StrategyProvider);
		// Fixed at 10 entries, so this number must change whenever an entry is added or removed.
		assertEquals(10, provider.getSupportedDevices().size());
		host.activator.stop(host);
		assertNull(host.service);
	}

	@Test
	public void namesMatchTheirEntryWholly() throws Exception {
		List<DeviceBean> devices = new HostContext().start().getSupportedDevices();
		DeviceBean lefu = find(devices, "LEFU-0042");
		assertEquals(DeviceType.WT, lefu.deviceType);
		assertTrue(lefu.strategy.endsWith("WtDataStrategyClassicLefu"));
		assertTrue(lefu.bleStrategy.endsWith("WtDataStrategyBleLefu"));
		assertEquals(DataProcessType.REALTIME, find(devices, "LKN-3-7").dataType);
		// X-LEFU matches no entry, so a pattern found inside a longer name is not enough.
		assertNull(find(devices, "X-LEFU"));
		assertFalse(lefu.match(""));
		// Empty and null names are rejected with false rather than an exception.
		assertFalse(lefu.match(null));
	}

	@Test
	public void extensionOfListedBleEntryOnly() throws Exception {
		IStrategyProvider provider = new HostContext().start();
		DeviceBean foba = find(provider.getSupportedDevices(), "FOBA-1");
		DeviceBeanExt ext = provider.getDeviceExtention(foba);
		// The 16-bit UUID fff1 written in the Bluetooth base UUID form.
		assertEquals("0000fff1-0000-1000-8000-00805f9b34fb", ext.notifyUUID);
		assertNotNull(ext.readUUID);
		// The pattern is changed on the returned bean. Once it no longer matches a listed entry's
		// pattern, the lookup gives null.
		foba.pattern = "OTHER.*";
		assertNull(provider.getDeviceExtention(foba));
	}

	@Test
	public void everyListedStrategyLoadsAndOthersGiveNull() throws Exception {
		IStrategyProvider provider = new HostContext().start();
		for (DeviceBean bean : provider.getSupportedDevices()) {
			// An entry may lack its classic or its BLE name, so null names are skipped.
			for (String name : new String[] { bean.strategy, bean.bleStrategy }) {
				if (name != null) {
					assertNotNull(name, provider.getStrategy(name));
				}
			}
		}
		assertNull(provider.getStrategy("com.bm.ui.bluetooth.strategy.impl.NoSuchStrategy"));
		// Both an unknown class and an existing class that is not a strategy give null rather than
		// an exception.
		assertNull(provider.getStrategy(String.class.getName()));
	}
}
