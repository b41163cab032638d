/*
 * Feeds byte streams from HexDevice to three classic Fhr strategies, named by class, and checks
 * what reaches the host and what the strategy writes back. Stored records go through two parsers
 * that must agree and through failure cases; the frame tests cover checksums, dropped frames,
 * resynchronising after stray bytes and stopping on cancel.
 */
package com.lanbelor.plugin.bt;

import static com.lanbelor.plugin.bt.HostContext.CLASSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.bm.ui.bluetooth.IStrategyProvider;
import com.bm.ui.bluetooth.bean.FhrData;
import com.bm.ui.bluetooth.bean.FhrRecord;
import com.bm.ui.bluetooth.strategy.IDataStrategy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The Contec monitor's stored records, both parsers, and Lakning protocol 1. */
@RunWith(RobolectricTestRunner.class)
public class FhrStrategyTest {
	/**
	 * One wave block, appended after each fhr value in RECORDS and expected back as each record's
	 * wave.
	 */
	private static final String WAVE = " 10 11 12 13 14 15 16 17 18 19 1a";
	/** Two stored records, 2026-12-16 10:00:00 to 10:05:00 (FHR 140, 142) and 11:00:00 to 11:01:00 (144). */
	private static final String RECORDS = "09 02 00 1a 0c 10 0a 00 00 0a 05 00 8c" + WAVE + " 8e" + WAVE + " f4"
			+ " 09 02 01 1a 0c 10 0b 00 00 0b 01 00 90" + WAVE + " f4";

	private HostContext host;
	private IStrategyProvider provider;

	@Before
	public void start() throws Exception {
		host = new HostContext();
		provider = host.start();
	}

	private HexDevice process(String strategy, String input) throws Exception {
		HexDevice io = new HexDevice(input, 50);
		host.strategy(provider, CLASSIC + strategy, io, null).process();
		return io;
	}

	/**
	 * Renders a record set as start, end and each fhr/wave pair, so two parsers' results compare
	 * as one string.
	 */
	private String describe(FhrData data) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder sb = new StringBuilder(format.format(data.startTime) + " " + format.format(data.endTime));
		for (FhrRecord record : data.datas) {
			sb.append(" ").append(record.fhr).append("/").append(HexDevice.hex(record.wave));
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void contecDeliversStoredRecordsThenDeletesThem() throws Exception {
		HexDevice io = process("FhrDataStrategyClassicContec", "0a 00 02 00\n" + RECORDS);
		List<FhrData> data = (List<FhrData>) host.next();
		assertEquals(2, data.size());
		assertEquals("2026-12-16 10:00:00 2026-12-16 10:05:00 140/" + WAVE.trim() + " 142/" + WAVE.trim(),
				describe(data.get(0)));
		assertEquals("2026-12-16 11:00:00 2026-12-16 11:01:00 144/" + WAVE.trim(), describe(data.get(1)));
		// Three writes in order; of the first only its leading three bytes are compared.
		assertEquals(3, io.written.size());
		assertEquals("7d a3 1a", io.written(0).substring(0, 8));
		assertEquals("7d a6", io.written(1));
		assertEquals("7a", io.written(2));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void contecMakersParserGivesTheSameRecords() throws Exception {
		process("FhrDataStrategyClassicContec", "0a 00 02 00\n" + RECORDS);
		List<FhrData> expected = (List<FhrData>) host.next();
		HexDevice io = process("FhrDataStrategyClassicContecV2", "0a 00 02 00\n" + RECORDS);
		List<FhrData> data = (List<FhrData>) host.next();
		assertEquals(2, data.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(describe(expected.get(i)), describe(data.get(i)));
		}
		assertEquals("7a", io.written(2));
	}

	@Test
	public void failedTimeSyncOrTransferDeliversAndDeletesNothing() throws Exception {
		for (String strategy : new String[] { "FhrDataStrategyClassicContec", "FhrDataStrategyClassicContecV2" }) {
			HexDevice io = process(strategy, "0b 00 02 00\n" + RECORDS);
			// The poll waits 200 ms for data that must not arrive; written is counted after
			// process has returned.
			assertNull(host.data.poll(200, TimeUnit.MILLISECONDS));
			assertEquals(1, io.written.size());
			// the connection drops before the second record's end marker
			io = process(strategy, "0a 00 02 00\n" + RECORDS.substring(0, RECORDS.length() - 3));
			assertNull(host.data.poll(200, TimeUnit.MILLISECONDS));
			assertEquals(2, io.written.size());
		}
	}

	/** A Lakning protocol 1 sound frame: 64 groups of 5 bytes, then the checksum of the 320. */
	private static String sound(boolean goodSum) {
		// The 320 group bytes sum to 64 × (0xfc + 0x80) = 24320, whose low byte is 00, so only the
		// goodSum frame carries a matching checksum.
		StringBuilder sb = new StringBuilder("55 aa 08");
		for (int i = 0; i < 64; i++) {
			sb.append(" fc 00 00 00 80");
		}
		return sb.append(goodSum ? " 00\n" : " 01\n").toString();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void lakningGivesEachFhrWithTheSoundSinceTheLast() throws Exception {
		// Two good sound frames precede the 140 frame, so it carries 512 samples, 256 per frame;
		// no sound comes before the 141 frame, so its sound is null.
		process("FhrDataStrategyClassicLakning", sound(true) + sound(true) + "55 aa 01 8c 01 02 8f\n55 aa 01 8d 00 00 8d");
		FhrRecord first = ((List<FhrData>) host.next()).get(0).datas.get(0);
		assertEquals(140, first.fhr);
		assertEquals(512, first.sound.length);
		// sample 0 of a group: the top 6 bits of 0xfc, the top 2 bits of 0x80
		assertEquals((byte) 0xbf, first.sound[256]);
		assertEquals(0, first.sound[257]);
		FhrRecord second = ((List<FhrData>) host.next()).get(0).datas.get(0);
		assertEquals(141, second.fhr);
		assertNull(second.sound);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void lakningLeavesOutBadSoundBadFhrAndBadHeaders() throws Exception {
		// The bad-sum sound frame, the 8b frame, whose last byte is not the sum of the three
		// before it as in the others, and the frame starting 55 ab are all dropped, so only 141
		// arrives, with one frame's 256 samples.
		process("FhrDataStrategyClassicLakning", sound(false) + sound(true) + "55 aa 01 8b 00 00 00\n"
				+ "55 ab 01 8c 00 00 8c\n55 aa 01 8d 00 00 8d");
		List<FhrData> data = (List<FhrData>) host.next();
		assertEquals(1, data.get(0).datas.size());
		assertEquals(141, data.get(0).datas.get(0).fhr);
		assertEquals(256, data.get(0).datas.get(0).sound.length);
		assertNull(host.data.poll(300, TimeUnit.MILLISECONDS));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void lakningFindsSplitHeadersAndFramesAfterAStrayByte() throws Exception {
		// a header split over two reads, then back-to-back frames with a stray byte between them
		process("FhrDataStrategyClassicLakning", "55\naa 01 8c 00 00 8c 00 55 aa 01 8d 00 00 8d 55 aa 01 8e 00 00 8e");
		// Each value must arrive as its own delivery, in order.
		for (int fhr = 140; fhr <= 142; fhr++) {
			assertEquals(fhr, ((List<FhrData>) host.next()).get(0).datas.get(0).fhr);
		}
	}

	@Test
	public void lakningStopsOnCancel() throws Exception {
		String fhr = "55 aa 01 8c 00 00 8c\n";
		HexDevice io = new HexDevice(fhr + fhr + fhr + fhr + fhr + fhr, 200);
		IDataStrategy strategy = host.strategy(provider, CLASSIC + "FhrDataStrategyClassicLakning", io, null);
		Thread reader = new Thread(() -> {
			try {
				strategy.process();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		reader.start();
		host.next();
		strategy.cancel();
		reader.join(600);
		assertFalse(reader.isAlive());
		assertNull(host.data.poll(300, TimeUnit.MILLISECONDS));
		// The device gives -1 only once closed or past its last line, so with lines still unread
		// this shows the input was closed.
		assertEquals(-1, io.read(new byte[1]));
	}
}
