/*
 * Runs the strategy provider, strategies, an IOBluetooth device and the host's listeners through
 * the binder Proxy classes inside one JVM under Robolectric, so each call is packed into Parcels
 * and unpacked by onTransact as between processes. Results are compared with those of direct calls
 * through their Util.getGsonString forms.
 */
package com.lanbelor.plugin.bt;

import static com.lanbelor.plugin.bt.HostContext.BLE;
import static com.lanbelor.plugin.bt.HostContext.CLASSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.IBinder;

import com.bm.ui.bluetooth.IStrategyProvider;
import com.bm.ui.bluetooth.bean.DeviceBean;
import com.bm.ui.bluetooth.bean.TempData;
import com.bm.ui.bluetooth.bean.UserData;
import com.bm.ui.bluetooth.bean.WtData;
import com.bm.ui.bluetooth.linsteners.OnDataProcessedListener;
import com.bm.ui.bluetooth.linsteners.OnStrategyFinishListener;
import com.bm.ui.bluetooth.strategy.IDataStrategy;
import com.bm.ui.bluetooth.strategy.IOBluetooth;
import com.lanbelor.plugin.bt.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The host in another process, every call through the Proxy classes and transact. */
@RunWith(RobolectricTestRunner.class)
public class BinderTest {
	private final HostContext host = new HostContext();

	/** The binder as another process sees it: no local interface, so asInterface gives a Proxy. */
	private static IBinder remote(IBinder binder) {
		// The dynamic proxy answers queryLocalInterface with null and forwards every other call,
		// transact included, to the real binder, so asInterface builds a Proxy while the real
		// onTransact still runs.
		return (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] { IBinder.class },
				(proxy, method, args) -> method.getName().equals("queryLocalInterface") ? null : method.invoke(binder, args));
	}

	/** The strategy as a proxy, with a proxied device and proxied listeners. */
	private IDataStrategy remoteStrategy(IStrategyProvider provider, String className, HexDevice io) throws Exception {
		// The device and both listeners are wrapped too, so the strategy's reads and callbacks
		// also go through Parcels.
		IDataStrategy strategy = IDataStrategy.Stub.asInterface(remote(provider.getStrategy(className).asBinder()));
		strategy.setIOBluetooth(IOBluetooth.Stub.asInterface(remote(io)));
		strategy.setOnDataProcessedListener(OnDataProcessedListener.Stub.asInterface(remote(host.listener.asBinder())));
		strategy.setOnStrategyFinishListener(OnStrategyFinishListener.Stub.asInterface(remote(host.finish.asBinder())));
		return strategy;
	}

	@Test
	public void strategyRunsThroughProxies() throws Exception {
		IStrategyProvider local = host.start();
		IStrategyProvider provider = IStrategyProvider.Stub.asInterface(remote(host.service));
		List<DeviceBean> devices = provider.getSupportedDevices();
		assertEquals(Util.getGsonString(local.getSupportedDevices()), Util.getGsonString(devices));
		DeviceBean lkn = devices.get(4);
		assertEquals(Util.getGsonString(local.getDeviceExtention(lkn)), Util.getGsonString(provider.getDeviceExtention(lkn)));
		// Changing only the pattern makes the provider find no extension, so the lookup uses the
		// pattern that crossed in the Parcel.
		lkn.pattern = "OTHER.*";
		assertNull(provider.getDeviceExtention(lkn));

		String records = "0a 00 01 00\n09 02 00 1a 0c 10 0a 00 00 0a 05 00 8c 10 11 12 13 14 15 16 17 18 19 1a f4";
		// A direct run on the same records gives the expected result; a HexDevice is used up after
		// one pass, so the remote run gets its own.
		host.strategy(local, CLASSIC + "FhrDataStrategyClassicContec", new HexDevice(records, 20), null).process();
		String expected = Util.getGsonString(host.next());
		HexDevice io = new HexDevice(records, 20);
		remoteStrategy(provider, CLASSIC + "FhrDataStrategyClassicContec", io).process();
		assertEquals(expected, Util.getGsonString(host.next()));
		assertEquals("7a", io.written(2));
		assertEquals(-1, io.read(new byte[1]));
	}

	@Test
	public void eachPairAgreesFieldForField() throws Exception {
		IStrategyProvider provider = IStrategyProvider.Stub.asInterface(remote(host.start().asBinder()));
		HexDevice io = new HexDevice("ca 00 00 00 00 00\nca 01 1e a5 02 bc 00 d2 02 26 00 1e 01 90 05 06 40 00 f5 01", 20);
		IDataStrategy scale = remoteStrategy(provider, BLE + "WtDataStrategyBleAccuwayV2", io);
		// Each getUserData is a separate transaction that unpacks a new UserData, so both fields
		// are checked after a full round trip.
		scale.setUserData(new UserData(30, 170));
		assertEquals(170, scale.getUserData().getHeight());
		assertEquals(30, scale.getUserData().getAge());
		scale.process();
		scale.onCharacteristicChanged();
		scale.onCharacteristicChanged();
		assertEquals("10 01 01 1e aa", io.written(0));
		WtData data = (WtData) host.next().get(0);
		assertEquals(70.0, data.weight, 1e-9);
		// After writeSerializable and readSerializable the extra is a Map and can be checked key
		// by key.
		Map<?, ?> extra = (Map<?, ?>) data.extra;
		assertEquals(12, extra.size());
		assertEquals(700, extra.get("weight"));
		assertEquals(245, extra.get("bmi"));
		assertEquals(1, host.finished.get());
		scale.cancel();
		scale.onDeviceDisconnected();

		// With no pause the lines are read in turn: readSingle takes 01, read puts the remaining
		// 02 03 into a four-byte buffer whose tail stays zero, readAll returns the second line,
		// and the third is never reached before the input is closed.
		IOBluetooth device = IOBluetooth.Stub.asInterface(remote(new HexDevice("01 02 03\n04 05\n06", 0)));
		assertEquals(1, device.readSingle());
		byte[] buffer = new byte[4];
		assertEquals(2, device.read(buffer));
		assertEquals("02 03 00 00", HexDevice.hex(buffer));
		assertEquals("04 05", HexDevice.hex(device.readAll()));
		device.write(buffer);
		device.flush();
		device.closeInputStream();
		device.closeOutputStream();
		assertEquals(-1, device.read(buffer));
		// A closed device gives null from readAll, and the null survives the round trip.
		assertNull(device.readAll());

		List<Object> list = new ArrayList<>();
		list.add(new TempData(37.12, new HashMap<String, Object>()));
		OnDataProcessedListener.Stub.asInterface(remote(host.listener.asBinder())).onDataProcessed(list);
		assertEquals(Util.getGsonString(list), Util.getGsonString(host.next()));
	}
}
