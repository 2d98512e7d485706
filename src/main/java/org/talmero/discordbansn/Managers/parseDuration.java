package org.talmero.discordbansn.Managers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a duration typed by an admin, such as "30s", "10m", "2h", "7d" or "1d12h", into
 * milliseconds.
 */
public class parseDuration {
    /**
     * Each number is capped at 9 digits, so even 999999999d times 86400000 stays within a long.
     */
    private static final Pattern GROUP = Pattern.compile("(\\d{1,9})([smhd])");

    /**
     * Returns -1 for anything that is not one or more number-and-unit groups, so callers can
     * answer with the time format error.
     */
    public static long ParseDuration(String text) {
        // Matching the whole string first means find() below never skips stray text. An empty
        // string gives -1, and "0s" gives 0.
        if (text == null || !text.matches("(\\d{1,9}[smhd])+")) {
            return -1;
        }
        long millis = 0;
        Matcher group = GROUP.matcher(text);
        while (group.find()) {
            long unit = switch (group.group(2)) {
                case "s" -> 1000L;
                case "m" -> 60 * 1000L;
                case "h" -> 60 * 60 * 1000L;
                default -> 24 * 60 * 60 * 1000L;
            };
            // For example, "1d12h" gives 86400000 + 43200000 = 129600000.
            millis += Long.parseLong(group.group(1)) * unit;
        }
        return millis;
    }
}
