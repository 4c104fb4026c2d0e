// Stand-in for the Helpshift support SDK's date helper: the timeline's date format.
package dates;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateUtil {
    public static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private DateUtil() {
    }

    /** The time of a date written by formatter; 0 when it can't be read. */
    public static long toMillis(String date) {
        try {
            synchronized (formatter) {
                return formatter.parse(date).getTime();
            }
        } catch (ParseException e) {
            return 0;
        }
    }
}
