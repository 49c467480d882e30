/*
 * Converts between feed date strings, the stored UTC text form and relative labels. parseDate
 * tries each pattern of FORMATS in order, while getCurrentDateTime writes only the first one.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class RssDateUtils {
	// The first is the stored form (UTC, sorts as text); the others are feed dates (RFC 822, ISO 8601).
	private static final String[] FORMATS = {"yyyy-MM-dd HH:mm:ss", "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
			"EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"};

	/**
	 * A new formatter is made per call, so no SimpleDateFormat and its parse state is shared
	 * between callers; Locale.US keeps English day and month names parsable whatever the device
	 * locale.
	 */
	private static SimpleDateFormat format(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	public static String getCurrentDateTime() {
		return format(FORMATS[0]).format(new Date());
	}

	/** Null when no known form matches the whole string. */
	public static Date parseDate(String s) {
		s = s.trim();
		for (String pattern : FORMATS) {
			ParsePosition pos = new ParsePosition(0);
			Date d = format(pattern).parse(s, pos);
			// pos must reach the end of the string, so a date followed by extra text matches no
			// pattern and gives null; s must not be null, since it is trimmed first.
			if (d != null && pos.getIndex() == s.length()) {
				return d;
			}
		}
		return null;
	}

	/** E.g. "3 hours ago". */
	public static String formatRelative(Date date, Date now) {
		// A minimum resolution of one minute means the label never counts seconds.
		return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
	}
}
