/*
 * Runs one device's whole flow from the command line. It reads a hex input file into a HexDevice,
 * starts the bundle and prints every supported entry. It keeps the first entry that matches the
 * device property and builds that entry's classic or BLE strategy, with user data taken from
 * system properties. Results only go to stdout: nothing is asserted, and the run returns early
 * when no entry matches.
 */
package com.lanbelor.plugin.bt;

import com.bm.ui.bluetooth.IStrategyProvider;
import com.bm.ui.bluetooth.bean.DeviceBean;
import com.bm.ui.bluetooth.bean.UserData;
import com.bm.ui.bluetooth.strategy.IDataStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The example: does the host's part for one device and its input file.
 * mvn -q test -Dtest=HostExample -Ddevice="name" -Dinput=file [-Dble=true] [-Dage=30 -Dheight=165]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws Exception {
		String device = System.getProperty("device", "");
		boolean ble = Boolean.getBoolean("ble");
		// Without -Dinput, Paths.get receives null and throws NullPointerException. The file's
		// bytes are read with the platform's default charset.
		HexDevice io = new HexDevice(new String(Files.readAllBytes(Paths.get(System.getProperty("input")))), 150);
		HostContext host = new HostContext();
		IStrategyProvider provider = host.start();
		DeviceBean bean = null;
		for (DeviceBean each : provider.getSupportedDevices()) {
			System.out.println("device: " + each.pattern + " " + each.deviceType + " " + each.dataType
					+ " " + each.strategy + " " + each.bleStrategy);
			// The null check keeps the first match while the loop goes on printing every entry.
			if (bean == null && each.match(device)) {
				bean = each;
			}
		}
		if (bean == null) {
			System.out.println("no device matches " + device);
			return;
		}
		System.out.println("matched: " + bean.pattern);
		if (ble) {
			System.out.println("extension: " + com.lanbelor.plugin.bt.util.Util.getGsonString(provider.getDeviceExtention(bean)));
		}
		// Integer.getInteger falls back to 30 and 165 when a property is unset or not an integer.
		UserData user = new UserData(Integer.getInteger("age", 30), Integer.getInteger("height", 165));
		IDataStrategy strategy = host.strategy(provider, ble ? bean.bleStrategy : bean.strategy, io, user);
		System.out.println("strategy: " + strategy);
		if (strategy == null) {
			return;
		}
		strategy.process();
		// BLE strategies take their data from notifications, so one onCharacteristicChanged is
		// sent per packet in io. Classic strategies get no notifications here.
		if (ble) {
			for (int i = 0; i < io.size(); i++) {
				strategy.onCharacteristicChanged();
			}
			Thread.sleep(1000); // a device stays connected a while after its last notification
			strategy.onDeviceDisconnected();
		}
		// Gives deliveries that arrive after process returns 2.5 s to print before the bundle is
		// stopped.
		Thread.sleep(2500);
		host.activator.stop(host);
	}
}
