/*
 * Checks the calendar code against known dates. GregorianToHebrew is tested in both directions and
 * against every EntryTable year. HebrewDate is tested for text, holidays, Omer and Torah portion,
 * alongside TimeOfDay arithmetic and the moved-day rules of Yom Ha'atzmaut and Tzom Gedalia in
 * both HebrewDate and JewishCalendarDay. Each check builds its object fresh from a Calendar made
 * by day() or at().
 */
package app.obnolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.calendar.GregorianToHebrew;
import com.talrorix.siduronandroid.Control.TorahPortion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

/**
 * Plain JUnit: HebrewDate is built with a null Context, which counts as Israel for the holiday
 * list; the third constructor argument is the Israel flag the Torah portion uses.
 */
public class CalendarTest {

    private static Calendar day(int year, int month, int dayOfMonth) {
        // Noon on the given day; the month is given 1-based and shifted to Calendar's 0-based
        // field.
        return new GregorianCalendar(year, month - 1, dayOfMonth, 12, 0);
    }

    private static void assertHebrew(int year, int month, int dayOfMonth, int hDay, int hMonth, int hYear, int weekday) {
        GregorianToHebrew h = new GregorianToHebrew(day(year, month, dayOfMonth));
        // Calling calculate() again must leave the results unchanged, since the constructor has
        // already run it.
        h.calculate();
        assertEquals(hDay, h.getDay());
        assertEquals(hMonth, h.getMonth());
        assertEquals(hYear, h.getYear());
        assertEquals(weekday, h.getDayOfWeek());
        // The reverse conversion must land on the same weekday, which ties both constructors to
        // one day count.
        GregorianToHebrew back = new GregorianToHebrew(hYear, hMonth, hDay);
        assertEquals(weekday, back.getDayOfWeek());
    }

    @Test
    public void convertsKnownDates() {
        assertHebrew(2024, 10, 3, 1, 7, 5785, Calendar.THURSDAY);   // Rosh Hashana 5785
        assertHebrew(2024, 4, 23, 15, 1, 5784, Calendar.TUESDAY);   // Pesach 5784
        assertHebrew(2024, 3, 24, 14, 13, 5784, Calendar.SUNDAY);   // Purim, Adar II 5784
        assertHebrew(2025, 9, 23, 1, 7, 5786, Calendar.TUESDAY);    // Rosh Hashana 5786
        // Tishrei has 30 days and Adar II 29 in any year.
        assertEquals(30, new GregorianToHebrew(5785, 7, 1).getMonthLength());
        assertEquals(29, new GregorianToHebrew(5784, 13, 1).getMonthLength());
    }

    @Test
    public void keviahOfEveryTableYearMatchesTheConverter() {
        // The index is weekday - 1, so Sunday (1) takes the first letter and Saturday (7) the
        // last.
        String letters = "אבגדהוז";
        for (EntryTable.ListEntry entry : EntryTable.allEntries()) {
            int y = entry.getYear();
            int length = 0;
            // Thirteen months for leap-sign entries and twelve otherwise; the sum of the month
            // lengths must match the table's year length.
            for (int m = 1; m <= (entry.getYearCode().getKind() == YearKind.LEAP_SIGN ? 13 : 12); m++)
                length += new GregorianToHebrew(y, m, 1).getMonthLength();
            // The middle letter comes from the last digit of the length (3, 4 or anything else),
            // the same test that lastDayOfMonth uses. 15 Nisan belongs to the same Tishrei-based
            // year y.
            String code = "" + letters.charAt(new GregorianToHebrew(y, 7, 1).getDayOfWeek() - 1)
                    + (length % 10 == 3 ? 'ח' : length % 10 == 4 ? 'כ' : 'ש')
                    + letters.charAt(new GregorianToHebrew(y, 1, 15).getDayOfWeek() - 1);
            assertEquals("year " + y, entry.getYearCode().getCode(), code);
            assertEquals("year " + y, entry.getYearCode().getYearLength(), length);
        }
    }

    private static List<String> holidayNames(DateInfo date) {
        List<String> names = new ArrayList<>();
        for (Holiday h : date.getHolidays()) names.add(h.getName());
        return names;
    }

    @Test
    public void datesTextAndHolidays() {
        HebrewDate roshHashana = new HebrewDate(day(2024, 10, 3), null);
        assertEquals("יום חמישי א' תשרי ה'תשפ\"ה", roshHashana.toString());
        assertTrue(holidayNames(roshHashana).contains("ראש השנה"));

        HebrewDate pesach = new HebrewDate(day(2024, 4, 23), null);
        assertTrue(holidayNames(pesach).contains("פסח"));
        assertTrue(pesach.isPesach());
        assertEquals(1, pesach.getHebrewMonth());

        HebrewDate purim = new HebrewDate(day(2024, 3, 24), null);
        assertEquals(13, purim.getHebrewMonth());
        // 5784 is a leap year, so month 13 prints as Adar II.
        assertEquals("אדר ב", purim.getHebrewMonthText());
        assertTrue(purim.isLeapYear());
        assertTrue(holidayNames(purim).contains("פורים"));

        HebrewDate tishaBav = new HebrewDate(day(2024, 8, 13), null);
        assertTrue(tishaBav.isTishaBav());
        assertFalse(pesach.isTishaBav());
    }

    private static List<TorahPortion> portion(Calendar c, boolean inIsrael) {
        // The Nusach and the empty string are the same in every call, so only the date and the
        // Israel flag vary.
        return new HebrewDate(c, null, inIsrael).getWeeklyParashiot(Nusach.ASHKENAZ, "");
    }

    @Test
    public void torahPortionInIsraelAndAbroad() {
        // 5782: the eighth day of Pesach fell on Shabbat, so abroad ran a week behind Israel.
        assertEquals(Arrays.asList(TorahPortion.KDOSHIM), portion(day(2022, 4, 30), true));
        assertEquals(Arrays.asList(TorahPortion.ACHAREI_MOT), portion(day(2022, 4, 30), false));
        assertEquals(Arrays.asList(TorahPortion.MASEI), portion(day(2022, 7, 30), true));
        // Abroad, both portions are read together that Shabbat, which brings the reading back in
        // line with Israel.
        assertEquals(Arrays.asList(TorahPortion.MATOT, TorahPortion.MASEI), portion(day(2022, 7, 30), false));
        // 5784: no split after Pesach, both read Acharei Mot.
        assertEquals(Arrays.asList(TorahPortion.ACHAREI_MOT), portion(day(2024, 5, 4), true));
        assertEquals(Arrays.asList(TorahPortion.ACHAREI_MOT), portion(day(2024, 5, 4), false));
    }

    @Test
    public void omerCount() {
        HebrewDate lagBaomer = new HebrewDate(day(2024, 5, 26), null);
        // The count starts the day after the Pesach date checked above, which makes this day 33.
        assertEquals(33, lagBaomer.getOmerDay());
        assertTrue(lagBaomer.isOmerPeriod());
        assertEquals("הוד שבהוד", OmerCounter.formatOmerText(5, 5));
        // Outside the Omer the day is -1, not 0.
        assertEquals(-1, new HebrewDate(day(2024, 10, 3), null).getOmerDay());
    }

    @Test
    public void addingAndSubtractingCarryAndBorrowAcrossTheHourAndTheDay() {
        // Adding 29.5 minutes adds 29 min 30 s: 10:30:40 becomes 10:59:70, which carries to
        // 11:00:10.
        assertEquals("11:00:10", new TimeOfDay(10, 30, 40).addMinutes(29.5).format(true));
        assertEquals("17:15:05", new TimeOfDay(16, 59, 50).addMinutes(15.25).format(true));
        assertEquals("11:15:00", new TimeOfDay(10, 50, 0).addMinutes(25).format(true));
        // A negative difference wraps within the day: 10:00 - 10:30 is -30 minutes, shown as
        // 23:30, and 01:00 - 23:00 is -22 hours, shown as 02:00.
        assertEquals("23:30:00", new TimeOfDay(10, 0, 0).subtract(new TimeOfDay(10, 30, 0)).format(true));
        assertEquals("02:00:00", new TimeOfDay(1, 0, 0).subtract(new TimeOfDay(23, 0, 0)).format(true));
    }

    private static Calendar at(int year, int month, int dayOfMonth, int hour) {
        // Like day() but at a chosen hour, for checks that depend on the time of day.
        return new GregorianCalendar(year, month - 1, dayOfMonth, hour, 0);
    }

    @Test
    public void thePortionAbroadStaysAbroadThroughSearchCities() {
        assertEquals(Arrays.asList(TorahPortion.ACHAREI_MOT), new JewishCalendarDay(day(2022, 4, 30), null, false).getParashiot(Nusach.ASHKENAZ, ""));
        assertEquals(Arrays.asList(TorahPortion.KDOSHIM), new JewishCalendarDay(day(2022, 4, 30), null, true).getParashiot(Nusach.ASHKENAZ, ""));
    }

    /** isYomHaatzmaut: the Yom Ha'atzmaut prayers, from the evening before (19:10 on) through the day, moved off Friday and Shabbat. */
    private static void assertAtzmaut(boolean expected, Calendar c) {
        // JewishCalendarDay gets a clone, so HebrewDate still receives c exactly as built,
        // whatever the first constructor does with its argument.
        assertEquals(c.getTime().toString(), expected, new JewishCalendarDay((Calendar) c.clone(), null, true).isYomHaatzmaut());
        assertEquals(c.getTime().toString(), expected, new HebrewDate(c, null).isYomHaatzmaut());
    }

    @Test
    public void yomHaatzmautOnShabbatMovesToThursdayAlone() {
        // 5785: 5 Iyar fell on Shabbat 2025-05-03, so the day was kept from Wednesday evening to Thursday.
        assertAtzmaut(true, at(2025, 4, 30, 20));
        assertAtzmaut(true, at(2025, 5, 1, 12));
        // From Friday evening through Shabbat itself the day no longer applies.
        assertAtzmaut(false, at(2025, 5, 2, 20));
        assertAtzmaut(false, at(2025, 5, 3, 12));
        // 5786: 5 Iyar on Wednesday 2026-04-22 stays.
        assertAtzmaut(true, at(2026, 4, 21, 20));
        assertAtzmaut(true, at(2026, 4, 22, 12));
    }

    @Test
    public void tzomGedaliaOnShabbatMovesToSunday() {
        // 5785: 3 Tishrei fell on Shabbat 2024-10-05, so the fast was on Sunday.
        assertFalse(new JewishCalendarDay(day(2024, 10, 5), null, true).isTzomGedalia());
        assertFalse(new HebrewDate(day(2024, 10, 5), null).isTzomGedalia());
        // Checked at noon on Sunday, while the moved fast is under way.
        assertTrue(new JewishCalendarDay(at(2024, 10, 6, 12), null, true).isTzomGedalia());
        assertTrue(new HebrewDate(at(2024, 10, 6, 12), null).isTzomGedalia());
        // 5786: 3 Tishrei on Thursday 2025-09-25.
        assertTrue(new JewishCalendarDay(day(2025, 9, 25), null, true).isTzomGedalia());
        assertTrue(new HebrewDate(day(2025, 9, 25), null).isTzomGedalia());
    }
}
