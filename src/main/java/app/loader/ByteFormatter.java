package app.loader;

import java.text.DecimalFormat;

/**
 * A static class that is able to format byte values in human readable formats
 */
public class ByteFormatter {
	/**
	 * Units are powers of 1024, and anything below 1 MB is shown in KB. For example, 512 bytes
	 * gives "0.5 KB" and 5,000,000 bytes (about 4.77 MB) gives "5 MB".
	 */
	public static String format(float bytes) {

		// signum of the bytes value
		float signum = Math.signum(bytes);
		// The unit is picked on the magnitude, so -5 MB and 5 MB use the same unit.
		bytes = Math.abs(bytes);

		float kb = bytes / 1024f;
		float mb = bytes / (1024f * 1024f);
		float gb = bytes / (1024f * 1024f * 1024f);

		float toUse = 0;
		String unit = "KB";
		if (gb >= 1f) {
			toUse = gb;
			unit = "GB";
		} else if (mb >= 1f) {
			toUse = mb;
			unit = "MB";
		} else {
			toUse = kb;
			unit = "KB";
		}

		// signum has to be put on again (after precalculating the formatting)
		toUse *= signum;

		// decide about the format to use
		DecimalFormat formatter = null;
		// toUse is signed here, so every negative value takes the "0.#" format.
		if (toUse < 1f) {
			// use one decimal place if less than one (e.g. 0,3 MB)
			formatter = new DecimalFormat("0.#");
		} else if (gb < 1f) {
			// use no decimal places if XMB or XKB is larger than one
			formatter = new DecimalFormat("0");
		} else if (toUse < 10) {
			// use two decimal places for less than 10 GB
			formatter = new DecimalFormat("0.##");
		} else
			formatter = new DecimalFormat("0.#");

		// do the actual formatting
		return new StringBuilder().append(formatter.format(toUse)).append(" ")
				.append(unit).toString();
	}
}
