package dnw.srvlic.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Day strings of licenses and serial numbers, all in one format, and the index of a sub serial
 * number.
 */
public class LicUtils {
	private static final String DAY_FORMAT = "yyyy-MM-dd";

	// 7 gives "0007"
	public static String formatIntAs4(int index) {
		// An index of 10000 or more takes five or more digits.
		return String.format("%04d", index);
	}

	/**
	 * Null for a null, empty or unparsable day.
	 */
	public static Date stringToDate(String day) {
		if (day == null || day.isEmpty()) {
			return null;
		}
		try {
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
			// Parsing is lenient, so "2026-13-01" rolls over into the next year. The result is
			// midnight in the JVM's default time zone.
			return new SimpleDateFormat(DAY_FORMAT).parse(day);
		} catch (ParseException e) {
			System.err.println("WARNING: Can not parse the day: " + day);
			return null;
		}
	}

	/**
	 * A day that can not be read gives 0, the epoch.
	 */
	public static long stringDateToTimestamp(String day) {
		Date date = stringToDate(day);
		return date == null ? 0 : date.getTime();
	}

	public static String timestampToString(long timestamp) {
		return new SimpleDateFormat(DAY_FORMAT).format(new Date(timestamp));
	}
}
