/*
 * Checks DateFormatUtil's duration texts, week bounds, full and date-only parsing, and the line
 * its main method prints.
 */
package com.lanbelor.plugin.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanbelor.plugin.bt.util.DateFormatUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;

/** The date and time helpers. */
@RunWith(RobolectricTestRunner.class)
public class DateFormatUtilTest {

	/**
	 * Epoch seconds for a day of the test's month in local time; set leaves the current
	 * milliseconds in place, and dividing by 1000 drops them so separate calls compare equal.
	 */
	private static long seconds(int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.DECEMBER, day, hour, minute, second);
		return c.getTimeInMillis() / 1000;
	}

	@Test
	public void formatsAndParses() throws Exception {
		// 3723000 ms is 3723 s, or 1 h 2 min 3 s; 999 ms falls below a second and shows as zero.
		assertEquals("01:02:03", DateFormatUtil.formatTime(3723000));
		assertEquals("00:00:00", DateFormatUtil.formatTime(999));
		// 500 s is 8 min 20 s; neither part is padded, and with no minutes only the seconds
		// appear.
		assertEquals("8'20\"", DateFormatUtil.formatTimeForVoice(500000));
		assertEquals("1'5\"", DateFormatUtil.formatTimeForVoice(65000));
		assertEquals("0\"", DateFormatUtil.formatTimeForVoice(0));

		// Wednesday 16 and Sunday 20 December 2026 lie in the week of Monday 14 to Sunday 20
		Calendar wednesday = Calendar.getInstance();
		wednesday.set(2026, Calendar.DECEMBER, 16, 15, 30, 0);
		assertEquals(seconds(14, 0, 0, 0), DateFormatUtil.getMondayStart(wednesday.getTime()));
		assertEquals(seconds(20, 23, 59, 59), DateFormatUtil.getSundayEnd(wednesday.getTime()));
		Calendar sunday = Calendar.getInstance();
		sunday.set(2026, Calendar.DECEMBER, 20, 8, 0, 0);
		// A Sunday maps back to the Monday six days before, so weeks end on Sunday.
		assertEquals(seconds(14, 0, 0, 0), DateFormatUtil.getMondayStart(sunday.getTime()));

		assertEquals("2026-12-16 15:30:00", DateFormatUtil.formatDateFull(DateFormatUtil.parseDateFull("2026-12-16 15:30:00")));
		assertNull(DateFormatUtil.parseDateFull("16/12/2026"));
		assertNull(DateFormatUtil.parseDateNotime("december"));
		assertNull(DateFormatUtil.formatDateNotime(null));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The output of main is captured, and System.out restored in finally even if main throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			DateFormatUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("500sec:8'20\"", printed.toString("UTF-8").trim());
	}
}
