/*
 * Contract for a Hebrew date: calculate() fills in day, month, year, month length and weekday, and
 * the getters then read them in the numbering below.
 */
package app.calendar;

/**
 * A Hebrew date worked out by calculate(). Months run from Nisan = 1 to Elul = 6, Tishrei = 7 to
 * Adar = 12 (Adar I in a leap year) and Adar II = 13; the year is the one that starts at Tishrei;
 * weekdays follow java.util.Calendar, Sunday = 1 to Saturday = 7.
 */
public interface DateCalculator {
    void calculate();

    int getDay();

    int getMonth();

    int getYear();

    int getMonthLength();

    int getDayOfWeek();
}
