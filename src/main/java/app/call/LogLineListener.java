package app.call;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Receives the lines of a LogSource.
 */
public abstract class LogLineListener {

	public abstract void onLogLine(String line);

	/**
	 * Reads the "MM-dd HH:mm:ss.SSS" stamp at the start of a logcat line as a time of the current
	 * year, in ms since the epoch. Gives null when the line does not start with one.
	 */
	public Long parseTimestamp(String line) {
		if (line == null || line.length() < 18)
			return null;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
			format.setLenient(false);
			int year = Calendar.getInstance().get(Calendar.YEAR);
			return format.parse(year + "-" + line.substring(0, 18)).getTime();
		} catch (ParseException e) {
			return null;
		}
	}
}
