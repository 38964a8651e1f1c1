/*
 * Formats a millisecond count as a clock string: 3725000 becomes 01:02:05 and 65000 becomes 01:05.
 * The hours field appears only when it is non-zero, and every field is padded to two digits.
 */
package net.gartavel.audio.util;

public class Utils {
	public static String formatDuration(int milliseconds) {
		int seconds = milliseconds / 1000;
		int minutes = seconds / 60;
		int hours = minutes / 60;
		minutes = minutes % 60;
		seconds = seconds % 60;

		if (hours > 0)
			return twoDigitsFormat(hours) + ":" + twoDigitsFormat(minutes)
					+ ":" + twoDigitsFormat(seconds);
		else
			return twoDigitsFormat(minutes) + ":" + twoDigitsFormat(seconds);
	}

	private static String twoDigitsFormat(int digit) {
		if (digit < 10)
			return "0" + digit;
		else
			return String.valueOf(digit);
	}
}
