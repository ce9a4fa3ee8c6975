/*
 * String helpers that format a millisecond duration as HH:MM:SS and build initials from a
 * space-separated name.
 */
package com.dalvilia.apps.talk.support;

import java.util.concurrent.TimeUnit;

public final class TextUtils {
    
    protected static final char[] hexDigits =
    { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    
    public static String formatDuration(final long duration) {
        // For example, 3,725,000 ms gives 3725 s, then 1 h, 62 − 60 = 2 min and 3725 − 3720 = 5 s,
        // printed as "01:02:05". Leftover milliseconds are dropped.
        final long durationInSeconds = duration / 1000L;
        
        long hours = TimeUnit.SECONDS.toHours(durationInSeconds);
        long minutes = TimeUnit.SECONDS.toMinutes(durationInSeconds) - (TimeUnit.SECONDS.toHours(durationInSeconds)*60);
        long seconds = TimeUnit.SECONDS.toSeconds(durationInSeconds) - (TimeUnit.SECONDS.toMinutes(durationInSeconds)*60);
        
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
    
    public static String initials(String name) {
        // Making the initials
        String initials = "";
        // Takes the first character of each word with case kept, so "Ana Bell" gives "AB". An
        // empty token throws StringIndexOutOfBoundsException.
        for (String n : name.split(" ")) {
            initials += n.substring(0, 1);                                    
        }
        
        return initials;
    }

}
