/*
 * Converts between Gregorian civil dates and Hebrew dates through one day count, fixedDate. Each
 * constructor sets fixedDate and then calls calculate(). calculate() finds the Hebrew year from
 * newYear() and walks through the months with fixedFromHebrew() and lastDayOfMonth(). The getters
 * only read what calculate() stored.
 */
package app.calendar;

import java.util.Calendar;

/**
 * Arithmetic Hebrew calendar (molad and postponement rules), with no android.icu, so it runs on
 * every API level. Built either from the civil date of a Calendar (no sunset rollover) or from a
 * Hebrew year, month and day in the numbering of DateCalculator.
 */
public class GregorianToHebrew implements DateCalculator {

    // Day number (day 1 = Monday 1 January 1 of the Gregorian calendar) of 1 Tishrei of year 1.
    private static final long EPOCH = -1373427;

    private long fixedDate;
    private int day, month, year;

    public GregorianToHebrew(Calendar calendar) {
        fixedDate = fixedFromGregorian(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
        calculate();
    }

    public GregorianToHebrew(int hebYear, int hebMonth, int hebDay) {
        fixedDate = fixedFromHebrew(hebYear, hebMonth, hebDay);
        calculate();
    }

    @Override
    public void calculate() {
        long approx = (long) Math.floor((fixedDate - EPOCH) * 98496.0 / 35975351.0) + 1;
        // Starting one below the estimate lets the loop, which only moves forward, reach the year
        // whose 1 Tishrei is the last one on or before fixedDate.
        year = (int) approx - 1;
        while (newYear(year + 1) <= fixedDate) year++;
        // Dates before 1 Nisan fall in Tishrei to Adar, so the search starts at 7; later dates
        // start at Nisan.
        month = fixedDate < fixedFromHebrew(year, 1, 1) ? 7 : 1;
        while (fixedDate > fixedFromHebrew(year, month, lastDayOfMonth(month, year))) month++;
        day = (int) (fixedDate - fixedFromHebrew(year, month, 1)) + 1;
    }

    @Override
    public int getDay() {
        return day;
    }

    @Override
    public int getMonth() {
        return month;
    }

    @Override
    public int getYear() {
        return year;
    }

    @Override
    public int getMonthLength() {
        return lastDayOfMonth(month, year);
    }

    @Override
    public int getDayOfWeek() {
        // Day 1 is a Monday, so 1 % 7 = 1 gives 2, Monday in Calendar numbering; adding 7 keeps
        // negative day numbers in range.
        return (int) (((fixedDate % 7) + 7) % 7) + 1;
    }

    private static boolean isLeapYear(int y) {
        // For y = 5784, 40489 % 19 = 0, so the year is leap; for y = 5785, 40496 % 19 = 7, so it
        // is common.
        return ((7L * y + 1) % 19) < 7;
    }

    // Days from the epoch to the molad of Tishrei of year y, with the molad zaken and ADU rules.
    private static long elapsedDays(int y) {
        long monthsElapsed = (235L * y - 234) / 19;
        long partsElapsed = 12084 + 13753 * monthsElapsed;
        long d = 29 * monthsElapsed + partsElapsed / 25920;
        // For d = 1 the test is 6 < 3, so 1 stays; for d = 2 it is 2 < 3, which gives 3.
        return ((3 * (d + 1)) % 7 < 3) ? d + 1 : d;
    }

    // The GaTaRaD and BeTUTaKPaT rules, which keep year lengths to 353-355 and 383-385 days.
    private static int yearLengthCorrection(int y) {
        long ny0 = elapsedDays(y - 1), ny1 = elapsedDays(y), ny2 = elapsedDays(y + 1);
        if (ny2 - ny1 == 356) return 2;
        if (ny1 - ny0 == 382) return 1;
        return 0;
    }

    private static long newYear(int y) {
        return EPOCH + elapsedDays(y) + yearLengthCorrection(y);
    }

    private static int lastDayOfMonth(int m, int y) {
        // Lengths end in 3, 4 or 5 for short, regular and full years, leap or not. A 355-day year
        // such as 5785 gives Heshvan (8) and Kislev (9) 30 days each.
        int yearLength = (int) (newYear(y + 1) - newYear(y));
        if (m == 2 || m == 4 || m == 6 || m == 10 || m == 13) return 29;
        if (m == 12 && !isLeapYear(y)) return 29;
        if (m == 8 && yearLength % 10 != 5) return 29;
        if (m == 9 && yearLength % 10 == 3) return 29;
        return 30;
    }

    private static long fixedFromHebrew(int y, int m, int d) {
        long result = newYear(y) + d - 1;
        int lastMonth = isLeapYear(y) ? 13 : 12;
        // Nisan to Elul come after Tishrei to Adar within the year, so every month from 7 to
        // lastMonth is added first.
        if (m < 7) {
            for (int i = 7; i <= lastMonth; i++) result += lastDayOfMonth(i, y);
            for (int i = 1; i < m; i++) result += lastDayOfMonth(i, y);
        } else {
            for (int i = 7; i < m; i++) result += lastDayOfMonth(i, y);
        }
        return result;
    }

    private static long fixedFromGregorian(int y, int m, int d) {
        long p = y - 1;
        boolean leap = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0;
        // (367m - 362) / 12 counts the earlier days as if February had 30; the -1 or -2 corrects
        // that, so March gives 61 - 2 = 59 in a common year.
        return 365 * p + p / 4 - p / 100 + p / 400
                + (367 * m - 362) / 12 + (m <= 2 ? 0 : (leap ? -1 : -2)) + d;
    }
}
