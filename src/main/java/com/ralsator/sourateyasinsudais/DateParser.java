package com.ralsator.sourateyasinsudais;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of a podcast feed, which come in the RFC 822 form of an RSS pubDate, for
 * example "Tue, 02 Jan 2024 10:00:00 +0000" or "Tue, 02 Jan 2024 10:00:00 GMT". The day name
 * and the seconds may be left out.
 */
public final class DateParser {

    /**
     * Tried in this order. Month and day names are English whatever the device language.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm Z"
    };

    private DateParser() {
    }

    /**
     * Returns the date, or null when the text is null or in none of the forms above; callers
     * then show the text as it is.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new format each time: SimpleDateFormat is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            try {
                return format.parse(trimmed);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
