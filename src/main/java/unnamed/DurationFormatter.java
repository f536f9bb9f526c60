/*
 * Formats a millisecond duration as a clock string: hours:minutes:seconds from one hour up,
 * otherwise minutes:seconds, with a leading minus when isPast is set.
 */
package unnamed;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DurationFormatter {
    public static String formatDuration(long duration, boolean isPast) {
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
        if (hours > 0) {
            // Each lower unit is the remainder after the larger one: 3725000 ms gives hours 1,
            // minutes 62 − 60 = 2 and seconds 3725 − 3720 = 5, so 01:02:05.
            return String.format(Locale.getDefault(), "%s%02d:%02d:%02d", (isPast ? '-' : ""), hours, minutes - TimeUnit.HOURS.toMinutes(hours), seconds - TimeUnit.MINUTES.toSeconds(minutes));
        }
        // Under an hour the minutes are printed whole, so 125000 ms gives 02:05.
        return String.format(Locale.getDefault(), "%s%02d:%02d", (isPast ? '-' : ""), minutes, seconds - TimeUnit.MINUTES.toSeconds(minutes));
    }
}
