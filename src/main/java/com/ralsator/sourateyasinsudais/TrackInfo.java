package com.ralsator.sourateyasinsudais;

/**
 * The status of a live stream, as a SHOUTcast v1 server reports it on its 7.html page:
 * {@code <body>CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body>}.
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo();

    public int currentListeners;
    // 1 while a source feeds the stream, 0 when it is offline
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    // In kbit/s
    public int bitrate;
    private String songTitle = "";

    /**
     * An offline stream: status 0, no listeners and no song.
     */
    TrackInfo() {
    }

    /**
     * The "no information" instance, compared by reference.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * @return the song now playing, "" when none; never null
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page. The song title is everything after the sixth comma, so it may hold
     * commas itself.
     *
     * @return the status, or empty() when the page has no body of that form
     */
    public static TrackInfo parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        if ((start < 0) || (end < start)) {
            return EMPTY;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0]);
            info.status = Integer.parseInt(fields[1]);
            info.peakListeners = Integer.parseInt(fields[2]);
            info.maxListeners = Integer.parseInt(fields[3]);
            info.uniqueListeners = Integer.parseInt(fields[4]);
            info.bitrate = Integer.parseInt(fields[5]);
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        info.songTitle = fields[6];
        return info;
    }
}
