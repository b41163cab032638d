/*
 * Replays packets written as hex text through the IOBluetooth calls: read, readSingle and readAll
 * take bytes from the current line, available loads the next line when it runs out, and after
 * closeInputStream every read reports the end. Whatever the strategy writes is kept in written for
 * tests to check with written(index).
 */
package com.lanbelor.plugin.bt;

import com.bm.ui.bluetooth.strategy.IOBluetooth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a Bluetooth device, as the host's IOBluetooth over its connection: one packet a line
 * of hex bytes ('#' starts a comment). It pauses before each new line and before the end, so that
 * the strategies' data handler threads keep up, and records what the strategy writes.
 */
public class HexDevice extends IOBluetooth.Stub {
	/**
	 * Synchronized because strategy threads add to it while the test thread reads it.
	 */
	public final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
	private final List<byte[]> lines = new ArrayList<byte[]>();
	private final long pause;
	private byte[] line = new byte[0];
	private int pos;
	private int next;
	private boolean closed;

	public HexDevice(String input, long pause) {
		this.pause = pause;
		for (String text : input.split("\n")) {
			// Text after '#' is dropped and blank lines skipped; each remaining token is parsed as
			// hex and cast, so fc becomes (byte) -4.
			text = text.replaceAll("#.*", "").trim();
			if (text.isEmpty()) {
				continue;
			}
			String[] hex = text.split("\\s+");
			byte[] packet = new byte[hex.length];
			for (int i = 0; i < hex.length; i++) {
				packet[i] = (byte) Integer.parseInt(hex[i], 16);
			}
			lines.add(packet);
		}
	}

	/** The number of lines (packets) in the input. */
	public int size() {
		return lines.size();
	}

	/** Moves on to the next line once the current one is used up; false after the last. */
	private synchronized boolean available() {
		if (closed) {
			return false;
		}
		if (pos < line.length) {
			return true;
		}
		// The sleep runs while the lock is held, so closeInputStream waits until it ends.
		sleep();
		if (next >= lines.size()) {
			return false;
		}
		line = lines.get(next++);
		pos = 0;
		return true;
	}

	@Override
	public synchronized int read(byte[] buffer) {
		if (!available()) {
			return -1;
		}
		// A read never spans two lines: a four-byte buffer on a line with two bytes left gets 2.
		int count = Math.min(buffer.length, line.length - pos);
		System.arraycopy(line, pos, buffer, 0, count);
		pos += count;
		return count;
	}

	@Override
	public synchronized byte readSingle() {
		if (!available()) {
			throw new IllegalStateException("end of input");
		}
		return line[pos++];
	}

	@Override
	public synchronized byte[] readAll() {
		// Skipping the rest of the current line makes available load the next, which is returned
		// whole and marked used.
		pos = line.length;
		if (!available()) {
			return null;
		}
		pos = line.length;
		return line;
	}

	@Override
	public void write(byte[] buffer) {
		written.add(buffer);
		System.out.println("write: " + hex(buffer));
	}

	@Override
	public void flush() {
		System.out.println("flush");
	}

	@Override
	public synchronized void closeInputStream() {
		closed = true;
		System.out.println("input closed");
	}

	@Override
	public void closeOutputStream() {
		System.out.println("output closed");
	}

	/** The index-th packet written, as hex; waits a few seconds for it, null if none comes. */
	public String written(int index) throws InterruptedException {
		// Up to 100 polls 50 ms apart, about five seconds.
		for (int i = 0; i < 100 && written.size() <= index; i++) {
			Thread.sleep(50);
		}
		return written.size() > index ? hex(written.get(index)) : null;
	}

	public static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff keeps a negative byte such as (byte) 0xfc printing as fc.
			sb.append(String.format("%02x ", b & 0xff));
		}
		return sb.toString().trim();
	}

	private void sleep() {
		try {
			Thread.sleep(pause);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
