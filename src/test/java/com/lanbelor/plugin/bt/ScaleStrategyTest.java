/*
 * Tests the thermometer and scale strategies against a scripted HexDevice. BLE strategies are
 * driven with one notification per packet, classic ones through process. Each test then checks the
 * bytes written to the device, by index through io.written(i), and the TempData or WtData the
 * listener queued. Every strategy() call replaces io, so later assertions refer to the latest
 * strategy's device. @Before gives each test a fresh host and provider.
 */
package com.lanbelor.plugin.bt;

import static com.lanbelor.plugin.bt.HostContext.BLE;
import static com.lanbelor.plugin.bt.HostContext.CLASSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bm.ui.bluetooth.IStrategyProvider;
import com.bm.ui.bluetooth.bean.TempData;
import com.bm.ui.bluetooth.bean.UserData;
import com.bm.ui.bluetooth.bean.WtData;
import com.bm.ui.bluetooth.strategy.IDataStrategy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The thermometer and the scales. */
@RunWith(RobolectricTestRunner.class)
public class ScaleStrategyTest {
	/**
	 * Age 30 and height 170, which are 1e and aa in hex. Both show up in the requests the tests
	 * expect.
	 */
	private static final UserData USER = new UserData(30, 170);
	/**
	 * A 20-byte packet that starts with ca like ACCUWAY. In the V2 test the user-data request is
	 * written only once this packet has been notified.
	 */
	private static final String FIRST = "ca 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00\n";
	/** Accuway: gender 1, age 30, height 165, weight 0x1a0a, fat 0x00d2, ... scale type 1. */
	private static final String ACCUWAY = "ca 01 1e a5 1a 0a 00 d2 02 26 00 1e 01 90 05 06 40 00 f5 01";
	private static final String LEFU_HALF1 = "cf 00 00 a5 05 dc 00 c8";
	private static final String LEFU_HALF2 = "1e 01 90 05 02 26 06 40";
	/**
	 * The trailing newline makes the error a packet of its own, apart from the halves that follow.
	 */
	private static final String LEFU_ERROR = "fd 31 00 00 00 00 00 31\n";
	private static final String LEFU_REQUEST = "fe 00 00 00 aa 1e 00 b4";
	private static final String LEFU_CLOSE = "fd 35 00 00 00 00 00 35";

	private HostContext host;
	private IStrategyProvider provider;
	private HexDevice io;

	@Before
	public void start() throws Exception {
		host = new HostContext();
		provider = host.start();
	}

	/**
	 * Replaces io on every call, so io.written and io.size refer only to the latest strategy.
	 */
	private IDataStrategy strategy(String className, String input, UserData user) throws Exception {
		io = new HexDevice(input, 20);
		return host.strategy(provider, className, io, user);
	}

	/** Hands the strategy the device's next packets as notifications. */
	private void notify(IDataStrategy strategy, int count) throws Exception {
		for (int i = 0; i < count; i++) {
			strategy.onCharacteristicChanged();
		}
	}

	private WtData weight() throws InterruptedException {
		return (WtData) host.next().get(0);
	}

	@Test
	public void fobaRequestsAndDeliversEachTemperature() throws Exception {
		IDataStrategy foba = strategy(BLE + "TempDataStrategyBleFoba", "55 90 00 00 00 e5\n55 99 00 0e 74 00", null);
		foba.process();
		assertEquals("aa 30 00 da", io.written(0));
		notify(foba, 1);
		assertEquals("aa 39 00 e3", io.written(1));
		notify(foba, 1);
		assertEquals(37.0, ((TempData) host.next().get(0)).temperature, 1e-9);
		assertEquals("aa 39 00 e3", io.written(2));
	}

	@Test
	public void fobaWritesNoRequestAfterCancel() throws Exception {
		IDataStrategy foba = strategy(BLE + "TempDataStrategyBleFoba", "55 99 00 0e 74 00", null);
		foba.process();
		// After cancel, a notification writes nothing beyond the one request from process, and
		// nothing is delivered within 100 ms.
		foba.cancel();
		notify(foba, 1);
		assertEquals(1, io.written.size());
		assertNull(host.data.poll(100, TimeUnit.MILLISECONDS));
	}

	@Test
	public void accuwaySendsUserDataThenDeliversWeight() throws Exception {
		IDataStrategy scale = strategy(BLE + "WtDataStrategyBleAccuway", FIRST + ACCUWAY, USER);
		scale.process();
		notify(scale, 2);
		// Weight 0x1a0a is 6666, delivered as 66.66, and fat 0x00d2 is 210. The single request
		// carries USER's 1e and aa.
		WtData data = weight();
		assertEquals(66.66, data.weight, 1e-9);
		assertEquals(210, ((Map<?, ?>) data.extra).get("fat"));
		assertEquals(1, host.finished.get());
		assertEquals("10 01 01 1e aa", io.written(0));
	}

	@Test
	public void accuwaySecondProtocolWeighsInTenths() throws Exception {
		// The weight bytes become 02 bc, which is 700. V2 reads this in tenths, 70.0, and keeps
		// the raw 700 under "weight" in extra.
		IDataStrategy scale = strategy(BLE + "WtDataStrategyBleAccuwayV2", FIRST + ACCUWAY.replace("1a 0a", "02 bc"), USER);
		scale.process();
		notify(scale, 1);
		assertEquals("10 01 01 1e aa", io.written(0));
		notify(scale, 1);
		WtData data = weight();
		assertEquals(70.0, data.weight, 1e-9);
		assertEquals(700, ((Map<?, ?>) data.extra).get("weight"));
		assertEquals(1, host.finished.get());
	}

	@Test
	public void packetsTooShortToParseArePassedOver() throws Exception {
		for (String accuway : new String[] { "WtDataStrategyBleAccuway", "WtDataStrategyBleAccuwayV2" }) {
			// A 5-byte packet, FIRST, and a 6-byte cut-off ACCUWAY must all pass without a
			// delivery or a finish. Only the full ACCUWAY gives raw weight 0x1a0a. No process call
			// is made, so notifications alone drive the strategy.
			IDataStrategy scale = strategy(BLE + accuway, "ca 01 02 03 04\n" + FIRST + "ca 01 1e a5 1a 0a\n" + ACCUWAY, USER);
			notify(scale, 3);
			assertNull(host.data.poll(100, TimeUnit.MILLISECONDS));
			assertEquals(0, host.finished.get());
			notify(scale, 1);
			assertEquals(0x1a0a, ((Map<?, ?>) weight().extra).get("weight"));
			// The host is shared by both loop rounds, so the counter is reset to 0 for the next
			// one.
			assertEquals(1, host.finished.getAndSet(0));
		}
	}

	@Test
	public void noUserDataNoRequest() throws Exception {
		// Without user data, the V2 request that FIRST triggers in the test above is not written.
		notify(strategy(BLE + "WtDataStrategyBleAccuwayV2", FIRST + ACCUWAY, null), 1);
		assertEquals(0, io.written.size());
		strategy(CLASSIC + "WtDataStrategyClassicLefu", LEFU_HALF1 + "\n" + LEFU_HALF2, null).process();
		assertEquals(0, io.written.size());
		strategy(BLE + "WtDataStrategyBleLefu", LEFU_HALF1 + " " + LEFU_HALF2, null).process();
		// The 200 ms wait leaves room for a write the BLE strategy might make after process
		// returns.
		Thread.sleep(200);
		assertEquals(0, io.written.size());
		assertNull(host.data.poll(100, TimeUnit.MILLISECONDS));
	}

	@Test
	public void lefuBleAsksAgainOnErrorThenDeliversAndCloses() throws Exception {
		// Process writes the request at once, and the error notification makes the strategy write
		// it again without finishing. The next notification holds both halves, which gives 75.0
		// followed by the close packet and one finish.
		IDataStrategy scale = strategy(BLE + "WtDataStrategyBleLefu", LEFU_ERROR + LEFU_HALF1 + " " + LEFU_HALF2, USER);
		scale.process();
		assertEquals(LEFU_REQUEST, io.written(0));
		notify(scale, 1);
		assertEquals(LEFU_REQUEST, io.written(1));
		assertEquals(0, host.finished.get());
		notify(scale, 1);
		WtData data = weight();
		assertEquals(75.0, data.weight, 1e-9);
		assertEquals(LEFU_CLOSE, io.written(2));
		assertEquals(1, host.finished.get());
	}

	@Test
	public void lefuClassicAsksAgainOnErrorThenDeliversAndCloses() throws Exception {
		// Classic process reads the packets itself, so no notifications are sent. written(0) comes
		// from process, (1) is the request repeated after the error, and (2) is the close packet.
		strategy(CLASSIC + "WtDataStrategyClassicLefu", LEFU_ERROR + LEFU_HALF1 + "\n" + LEFU_HALF2, USER).process();
		WtData data = weight();
		assertEquals(75.0, data.weight, 1e-9);
		assertEquals(0.04, (Double) ((Map<?, ?>) data.extra).get("bone"), 1e-9);
		assertEquals(LEFU_REQUEST, io.written(1));
		assertEquals(LEFU_CLOSE, io.written(2));
	}

	@Test
	public void lefuGivesUpAfterItsRetries() throws Exception {
		// Classic: three errors leave three writes, and the lone first half delivers nothing. BLE:
		// four errors give four writes, the last one a request, and no fifth write follows within
		// 200 ms.
		strategy(CLASSIC + "WtDataStrategyClassicLefu", LEFU_ERROR + LEFU_ERROR + LEFU_ERROR + LEFU_HALF1, USER).process();
		assertEquals(3, io.written.size());
		IDataStrategy scale = strategy(BLE + "WtDataStrategyBleLefu", LEFU_ERROR + LEFU_ERROR + LEFU_ERROR + LEFU_ERROR, USER);
		scale.process();
		notify(scale, 4);
		assertEquals(LEFU_REQUEST, io.written(3));
		Thread.sleep(200);
		assertEquals(4, io.written.size());
		assertNull(host.data.poll(100, TimeUnit.MILLISECONDS));
	}

	@Test
	public void contecScaleHandsTheWeightToTheListener() throws Exception {
		// A classic strategy with no user data. The weight comes from the second packet, and three
		// commands are written in the order checked below.
		strategy(CLASSIC + "WtDataStrategyClassicContec",
				"93 8e 04 00 05 00 04\n93 8e 0c 00 05 03 00 00 00 00 00 00 1a 2b 00", null).process();
		assertEquals(66.99, weight().weight, 1e-9);
		assertEquals("93 8e 08 00 05 01 43 4f 4e 54 42", io.written(0));
		assertEquals("93 8e 04 00 05 03 0c", io.written(1));
		assertEquals("93 8e 04 00 05 07 10", io.written(2));
	}
}
