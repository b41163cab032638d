/*
 * Stands in for the host of the bundle under test. start() runs the activator against this
 * context, turns the binder it registered into an IStrategyProvider and polls until the provider
 * answers. strategy() fetches a strategy by class name and wires in the two listeners, the user
 * data and the device. The data listener queues every delivered list for next() to take with a
 * timeout, and the finish listener counts its calls. The fields are public so tests can read
 * service, properties, the queue and the counter directly.
 */
package com.lanbelor.plugin.bt;

import android.content.Context;
import android.os.IBinder;

import com.bm.ui.bluetooth.IStrategyProvider;
import com.bm.ui.bluetooth.bean.UserData;
import com.bm.ui.bluetooth.linsteners.OnDataProcessedListener;
import com.bm.ui.bluetooth.linsteners.OnStrategyFinishListener;
import com.bm.ui.bluetooth.strategy.IDataStrategy;
import com.bm.ui.bluetooth.strategy.IOBluetooth;
import com.lanbelor.plugin.bt.util.Util;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.robolectric.RuntimeEnvironment;

import java.util.Dictionary;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part: the plug-in framework's context for the bundle (Robolectric's application
 * context, the registered service kept), and the listeners the host hands a strategy.
 */
public class HostContext implements BundleContext {
	/**
	 * Tests join these package prefixes with a simple class name to form the full name passed to
	 * getStrategy.
	 */
	public static final String CLASSIC = "com.bm.ui.bluetooth.strategy.impl.classic.";
	public static final String BLE = "com.bm.ui.bluetooth.strategy.impl.ble.";
	public final BtStrategyActivator activator = new BtStrategyActivator();
	public IBinder service;
	public Dictionary<String, ?> properties;
	/**
	 * The Optional is needed because LinkedBlockingQueue rejects null elements. It lets a null
	 * list from a strategy be queued and still be told apart from the null that poll returns on a
	 * timeout.
	 */
	public final BlockingQueue<Optional<List<?>>> data = new LinkedBlockingQueue<>();
	/**
	 * A counter rather than a flag, so tests can check that finish fired exactly once and reset it
	 * with getAndSet(0).
	 */
	public final AtomicInteger finished = new AtomicInteger();

	public final OnDataProcessedListener listener = new OnDataProcessedListener.Stub() {
		@Override
		public void onDataProcessed(@SuppressWarnings("rawtypes") List list) {
			System.out.println("data: " + Util.getGsonString(list));
			data.add(Optional.ofNullable(list));
		}
	};

	public final OnStrategyFinishListener finish = new OnStrategyFinishListener.Stub() {
		@Override
		public void onStrategyFinish() {
			System.out.println("strategy finished");
			finished.incrementAndGet();
		}
	};

	@Override
	public Bundle getBundle() {
		// The bundle id is fixed at 1.
		return () -> 1L;
	}

	@Override
	public Context getAndroidContext() {
		return RuntimeEnvironment.getApplication();
	}

	@Override
	public ServiceRegistration registerService(String clazz, Object service, Dictionary<String, ?> properties) {
		// Throws ClassCastException if the activator registers anything that is not an IBinder.
		this.service = (IBinder) service;
		this.properties = properties;
		// Unregistering only clears service, so a null service after stop shows that stop called
		// unregister.
		return () -> this.service = null;
	}

	/** Starts the bundle and waits until its provider has loaded the device list. */
	public IStrategyProvider start() throws Exception {
		activator.start(this);
		IStrategyProvider provider = IStrategyProvider.Stub.asInterface(service);
		// Each RuntimeException counts as "not loaded yet" and is retried every 25 ms. The
		// exception from the attempt at i = 201, the 202nd, is rethrown, which is about 5 s in
		// all. Checked exceptions are not caught and propagate at once.
		for (int i = 0; ; i++) {
			try {
				provider.getSupportedDevices();
				return provider;
			} catch (RuntimeException e) {
				if (i > 200) {
					throw e;
				}
				Thread.sleep(25);
			}
		}
	}

	/** A strategy from the provider with the listeners, the user data and the device set. */
	public IDataStrategy strategy(IStrategyProvider provider, String className, IOBluetooth io, UserData user)
			throws Exception {
		IDataStrategy strategy = provider.getStrategy(className);
		strategy.setOnDataProcessedListener(listener);
		strategy.setOnStrategyFinishListener(finish);
		strategy.setUserData(user);
		strategy.setIOBluetooth(io);
		return strategy;
	}

	/** The next list the listener got (null if it got null); fails when none comes. */
	public List<?> next() throws InterruptedException {
		// Waits at most 6 s. A null here can only mean a timeout, because the listener always
		// queues an Optional. An empty Optional becomes a null list.
		Optional<List<?>> list = data.poll(6, TimeUnit.SECONDS);
		if (list == null) {
			throw new AssertionError("no data delivered");
		}
		return list.orElse(null);
	}
}
