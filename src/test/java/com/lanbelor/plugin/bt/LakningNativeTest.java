/*
 * Feeds hex frames to the Lakning strategies and checks the FhrData they deliver. Each 55 aa frame
 * of type 01 or 03 carries a rate byte, and frames of type 08 or 09 full of zeros carry sound.
 * Each test gets a fresh host and provider from @Before. Results are taken in delivery order
 * through next(), and the BLE tests also check the finish count and the threads the strategy
 * starts.
 */
package com.lanbelor.plugin.bt;

import static com.lanbelor.plugin.bt.HostContext.BLE;
import static com.lanbelor.plugin.bt.HostContext.CLASSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bm.ui.bluetooth.IStrategyProvider;
import com.bm.ui.bluetooth.bean.FhrData;
import com.bm.ui.bluetooth.bean.FhrRecord;
import com.bm.ui.bluetooth.strategy.IDataStrategy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Lakning protocols 2 and 3, whose sound the native decoder turns into 8-bit PCM. */
@RunWith(RobolectricTestRunner.class)
public class LakningNativeTest {
	private HostContext host;
	private IStrategyProvider provider;

	@Before
	public void start() throws Exception {
		host = new HostContext();
		provider = host.start();
	}

	/** A sound frame whose ADPCM is all zero nibbles, which decode to silence: 200 samples of 0x80. */
	private static String sound(String type, int bodyLength) {
		// Builds "55 aa <type>", then bodyLength bytes of 00, then a newline. The newline ends one
		// read or notification of the HexDevice.
		StringBuilder sb = new StringBuilder("55 aa " + type);
		for (int i = 0; i < bodyLength; i++) {
			sb.append(" 00");
		}
		return sb.append("\n").toString();
	}

	private static void assertSilence(int frames, byte[] sound) {
		// Compares hex strings rather than arrays so a failure shows which bytes differ. The
		// expected length is 200 bytes per frame.
		byte[] expected = new byte[200 * frames];
		Arrays.fill(expected, (byte) 0x80);
		assertEquals(HexDevice.hex(expected), HexDevice.hex(sound));
	}

	@SuppressWarnings("unchecked")
	private FhrData next() throws InterruptedException {
		// Takes the first element of the next delivered list. The unchecked cast only fails when
		// the element is used.
		return ((List<FhrData>) host.next()).get(0);
	}

	@Test
	public void protocol2GivesFhrWithDecodedSound() throws Exception {
		// Two 101-byte type-08 sound frames come before the rate frame. Rate byte 8a is 138, and
		// the expected sound is 2 × 200 = 400 bytes.
		HexDevice io = new HexDevice(sound("08", 101) + sound("08", 101) + "55 aa 01 8a 00 00 00 00 00 00", 50);
		host.strategy(provider, CLASSIC + "FhrDataStrategyClassicLakningV2", io, null).process();
		FhrRecord record = next().datas.get(0);
		assertEquals(138, record.fhr);
		assertSilence(2, record.sound);
	}

	@Test
	public void protocol3RecordsCoverBackToBackIntervals() throws Exception {
		// One 104-byte type-09 sound frame, then rate frames 8c (140) and 8e (142). Each rate
		// frame is delivered as its own FhrData.
		HexDevice io = new HexDevice(sound("09", 104) + "55 aa 03 8c 00 00 00 00 00 00\n55 aa 03 8e 00 00 00 00 00 00", 50);
		host.strategy(provider, CLASSIC + "FhrDataStrategyClassicLakningV3", io, null).process();
		FhrData first = next();
		FhrData second = next();
		assertEquals(140, first.datas.get(0).fhr);
		assertSilence(1, first.datas.get(0).sound);
		assertEquals(142, second.datas.get(0).fhr);
		// The second record starts exactly where the first ends, so the intervals leave no gap.
		assertEquals(first.endTime, second.startTime);
	}

	@Test
	public void protocols2And3FindSplitHeadersAndFramesAfterAStrayByte() throws Exception {
		for (String version : new String[] { "V2", "V3" }) {
			String type = version.equals("V2") ? "01" : "03";
			// a header split over two reads, then back-to-back frames with a stray byte between them
			String input = "55\naa " + type + " 8c 00 00 00 00 00 00 00 55 aa " + type + " 8e 00 00 00 00 00 00";
			// The host and its queue are shared by both iterations, so each version's two records
			// must be taken before the next version runs.
			host.strategy(provider, CLASSIC + "FhrDataStrategyClassicLakning" + version, new HexDevice(input, 50), null)
					.process();
			assertEquals(140, next().datas.get(0).fhr);
			assertEquals(142, next().datas.get(0).fhr);
		}
	}

	@Test
	public void protocol3OverBleFromNotifications() throws Exception {
		// the sound frame comes split over two notifications
		String sound = sound("09", 104);
		// The frame string is 321 characters: 8 for "55 aa 09", 312 for the zeros and the newline.
		// Cutting at 150 puts the header and 47 zero bytes in the first notification and the other
		// 57 in the second. The rate frame comes third.
		HexDevice io = new HexDevice(sound.substring(0, 150) + "\n" + sound.substring(150)
				+ "55 aa 03 8c 00 00 00 00 00 00", 50);
		IDataStrategy strategy = host.strategy(provider, BLE + "FhrDataStrategyBleLakning", io, null);
		strategy.process();
		for (int i = 0; i < io.size(); i++) {
			strategy.onCharacteristicChanged();
		}
		FhrRecord record = next().datas.get(0);
		assertEquals(140, record.fhr);
		assertSilence(1, record.sound);
		// Disconnecting is what ends the BLE strategy: finish must have fired exactly once.
		strategy.onDeviceDisconnected();
		assertEquals(1, host.finished.get());
	}

	@Test
	public void bleSecondStartGoesOnAndCancelEndsItsThreads() throws Exception {
		IDataStrategy strategy = host.strategy(provider, BLE + "FhrDataStrategyBleLakning",
				new HexDevice("55 aa 03 8c 00 00 00 00 00 00", 0), null);
		strategy.process();
		// Snapshots the threads after the first start, so the set difference leaves only those
		// started by the second process call. Of these, only classes whose names contain Lakning
		// are counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// a second start replaces the reader and its handler, which go on taking data
		strategy.process();
		Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		started.removeIf(thread -> !thread.getClass().getName().contains("Lakning"));
		assertEquals(2, started.size());
		// A single notification after the restart still yields the 140 frame, which shows the
		// replacement threads take data.
		strategy.onCharacteristicChanged();
		assertEquals(140, next().datas.get(0).fhr);
		// After cancel, both new threads must end within 1 s each. The thread's name is used as
		// the failure message.
		strategy.cancel();
		for (Thread thread : started) {
			thread.join(1000);
			assertFalse(thread.getName(), thread.isAlive());
		}
	}
}
