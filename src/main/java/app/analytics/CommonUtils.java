/*
 * Static helpers used across the analytics code: byte-level number parsing, statistics,
 * billing-period date arithmetic, waiting on processes, reflective member access, permission
 * checks, logging and Google Analytics event sending. The static tracker is the one piece of
 * shared state, and trackEvent and trackEventWithLabel send through it. The period methods form a
 * chain: getDaysRemaining and getPeriodDayCount are built from getPeriodLength and
 * getDaysIntoPeriod, and all take the same Calendar and first day. parseSignedLong locates a
 * space-delimited field and hands its digits to parseDigits, and the log helpers prefix their tags
 * through withTransportTag.
 */
package app.analytics;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.core.SdkCore;
import app.format.ProcessKillerTask;
import app.format.ThreadSafeDateFormat;
import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.lib.remotenotifications.MelteMexInstanceIDService;
import ch.dorlevan.meltemex.wall.persistence.entity.KillerEntity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;

public final class CommonUtils {

	/**
	 * trackEvent and trackEventWithLabel dereference this without a null check, so it must be
	 * assigned before either is called.
	 */
	public static Tracker tracker;

	// doesn't use auto-increment indices
	public static long parseDigits(byte[] array, int start, int end) {
		// Clamps the range to the array, then reads bytes right to left, each an ASCII digit
		// weighted by a growing power of ten: for "123" that is 3*1 + 2*10 + 1*100 = 123. Any
		// non-digit byte, a sign included, throws NumberFormatException carrying the range text,
		// and an empty range returns 0. Digit runs too long for a long wrap under long arithmetic
		// instead of throwing.
		final int length = array.length;
		final int begin = start < 0 ? 0 : start;
		final int finish = end > length ? length : end;
		long result = 0;
		long digitMultiplier = 1;
		for (int i = finish - 1; i >= begin; i--) {
			final long digit = (long) array[i] - 0x30L;
			if (digit < 0 || digit > 9) throw new NumberFormatException(new String(array, begin, finish - begin));
			result += digit * digitMultiplier;
			digitMultiplier *= 10;
		}
		return result;
	}

	// population standard deviation (divides by the number of values)
	public static <T extends Number> double standardDeviation(Collection<T> data) {
		// Null or fewer than two values give NaN. Otherwise the mean comes first, then the mean
		// squared deviation: for {2, 4} the mean is 3, the squared deviations sum to 2, the
		// variance is 2 / 2 = 1 and the result is 1.
		if (data == null || data.size() < 2) { return Double.NaN; }
		double mean = Double.NaN;
		double variance;
		if (data.size() >= 2) {
			double sum = 0.0;
			for (T number : data) {
				sum+=number.doubleValue();
			}
			mean = (sum / data.size());
		}
		double sum2 = 0.0;
		for (T number : data) {
			sum2+= Math.pow(mean - number.doubleValue(), 2);
		}
		variance = sum2 / (data.size());

		return Math.sqrt(variance);
	}
	
	/**
	 * Each entity gets a staged delete, and one applyPending call after the loop applies them
	 * together.
	 */
	public static void clearKillerEntities(KeyedEntityCache<KillerEntity> cache) {
		for (KillerEntity entity : cache.selectAll()) {
			cache.deleteById(entity);
		}
		cache.applyPending();
	}
	
	public static void trackEvent(String category, String action) {
		// Sends with no label and a value of 0.
		Map<String, String> eventParams = CommonUtils.buildEventParams(category, action, null, 0);		
		tracker.send(eventParams);
	}
	
	public static void trackEventWithLabel(String category, String action, String label) {
		Map<String, String> eventParams = CommonUtils.buildEventParams(category, action, label, 0);		
		tracker.send(eventParams);
	}

	/**
	 * Prints the trace into an in-memory writer and returns its text; finally closes both writers
	 * and ignores the IOException that StringWriter.close declares.
	 */
	public static String stackTraceToString(Throwable throwable) {
		StringWriter sw = null;
		PrintWriter pw = null;
		try {
			sw = new StringWriter();
			pw = new PrintWriter(sw);
			throwable.printStackTrace(pw);
			return sw.toString(); 
		} finally {
			try {
				if(pw != null) pw.close();
				if(sw != null) sw.close();
			} catch(IOException ignore) {}
		}
	}

	public static String readStream(InputStream is) throws IOException
    {
        // Reading by lines turns every line ending into a single '\n' and adds one after the last
        // line; the stream is not closed here, so the caller keeps ownership of it.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ( (line = br.readLine() ) != null) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
	
	public static void refreshProfileTopic() {

		SdkCore sdk = SdkCore.instance;
		if (null == sdk) return;

		Context context = sdk.context;
		if (null == context) return;

		SharedPreferences prefs = context.getSharedPreferences("PushNotificationTopics", Context.MODE_APPEND);

		// The old topic is dropped before the new profile is looked up, so if the client or
		// profile is missing below, no profile topic stays subscribed while the preference still
		// holds the old name.
		if (prefs.contains("profile")) {
			String oldTopic = prefs.getString("profile", null);
			if (null != oldTopic) MelteMexInstanceIDService.unsubscribeFromTopic(oldTopic);
		}

        Client client = sdk.repositories.clientService.getCurrentClient();
		if (null == client) return;

        String clientId = client.getInstallId();
		String newProfile = sdk.repositories.configService.getOrCreateConfig(clientId).getUserProfile();
		if (null == newProfile) return;
		if (newProfile.isEmpty()) return;

		// A profile "gold" becomes "profile-gold"; it is stored before subscribing so the next
		// call can unsubscribe from it.
		String newTopic = String.format("profile-%s", newProfile);
		prefs.edit().putString("profile", newTopic).apply();
		MelteMexInstanceIDService.subscribeToTopic(newTopic);
	}
	
	public static int waitForProcess(Process process) {
		// Uses a 60000 ms, one-minute, timeout.
		return waitForProcessWithTimeout(process, 60000);
	}
	
	/**
	 * Returns the exit code, or Integer.MIN_VALUE when the process is null or waitFor throws, an
	 * interruption included. A positive timeout schedules a ProcessKillerTask for the process;
	 * zero or less waits with none. The timer is cancelled on every path so its thread ends with
	 * the call.
	 */
	public static int waitForProcessWithTimeout(Process process, int milliseconds) {
		Timer t = new Timer();
		int rc = Integer.MIN_VALUE;
		if (null != process) {
			if (milliseconds > 0) t.schedule(new ProcessKillerTask(process), milliseconds);
			try {
				rc = process.waitFor();
			} catch(Exception ex) { }
		}
		t.cancel();
		return rc;
	}
	
	// function to append index at the end of the input string
	public static String appendIndex(String prefix, int index) {
		// Only positive indexes are appended: ("item", 3) gives "item3", while 0 or below logs a
		// warning and returns an empty string. The 11 extra characters of capacity cover any int
		// written in decimal.
		String indexedString;
		if (index > 0) {
			int initialLength = prefix.length();
			indexedString = new StringBuilder(initialLength + 0xb).append(prefix).append(index).toString();
		} else {
			Log.w("CommonUtils", "index out of range for prefix " + prefix);
			indexedString = "";
		}
		return indexedString;
	}

	/**
	 * Create a default {@link SimpleDateFormat} that uses the gmt time zone and sets the locale.
	 */
	public static SimpleDateFormat createGmtDateFormat(String format, Locale locale) {
		// TimeZone.getTimeZone falls back to GMT for IDs it does not recognise, so the lowercase
		// "gmt" yields a GMT zone either way.
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);
		dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
		return dateFormat;
	}

	public static ThreadSafeDateFormat createGmtFormat(String format, Locale locale) {
		ThreadSafeDateFormat dateFormat = new ThreadSafeDateFormat(format, locale);
		dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
		return dateFormat;
	}
	
	/**
	 * Each package name becomes its own entity and is applied at once, so entries are written one
	 * applyPending call at a time in list order.
	 */
	public static void insertKillerPackages(KeyedEntityCache<KillerEntity> cache, List<String> killerPackages) {
		for (String killerPackage : killerPackages) {
			KillerEntity kp = cache.newEntity();
			kp.setPackageName(killerPackage);
			cache.stage(kp);
			cache.applyPending();
		}
	}

	/**
	 * The keys are Google Analytics Measurement Protocol fields: &ec category, &ea action, &el
	 * label, &ev value. Null category, action or label are left out, but the value is always set,
	 * so trackEvent sends "0".
	 */
	public static Map<String, String> buildEventParams(String category, String action, String label, long value) {
		HitBuilders.HitBuilder<HitBuilders.EventBuilder> builder = new HitBuilders.EventBuilder();
		if(category != null) {
			builder.set("&ec", category);
		}

		if(action != null) {
			builder.set("&ea", action);
		}

		if(label != null) {
			builder.set("&el", label);
		}

		builder.set("&ev", Long.toString(value));
		return builder.build();
	}
	
	/**
	 * Masks each byte to 0..255 and pads to two lowercase hex digits, so {0x0A, 0xFF} gives
	 * "0aff"; an empty array gives "".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte b : bytes) {
			String hexb = Integer.toHexString(0xFF & b);
			if (hexb.length() < 2) {
				hexb = "0" + hexb;
			}
			result.append(hexb);
		}
		return result.toString();
	}

	/**
	 * Invokes a declared no-argument method by name, private ones included, and returns its
	 * result. The process-wide security manager is cleared for the call and restored in finally;
	 * the method is synchronized so two callers cannot interleave that swap. Any failure prints
	 * its trace and returns null, which looks the same as a method that returns null.
	 */
	public synchronized static Object invokeHiddenMethod(Class<?> clazz, Object object, String methodName) {
		SecurityManager backup = System.getSecurityManager();
		try {
			System.setSecurityManager(null);
			Object result = null;
			Class[] args = new Class[0];
			Method method = clazz.getDeclaredMethod(methodName, args);
			method.setAccessible(true);
			result = method.invoke(object);
			return result;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			System.setSecurityManager(backup);
		}
		return null;
	}

	public static void logDebug(String tag, String message, Object arg) {
		// message is a String.format pattern filled with the single arg.
		Log.d(withTransportTag(tag), String.format(message, arg));
	}

	public static void logDebugVarargs(String tag, String message, Object... args) {
		Log.d(withTransportTag(tag), String.format(message, args));
	}

	public static void logError(String tag, String message, Throwable error) {
		Log.e(withTransportTag(tag), message, error);
	}

	/**
	 * Returns the index just past the first match at or after from, not the match start, or -1:
	 * source "abcd", pattern "bc", from 0 matches at 1 and returns 3. An empty pattern matches at
	 * from and returns from.
	 */
	public static int indexOfBytes(byte[] source, byte[] pattern, int from) {
		int lengthSrc = source.length;
		int lengthSub = pattern.length;

		if (from > lengthSrc || from + lengthSub > lengthSrc)
			return -1;

		for (int i = from; i <= (lengthSrc - lengthSub); i++) {// as long as the rest of the source array is at least as long as the sub array
			boolean subFound = true;
			// has to match all bytes from sub array
			for (int j = 0; j < lengthSub; j++) {
				// if any byte doesn't match the current byte of source break
				if (source[i + j] != pattern[j]) {
					subFound = false;
					break;
				}
			}
			if (subFound == true) {
				return i + lengthSub;
			}
		}
		return -1;
	}

	// pad left by char
	public static String padLeft(String s, char c, int length) {
		// Prepends c until length is reached, so ("7", '0', 3) gives "007"; strings already that
		// long come back unchanged.
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < length; i++) {
			sb.append(c);
		}
		sb.append(s);
		return sb.toString();
	}

	public static String formatUs(String format, Object... args) {
		// Locale.US keeps '.' as the decimal separator whatever the device locale.
		return String.format(Locale.US, format, args);
	}

	/**
	 * Returns the 1-based day within the period starting on _firstDay. With firstDay 15, March 20
	 * gives 20 - 14 = 6; March 10 of a non-leap year precedes the start, so the 28-day previous
	 * period is added: 10 + 28 - 14 = 24, Feb 15 being day 1.
	 */
	public static int getDaysIntoPeriod(Calendar _now, int _firstDay) {
		final int today = _now.get(Calendar.DAY_OF_MONTH);
		int daysIn = today;
		if (today < _firstDay) {
			// consider last month - this month starts on [first day] and ends on [first day -1]
			daysIn+= getPeriodLength(_now, _firstDay);
		}
		return daysIn - (_firstDay - 1);
	}

	/**
	 * Reads a declared field by name, private ones included; object may be null for a static
	 * field. Any failure prints its trace and returns null.
	 */
	public static Object getHiddenField(Class<?> clazz, Object object, String fieldName) {
		try {
			Field f = clazz.getDeclaredField(fieldName);
			f.setAccessible(true);
			return f.get(object);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static int getDaysRemaining(Calendar _now, int _firstDay) {
		// With firstDay 15, March 20 gives 31 - 6 = 25 days left after today.
		return getPeriodLength(_now, _firstDay) - getDaysIntoPeriod(_now, _firstDay);
	}

	public static int getPeriodDayCount(Calendar _now, int _firstDay) {
		// One more than getDaysRemaining because today is counted: 26 in that example.
		return getPeriodLength(_now, _firstDay) - getDaysIntoPeriod(_now, _firstDay) + 1;
	}

	public static int getPeriodLength(Calendar _now, int _firstDay) {
		// Works on a clone so the caller's Calendar is not moved.
		Calendar clone = (Calendar) _now.clone();

		final int current = clone.get(Calendar.DAY_OF_MONTH);
		int nextMax = clone.getActualMaximum(Calendar.DAY_OF_MONTH);
		int prevMax;

		// prevMax ends as this month's length and nextMax as next month's; when today is before
		// _firstDay the pair shifts back a month, since the period then runs from last month into
		// this one.
		clone.add(Calendar.MONTH, 1);
		nextMax = clone.getActualMaximum(Calendar.DAY_OF_MONTH);

		clone.add(Calendar.MONTH, -1);
		prevMax = clone.getActualMaximum(Calendar.DAY_OF_MONTH);

		if (current < _firstDay) {
			// use last month's length
			clone.add(Calendar.MONTH, -1);
			prevMax = clone.getActualMaximum(Calendar.DAY_OF_MONTH);
			clone.add(Calendar.MONTH, 1);
			nextMax = clone.getActualMaximum(Calendar.DAY_OF_MONTH);
		}

		// Days from _firstDay to the end of the first month plus the days before _firstDay in the
		// second, capped at that month's length. With firstDay 15 in a non-leap year, March 20
		// gives (31 - 15) + 15 = 31 and March 10 gives (28 - 15) + 15 = 28.
		return (prevMax - _firstDay) + Math.min(_firstDay, nextMax);
	}

	/**
	 *
	 * @param _now The current date to use
	 * @param _firstDay The first day of the period
	 * @return The beginning of the current period (according to {@code _firstDay}), as a {@link java.util.Calendar} with time fields (hh:mm:ss:ms) set to zero
	 */
	public static Calendar getPeriodStart(Calendar _now, int _firstDay) {
		// A day before _firstDay belongs to the period begun last month, so March 10 with firstDay
		// 15 gives Feb 15 at midnight. The day is capped at the month length, so firstDay 31 in
		// February lands on its last day.
		Calendar cal = (Calendar) _now.clone();
		boolean lastOne = cal.get(Calendar.DAY_OF_MONTH) < _firstDay;
		if (lastOne) {
			cal.add(Calendar.MONTH, -1);
		}
		cal.set(Calendar.DAY_OF_MONTH, Math.min(_firstDay, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
	
	public static String withTransportTag(String name) {
		return "TransportRuntime." + name;
	}
	
	public static Date startOfWeek(Date date) {
		// Default time zone and locale decide which weekday starts the week; the time is then
		// reset to midnight.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		cal.set(Calendar.HOUR_OF_DAY, 0);
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public static void logInfo(String tag, String message) {
		Log.i(withTransportTag(tag), message);
	}

	public static boolean hasLocationPermission(Context context) {
		// 0 is PackageManager.PERMISSION_GRANTED; either fine or coarse location is enough.
		return (0 == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
				|| (0 == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION));
	}

	public static boolean hasFineLocationPermission(Context context) {
		return (0 == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION));
	}

	public static boolean hasPhoneStatePermission(Context context) {
		return (0 == ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE));
	}
	
	public static String interleave(String a, String b) {
		// a must be as long as b or one character longer, else IllegalArgumentException.
		// Characters alternate from a, so ("ace", "bd") gives "abcde".
		final int shorterStringLength = a.length();
		int diff = shorterStringLength - b.length();
		if (diff < 0 || diff > 1) {
			throw new IllegalArgumentException("Invalid input received");
		}
		StringBuilder result = new StringBuilder(a.length() + b.length());
		for (int i = 0; i < a.length(); i++) {
			result.append(a.charAt(i));
			if (b.length() > i) {
				result.append(b.charAt(i));
			}
		}
		return result.toString();
	}

	// doesn't use auto-increment indices
	public static long parseSignedLong(final byte[] array, int[] pointers) {
		// skip leading spaces, find the end of the digits
		final int length = array.length;
		// pointers[0] is where the search starts; spaces are skipped to the first non-space, then
		// the next space marks the end.
		int start_of_digits = pointers[0];
		int first_digit = start_of_digits;
		int end_of_digits = -1;
		while (first_digit < length) {
			if (array[first_digit] != ' ') { // not a space so start looking for the end
				int not_space = first_digit + 1;
				while (not_space < length) {
					if (array[not_space] == ' ') {
						end_of_digits = not_space;
						break;
					}
					not_space+= 1;
				}
				start_of_digits = first_digit;
				break;
			}
			first_digit+= 1;
		}
		// when only spaces follow, the start position is left unchanged
		pointers[0] = start_of_digits;
		// On return pointers holds the field start and its closing space, or -1 when no space
		// follows.
		pointers[1] = end_of_digits;

		int start = pointers[0];
		// A field running to the array end without a closing space ends at length. When only
		// spaces follow, end stays -1, parseDigits gets an empty range and 0 is returned; a start
		// at or past the array end throws ArrayIndexOutOfBoundsException.
		int end = (pointers[1] < 0 && first_digit < length) ? length : pointers[1];

		final int d_length = array.length;
		final int d_start = start < 0 ? 0 : start;
		final int d_end = end > d_length ? d_length : end;
		if (d_start >= d_length) throw new ArrayIndexOutOfBoundsException();
		final int sign;
		int firstDigit = d_start;
		// A leading '-' is skipped and negates the result: "  -42 7" from 0 sets pointers to {2,
		// 5} and returns -42. A '+' reaches parseDigits and throws.
		if (array[firstDigit] == '-') {
			sign = -1;
			firstDigit+= 1;
		} else {
			sign = 0;
		}
		final long result = parseDigits(array, firstDigit, d_end);

		return (0 != sign) ? (-result) : result;
	}
}
