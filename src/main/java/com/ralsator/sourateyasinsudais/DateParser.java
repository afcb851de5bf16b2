package com.ralsator.sourateyasinsudais;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of a podcast feed, which come in the form of an RSS pubDate, for example
 * "Tue, 02 Jan 2024 10:00:00 +0000" or "Tue, 02 Jan 2024 10:00:00 GMT".
 */
public final class DateParser {

    private DateParser() {
    }

    /**
     * Returns the date, or null when the text is in another form; callers then show the text as
     * it is. Month and day names are English whatever the device language.
     */
    public static Date parse(String text) {
        try {
            // A new format each time: SimpleDateFormat is not thread-safe.
            return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
