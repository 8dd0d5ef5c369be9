/*
 * Splits a running day count into a day and a week, logs the pair, and names both from one
 * seven-entry table.
 */
package app.obnolix;

import android.util.Log;

public class OmerCounter {
    private static String[] dayNames;

    static {
        dayNames = new String[]{"חסד", "גבורה", "תפארת", "נצח", "הוד", "יסוד", "מלכות"};
    }

    public static String describeOmerDay(int omerDayNumber) {
        // Split the running count into a 1-based day within a 1-based week.
        int dayInOmerWeek = omerDayNumber % 7;
        int omerWeekNumber = omerDayNumber / 7 + 1;
        // A multiple of 7 closes a week: 14 gives remainder 0 and week 3, which becomes day 7 of
        // week 2.
        if (dayInOmerWeek == 0) {
            dayInOmerWeek = 7;
            omerWeekNumber--;
        }

        Log.w("Omer day and week", String.format("%s - day, %s - week", dayInOmerWeek, omerWeekNumber));
        return formatOmerText(omerWeekNumber, dayInOmerWeek);
    }

    public static String formatOmerText(int week, int daySerial) {
        // Counts outside 1..49 yield an empty string: 0 becomes day 7 of week 0, and 50 becomes
        // day 1 of week 8.
        if (week >= 1 && week <= 7 && daySerial >= 1 && daySerial <= 7) {
            return String.format("%s שב%s", dayNames[daySerial - 1], dayNames[week - 1]);
        } else {
            return "";
        }
    }
}
