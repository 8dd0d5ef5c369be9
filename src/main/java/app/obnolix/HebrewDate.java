/*
 * Converts the moment held by a Calendar into a Hebrew date using GregorianToHebrew, and renders
 * the day, month and year as Hebrew letter strings. It then works out a fixed set of boolean day
 * flags, such as fasts, festivals, seasons and tachanun days, which the DateInfo getters return.
 * Each constructor stores the Calendar and an optional Context, sets the weekday name, and calls
 * calculateDate. That method fills hebrewDay, hebrewMonth, hebrewYear and isLeapYear before
 * running every check method, because the checks read those fields. The is... getters return the
 * cached results, while the check... methods recompute from the current fields and the Calendar's
 * hour against eveningHour. getHolidays filters holidayTable by note condition, leap year,
 * location and date, and the parasha methods delegate to ParashahCalculator.
 */
package app.obnolix;

import android.content.Context;

import app.calendar.DateCalculator;
import app.calendar.GregorianToHebrew;

import com.talrorix.siduronandroid.Control.SplashScreen;
import com.talrorix.siduronandroid.Control.TorahPortion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This class converts a Gregorian/Julian date to a Hebrew date
 *
 */
public class HebrewDate implements DateInfo {

    /**
     * Set once by calculateDate through formatDayNumber, monthName and formatHebrewYear; toString
     * and getDayAndMonthText join these texts.
     */
    private String hebrewDayText;
    private String hebrewMonthText;
    private String hebrewYearText;
    /**
     * Derived in calculateDate from hebrewYear % 19. checkTaanitEsther, checkPurim,
     * checkPurimKatan and the holidayTable year filters all depend on it.
     */
    private boolean isLeapYear = false;
    /**
     * Exposed through isShmitaYear; true when hebrewYear % 7 == 0.
     */
    private boolean isDivisibleBy7 = false;
    private boolean isAseretYemeiTeshuva = false;
    private boolean isSukkot = false;
    private boolean isHoshanaRabba = false;
    private boolean isMashivHaruachSeason = false;
    private boolean isMondayOrThursday = false;
    private boolean isChanukah = false;
    private boolean isPurim = false;
    private boolean isPesach = false;
    private boolean isOmerPeriod = false;
    private boolean isTishaBav = false;
    private boolean isTuBav = false;
    private boolean isTaanitEsther = false;
    private boolean isAsaraBeTevet = false;
    private boolean isTzomGedalia = false;
    private boolean isSeventeenthTammuz = false;
    private boolean isPesachSheni = false;
    private boolean isPurimKatan = false;
    private boolean isLamnatzeachDay = false;
    private boolean isLamnatzeachAshkenazDay = false;
    private boolean isFastDay = false;
    private boolean isSelichotSeason = false;
    private boolean isRoshChodesh = false;
    private boolean isTachanunDay = false;
    private boolean isYomHaatzmaut = false;
    private boolean isYomYerushalayim = false;
    private boolean isFestivalWeekOrRoshChodesh = false;
    private boolean isErevYomKippur = false;
    private boolean isErevPesach = false;

    private String weekdayName;
    private Calendar calendar;
    /**
     * These defaults are overwritten by calculateDate, which both constructors call before
     * returning.
     */
    private int hebrewDay = 1, hebrewMonth = 1, hebrewYear = 5750, monthLength = 30;
    /**
     * Stays null when EntryTable has no entry for hebrewYear, so callers of getYearCode must
     * handle null.
     */
    private YearCode yearCode = null;
    /**
     * Only the three-argument constructor changes this from true. It is returned by isInIsrael and
     * passed to ParashahCalculator, while getHolidays decides location through SplashScreen
     * instead.
     */
    private boolean inIsrael = true;
    /**
     * Holds calculateOmerDay's result from construction time: 1 to 49 inside the count and -1
     * outside it.
     */
    private int omerDay = -1;
    /**
     * Compared with 0-23 hour values. Most checks use <= on the earlier day and >= on the later
     * day, so the hour equal to eveningHour satisfies both conditions.
     */
    private int eveningHour = 19;
    /**
     * May be null. getHolidays then treats the location as Israel, and checkPurim falls back to
     * both days.
     */
    private Context context;
    /**
     * Reused on every getHolidays call and cleared at its start, so a list returned earlier
     * changes when getHolidays runs again.
     */
    private List<Holiday> holidays = new ArrayList<>();

    /**
     * Each entry gives a name, month, day, an optional dayCount, a type, a year filter, a location
     * filter and an optional note. Month numbers follow monthName, and month 13 appears only in
     * LEAP_ONLY entries. Entries that share a date differ by filter or note. The paired Tisha
     * entries at days 8/9 and 9/10 match only through their note conditions.
     */
    Holiday[] holidayTable = { 
        // RoshHashanahEve
        new Holiday("ערב ראש השנה", 6, 29, 1,
                HolidayType.EREV_HAG, YearFilter.ALL, LocationFilter.ALL),
        // RoshHashanahBegin
        new Holiday("ראש השנה", 7, 1, 2, HolidayType.YOMTOV,
                YearFilter.ALL, LocationFilter.ALL),
        // FastGedalia
        new Holiday("צום גדליה", 7, 3, HolidayType.LIGHT_TZOM,
                YearFilter.ALL, LocationFilter.ALL),
        // KippurEve
        new Holiday("ערב יום כיפור", 7, 9, HolidayType.EREV_KIPUR,
                YearFilter.ALL, LocationFilter.ALL),
        // KippurBegin
        new Holiday("יום כיפור", 7, 10, HolidayType.KIPUR,
                YearFilter.ALL, LocationFilter.ALL),
        // SukkotEve
        new Holiday("ערב סוכות", 7, 14, HolidayType.EREV_HAG,
                YearFilter.ALL, LocationFilter.ALL),
        // SukkotBegin
        new Holiday("סוכות", 7, 15, HolidayType.YOMTOV,
                YearFilter.ALL, LocationFilter.ALL),
        // YomTovSukkot2
        new Holiday("יו\"ט שני של סוכות", 7, 16,
                HolidayType.YOMTOV, YearFilter.ALL,
                LocationFilter.ABOARD_ONLY),
        // CholHamoedSukkotIsrael
        new Holiday("חול המועד סוכות", 7, 16, 6,
                HolidayType.HOL_HAMOED, YearFilter.ALL,
                LocationFilter.ISRAEL_ONLY),
        // CholHamoedSukkotAboard
        new Holiday("חול המועד סוכות", 7, 17, 5,
                HolidayType.HOL_HAMOED, YearFilter.ALL,
                LocationFilter.ABOARD_ONLY),
        // HoshanaRabbaEve
        new Holiday("ערב הושענא רבה", 7, 20, HolidayType.HOL_HAMOED,
                YearFilter.ALL, LocationFilter.ALL),
        // HoshanaRabbaDay
        new Holiday("הושענא רבה", 7, 21, HolidayType.HOL_HAMOED,
                YearFilter.ALL, LocationFilter.ALL),
        // SimchatTorahEve
        new Holiday("ערב שמחת תורה", 7, 21, HolidayType.EREV_HAG,
                YearFilter.ALL, LocationFilter.ISRAEL_ONLY),
        // SheminiAtzeretEve
        new Holiday("ערב שמיני עצרת", 7, 21, HolidayType.EREV_HAG,
                YearFilter.ALL, LocationFilter.ABOARD_ONLY),
        // SimchatTorahBegin
        new Holiday("שמחת תורה", 7, 22, HolidayType.YOMTOV,
                YearFilter.ALL, LocationFilter.ISRAEL_ONLY),
        // SminiAtzeretBegin
        new Holiday("שמיני עצרת", 7, 22, HolidayType.YOMTOV,
                YearFilter.ALL, LocationFilter.ABOARD_ONLY),
        // YomTov2Simchat
        new Holiday("שמחת תורה", 7, 23, HolidayType.YOMTOV,
                YearFilter.ALL, LocationFilter.ABOARD_ONLY),
        // TevetTen
        new Holiday("צום עשירי בטבת", 10, 10, HolidayType.LIGHT_TZOM,
                YearFilter.ALL, LocationFilter.ALL),
        // FastEsterLeap
        new Holiday("תענית אסתר", 13, 13, HolidayType.LIGHT_TZOM,
                YearFilter.LEAP_ONLY, LocationFilter.ALL),
        // FastEster
        new Holiday("תענית אסתר", 12, 13, HolidayType.LIGHT_TZOM,
                YearFilter.SIMPLE_ONLY, LocationFilter.ALL),
        // PurimLeap
        new Holiday("פורים", 13, 14, HolidayType.HAPPY_DAY,
                YearFilter.LEAP_ONLY, LocationFilter.ALL),
        // PurimKatan
        new Holiday("פורים קטן", 12, 14, HolidayType.HAPPY_DAY,
                YearFilter.LEAP_ONLY, LocationFilter.ALL),
        // Purim
        new Holiday("פורים", 12, 14, HolidayType.HAPPY_DAY,
                YearFilter.SIMPLE_ONLY, LocationFilter.ALL),
        // ShushanPurimLeap
        new Holiday("שושן פורים", 13, 15, HolidayType.HAPPY_DAY,
                YearFilter.LEAP_ONLY, LocationFilter.ALL),
        // ShushanPurimKatan
        new Holiday("פורים קטן", 12, 15, HolidayType.HAPPY_DAY,
                YearFilter.LEAP_ONLY, LocationFilter.ALL),
        // ShushanPurim
        new Holiday("שושן פורים", 12, 15, HolidayType.HAPPY_DAY,
                YearFilter.SIMPLE_ONLY, LocationFilter.ALL),
        // PesachEve
        new Holiday("ערב פסח", 1, 14, HolidayType.EREV_HAG,
                YearFilter.ALL, LocationFilter.ALL),
        // PesachBegin
        new Holiday("פסח", 1, 15, HolidayType.YOMTOV, YearFilter.ALL,
                LocationFilter.ALL),
        // YomTovPesach2
        new Holiday("יו\"ט שני של פסח", 1, 16, HolidayType.YOMTOV,
                YearFilter.ALL, LocationFilter.ABOARD_ONLY),
        // CholHamoedPesach
        new Holiday("חול המועד פסח", 1, 16, 5, HolidayType.HOL_HAMOED,
                YearFilter.ALL, LocationFilter.ISRAEL_ONLY),
        // CholHamoedPesachAboard
        new Holiday("חול המועד פסח", 1, 17, 4, HolidayType.HOL_HAMOED,
                YearFilter.ALL, LocationFilter.ABOARD_ONLY),
        // Seventh Day of Passover/YomTovSheviShelPesach
        new Holiday("שביעי של פסח", 1, 21, HolidayType.YOMTOV,
                YearFilter.ALL, LocationFilter.ALL),
        // Eighth Day of Passover/ShminiShelPesach
        new Holiday("שמיני של פסח", 1, 22, HolidayType.YOMTOV,
                YearFilter.ALL, LocationFilter.ABOARD_ONLY),
        // ShavuotEve
        new Holiday("ערב שבועות", 3, 5, HolidayType.EREV_HAG,
                YearFilter.ALL, LocationFilter.ALL),
        // ShavuotBegin
        new Holiday("שבועות", 3, 6, HolidayType.YOMTOV, YearFilter.ALL,
                LocationFilter.ALL),
        // YomTov2Shavuot
        new Holiday("יו\"ט שני של שבועות", 3, 7, HolidayType.YOMTOV,
                YearFilter.ALL, LocationFilter.ABOARD_ONLY),
        // SeventeenTammuzFast
        new Holiday("צום י\"ז בתמוז", 4, 17, HolidayType.LIGHT_TZOM,
                YearFilter.ALL, LocationFilter.ALL, "tamuz17"),
        // TammuzSevenTeen
        new Holiday("צום י\"ז בתמוז", 4, 18, HolidayType.LIGHT_TZOM,
                YearFilter.ALL, LocationFilter.ALL, "tamuz17"),
        // TishaBavEve
        new Holiday("ערב תשעה באב", 5, 8, HolidayType.EREV_TZOM,
                YearFilter.ALL, LocationFilter.ALL, "erev_tishaa"),
        // TishaBavDayFast
        new Holiday("תשעה באב", 5, 9, HolidayType.TZOM, YearFilter.ALL,
                LocationFilter.ALL, "tishaa"),
        // TishaBavEvePostponed
        new Holiday("ערב תשעה באב", 5, 9, HolidayType.EREV_TZOM,
                YearFilter.ALL, LocationFilter.ALL, "erev_tishaa"),
        // TishaBavPostponed
        new Holiday("תשעה באב", 5, 10, HolidayType.TZOM, YearFilter.ALL,
                LocationFilter.ALL, "tishaa"), };

    // day of the omer count, or -1 outside the counting period
    @Override
    public int calculateOmerDay() {
        // Worked values: month 1 day 16 gives 1, month 2 day 1 gives 16, month 2 day 29 gives 44,
        // and month 3 day 5 gives 49.
        if (hebrewMonth == 1 && hebrewDay >= 16) {
            return hebrewDay - 15;
        }
        if (hebrewMonth == 2) {
            return hebrewDay + 15;
        }
        // Months 4 to 13, including the autumn months 7 to 13, end here. Month 1 days 1 to 15 fall
        // through every branch to the final -1.
        if (hebrewMonth > 3 || (hebrewMonth == 3 && hebrewDay > 5)) {
            return -1;// no omer this month
        }
        if (hebrewMonth == 3 && hebrewDay <= 5) {
            return hebrewDay + 44;
        }
        return -1;
    }

    private void findYearCode() {// this is for the parasha.
        // The first entry whose year equals the Hebrew year wins; with no match, yearCode stays null
        // and getYearCode returns null.
        for (EntryTable.ListEntry entry :
                EntryTable.allEntries()) {
            if (entry.getYear() == hebrewYear) {
                this.yearCode = entry.getYearCode();
                break;
            }
        }
    }

    public boolean checkSeventeenthTammuz() {
        // Day 17 counts through hour eveningHour unless weekdayName is the Saturday name. Day 18
        // counts only on Sunday, which covers a day 17 that fell on Saturday.
        if (hebrewMonth == 4 && hebrewDay == 17 && calendar.get(Calendar.HOUR_OF_DAY) <= eveningHour && !weekdayName.equals("שבת")) {
            return true;
        }
        if (hebrewMonth == 4 && hebrewDay == 18 && calendar.get(Calendar.HOUR_OF_DAY) <= eveningHour && weekdayName.equals("ראשון")) {
            return true;
        }
        return false;
    }
    public boolean checkAsaraBeTevet() {
        return hebrewMonth == 10 && hebrewDay == 10 && calendar.get(Calendar.HOUR_OF_DAY) <= eveningHour;
    }

    private String toHebrewUnit(int i) {
        // Callers pass digits 0 to 9; zero yields an empty string, so a zero digit adds no letter.
        if (i == 0)
            return "";
        // For example, 1 gives 1488 and 9 gives 1496. The input 10 gives 1497, which
        // formatDayNumber relies on for day 10.
        return Character.toString((char) (1487 + i));
    }// aleph=character 1488

    /**
     * Maps a tens digit from 1 to 9 to one code point, skipping the final-form letters that sit
     * inside the range.
     */
    private String toHebrewLetter(int i) {
        if (i == 0)
            return "";
        // The checks must run in ascending order, because each shift can push the value into the
        // next check. For 5: 1501 becomes 1502, then 1503, then 1504, and stops below 1507.
        i = i + 1496;// tens: 1 maps to Yod (1497)
        if (i >= 1498)
            i = i + 1;// 1498 is ך , so add 1 to get 1499
        if (i >= 1501)
            i = i + 1;// 1501 is ם, so add 1 to get 1502
        if (i >= 1503)
            i = i + 1;// 1503 is ן, so add 1 to get 1504
        if (i >= 1507)
            i = i + 1;// 1507 is ף, so add 1 to get 1508
        if (i >= 1509)
            i = i + 1;// 1509 is ץ, so add 1 to get 1510
        return Character.toString((char) i);// return hebrew Letter
    }

    // creates the Hebrew day-of-month string
    // 15 and 16 are written as Tet-Vav and Tet-Zayin
    private String formatDayNumber(int hebrewDate) {
        int firstLetter;
        int secondLetter;
        String dayText = "";

        // Days 1 to 10 take one letter plus a single quote mark; day 10 works because
        // toHebrewUnit(10) equals the tens letter for 1.
        if (hebrewDate <= 10) {
            dayText = toHebrewUnit(hebrewDate) + "'";

        } else if (hebrewDate > 10) {
            // For 23: tens letter 1499, then a double quote, then unit 1490. For 20 or 30 the
            // units digit is 0, so a single quote follows the tens letter instead.
            firstLetter = hebrewDate / 10;
            secondLetter = hebrewDate % 10;
            dayText = "" + toHebrewLetter(firstLetter);

            dayText += (secondLetter != 0) ? "\"" + toHebrewUnit(secondLetter) : "'";

            // The match runs on the finished string, so it must come after the quote and units are
            // appended; only days 15 and 16 produce the two matched forms.
            switch (dayText) {
                case "י\"ה":
                    dayText = "ט\"ו";
                    break;

                case "י\"ו":
                    dayText = "ט\"ז";
                    break;

            }

        }
        return dayText;
    }

    // creates the hebrew year string
    private String formatHebrewYear(int year) {

        int thirdLetter;// 100's place, such as 7 in 5752
        int secondLastLetter; // 10's place, such as 5 in 5752
        int lastLetter; // 1's place such as Bet in 5752
        int thousands;
        int hundreds; // e.g for 5752 the value is 752

        String hebrewYear = "";
        thousands = year / 1000;// 5752/1000=5
        hundreds = year - thousands * 1000;// 5752-5000 = 752
        thirdLetter = hundreds / 100;// 752/100=7
        secondLastLetter = (hundreds - thirdLetter * 100) / 10;// (752-700)/10 = 5
        lastLetter = hundreds - thirdLetter * 100 - secondLastLetter * 10;
        // The thousands digit comes first with a single quote, so 5752 starts with toHebrewUnit(5)
        // followed by a single quote.
        hebrewYear = toHebrewUnit(thousands) + "'";
        // Hundreds above 400 repeat the 400 letter once per 4, and the remainder picks the 100,
        // 200 or 300 letter. For 752, 7/4 = 1 repetition and 7%4 = 3 selects the 300 letter.
        for (int m = 0; m < thirdLetter / 4; m++)
            hebrewYear = hebrewYear + "ת";
        switch (thirdLetter % 4) {
            case 0:
                break;
            case 1:
                hebrewYear = hebrewYear + "ק";// koof
                break;
            case 2:
                hebrewYear = hebrewYear + "ר";// resh
                break;
            case 3:
                hebrewYear = hebrewYear + "ש";// shin
                break;
        }
        // For 5752 this appends tens letter 5, a double quote and unit 2. For a year like 5780 the
        // units digit is 0, so no double quote is added and the text ends on the tens letter.
        hebrewYear = hebrewYear + toHebrewLetter(secondLastLetter) +
                (lastLetter > 0 ? "\"" : "")
                + // the (") goes before the last letter only when there are units
                toHebrewUnit(lastLetter);
        return hebrewYear;
    }

    // creates a Hebrew string from an int
    private String monthName(int month) {
        String wordMonth = "";
        // Month numbers 1 to 13 have names; any other value returns an empty string.
        switch (month) {
            case 1:
                wordMonth = "ניסן";
                break;
            case 2:
                wordMonth = "אייר";
                break;
            case 3:
                wordMonth = "סיון";
                break;
            case 4:
                wordMonth = "תמוז";
                break;
            case 5:
                wordMonth = "אב";
                break;
            case 6:
                wordMonth = "אלול";
                break;
            case 7:
                wordMonth = "תשרי";
                break;
            case 8:
                wordMonth = "חשון";
                break;
            case 9:
                wordMonth = "כסליו";
                break;
            case 10:
                wordMonth = "טבת";
                break;
            case 11:
                wordMonth = "שבט";
                break;
            case 12:
                wordMonth = "אדר";
                break;
            case 13:
                wordMonth = "אדר ב";
        }
        return wordMonth;
    }

    // day of the week

    private void setWeekdayName(int day) {
        // The exact strings set here are compared by value in checkSeventeenthTammuz,
        // checkTishaBav, checkTzomGedalia, checkYomHaatzmaut and getHolidays, so changing one
        // silently changes those checks.
        switch (day) {
            case Calendar.SUNDAY:
                weekdayName = "ראשון";
                break;
            case Calendar.MONDAY:
                weekdayName = "שני";
                break;
            case Calendar.TUESDAY:
                weekdayName = "שלישי";
                break;
            case Calendar.WEDNESDAY:
                weekdayName = "רביעי";
                break;
            case Calendar.THURSDAY:
                weekdayName = "חמישי";
                break;
            case Calendar.FRIDAY:
                weekdayName = "שישי";
                break;
            case Calendar.SATURDAY:
                weekdayName = "שבת";
                break;
        }
    }

    // readable hebrew date string
    @Override
    public String toString() {

        return String.format("יום %s %s %s %s", weekdayName, hebrewDayText, hebrewMonthText, hebrewYearText);
    }

    // calendar object constructor
    public HebrewDate(Calendar calendar, Context context) {
        // The Calendar is stored by reference and its first day of week is changed on the caller's
        // object. Later changes to it affect check methods called afterward but not the cached
        // flags.
        this.context = context;
        this.calendar = calendar;
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        // Must run before calculateDate, because several check methods read weekdayName.
        setWeekdayName(this.calendar.get(Calendar.DAY_OF_WEEK));
        calculateDate();
    }

    // calendar object constructor
    public HebrewDate(Calendar calendar, Context context, boolean inIsrael) {
        this.context = context;
        this.calendar = calendar;
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        setWeekdayName(this.calendar.get(Calendar.DAY_OF_WEEK));
        // Set before calculateDate so the field has its final value when the flags are computed.
        this.inIsrael = inIsrael;
        calculateDate();
    }

    @Override
    public boolean isMondayOrThursday() {
        return isMondayOrThursday;
    }

    /*
     * Translates between Gregorian/Julian date and Hebrew date
     */
    private void calculateDate() {
        // GregorianToHebrew reads the stored Calendar, and calculate must run before the day,
        // month, year and month-length getters are read.
        DateCalculator converter = new GregorianToHebrew(calendar);
        converter.calculate();

        int hebrewDay = converter.getDay();
        hebrewDayText = formatDayNumber(hebrewDay);

        int hebrewMonthNumber = converter.getMonth();
        hebrewMonthText = monthName(hebrewMonthNumber);

        int hebrewYearNumber = converter.getYear();
        hebrewYearText = formatHebrewYear(hebrewYearNumber);
        // The locals above shadow the fields. These assignments must come before the leap-year
        // test and every check, all of which read the fields.
        this.hebrewDay = hebrewDay;
        this.hebrewMonth = hebrewMonthNumber;
        this.hebrewYear = hebrewYearNumber;
        this.monthLength = converter.getMonthLength();

        // leap years of the 19-year cycle
        final int yearCycle = hebrewYear % 19;
        // Years 0, 3, 6, 8, 11, 14 and 17 of the 19-year cycle are leap years. For example, 5784 %
        // 19 = 8 gives true, and 5783 % 19 = 7 gives false.
        isLeapYear = (yearCycle == 0 || yearCycle == 17 || yearCycle == 14 || yearCycle == 11 || yearCycle == 8
                || yearCycle == 6 || yearCycle == 3);

        // For example, 5782 = 7 * 826, so isShmitaYear returns true for that year.
        this.isDivisibleBy7 = hebrewYear % 7 == 0;
        // Needs hebrewYear to be set already, because it matches EntryTable entries against it.
        findYearCode();
        // Each check recomputes from the fields rather than reading other flags, so their order
        // here matters only in that isLeapYear and weekdayName must already be set.
        this.isAseretYemeiTeshuva = checkAseretYemeiTeshuva();
        this.isSukkot = checkSukkot();
        this.isHoshanaRabba = checkHoshanaRabba();
        this.isMashivHaruachSeason = checkMashivHaruachSeason();
        this.isMondayOrThursday = checkMondayOrThursday();
        this.isChanukah = checkChanukah();
        this.isPurim = checkPurim();
        this.isPesach = checkPesach();
        this.isOmerPeriod = checkOmerPeriod();
        // getHolidays reads this cached value through isTishaBav for entries noted tishaa.
        this.isTishaBav = checkTishaBav();
        this.isTuBav = checkTuBav();
        this.isTaanitEsther = checkTaanitEsther();
        this.isAsaraBeTevet = checkAsaraBeTevet();
        this.isTzomGedalia = checkTzomGedalia();
        // getHolidays reads this cached value through isSeventeenthTammuz for entries noted tamuz17.
        this.isSeventeenthTammuz = checkSeventeenthTammuz();
        // Calls the five fast checks again instead of reading the flags assigned just above.
        this.isFastDay = checkFastDay();
        this.isSelichotSeason = checkSelichotSeason();
        this.isRoshChodesh = checkRoshChodesh();
        this.isTachanunDay = checkTachanunDay();
        this.isYomHaatzmaut = checkYomHaatzmaut();
        this.isYomYerushalayim = checkYomYerushalayim();
        this.isFestivalWeekOrRoshChodesh = checkFestivalWeekOrRoshChodesh();
        this.isErevYomKippur = checkErevYomKippur();
        this.isErevPesach = checkErevPesach();
        this.isLamnatzeachDay = checkLamnatzeachDay();
        this.isLamnatzeachAshkenazDay = checkLamnatzeachAshkenazDay();
        this.isPurimKatan = checkPurimKatan();
        this.isPesachSheni = checkPesachSheni();
        // This is the value getOmerDay returns; it is not recomputed if eveningHour changes later.
        this.omerDay = calculateOmerDay();
    }


    public boolean checkRainRequestSeason(String prayerName) {
        // prayerName is dereferenced only for month 8 day 6, where containing arvit in any letter
        // case makes the day count. From day 7 of month 8 through day 14 of month 1 the result is
        // true whatever the prayer.
        return (hebrewMonth == 8 && (hebrewDay >= 7 || (hebrewDay == 6 && prayerName.toLowerCase().contains("arvit"))))
                || (hebrewMonth > 8 && hebrewMonth <= 13)
                || (hebrewMonth == 1 && hebrewDay < 15);
    }

    @Override
    public boolean isTaanitEsther() {
        return isTaanitEsther;
    }

    /**
     * With the default eveningHour of 19, the day-9 and day-10 branches hold through hour 20 and
     * the evening branches from hour 19, so hours 19 and 20 satisfy both kinds of branch.
     */
    public boolean checkTishaBav() {
        // Day 9 counts unless it is Shabbat, in which case day 10 counts on Sunday. From eveningHour,
        // day 8 counts unless it is Friday, and day 9 counts when it is Shabbat.
        return (hebrewMonth == 5 && (hebrewDay == 9 && !weekdayName.equals("שבת") && calendar.get(Calendar.HOUR_OF_DAY) <= eveningHour + 1
                || (hebrewDay == 8 && !weekdayName.equals("שישי") && calendar.get(Calendar.HOUR_OF_DAY) >= eveningHour)
                || (hebrewDay == 9 && weekdayName.equals("שבת") && calendar.get(Calendar.HOUR_OF_DAY) >= eveningHour)
                || (hebrewDay == 10 && weekdayName.equals("ראשון") && calendar.get(Calendar.HOUR_OF_DAY) <= eveningHour + 1)));
    }

    @Override
    public boolean isAsaraBeTevet() {
        return isAsaraBeTevet;
    }

    public boolean checkTuShvat() {
        return hebrewMonth == 11 && hebrewDay == 15;
    }

    @Override
    public boolean isSelichotSeason() {
        return isSelichotSeason;
    }

    public boolean checkFastDay() {
         // Calls the check methods directly, so a call made after setEveningHour uses the new
         // hour, unlike the cached isFastDay.
         return checkTishaBav() || checkTzomGedalia() || checkAsaraBeTevet() || checkTaanitEsther() || checkSeventeenthTammuz();
    }

    @Override
    public boolean isAseretYemeiTeshuva() {
        return isAseretYemeiTeshuva;
    }

    public boolean checkTaanitEsther() {
        // Uses month 13 in a leap year and month 12 otherwise. True on day 13 up to eveningHour and
        // on day 12 from eveningHour, using the 0-23 hour of the Date.
        return (hebrewMonth == (isLeapYear ? 13 : 12)) && ((hebrewDay == 13 && calendar.getTime().getHours() <= eveningHour)
                || (hebrewDay == 12 && calendar.getTime().getHours() >= eveningHour));
    }

    @Override
    public int getHebrewYear() {
        return hebrewYear;
    }

    public boolean checkYomYerushalayim() {
        // && binds tighter than ||, so the unparenthesised second clause is grouped on its own:
        // day 28 through eveningHour, or day 27 from eveningHour on.
        return (hebrewMonth == 2 && hebrewDay == 28 && calendar.get(Calendar.HOUR_OF_DAY) <= eveningHour)
                || hebrewMonth == 2 && hebrewDay == 27 && calendar.get(Calendar.HOUR_OF_DAY) >= eveningHour;
    }

    @Override
    public int getHebrewDay() {
        return hebrewDay;
    }

    @Override
    public List<Holiday> getHolidays() {
        // The list is a field, so clearing it empties any list returned by an earlier call.
        if (holidays.size() > 0)
            holidays.clear();

        // Are we in Israel or out of Israel?
        boolean abroad;
        
        for (Holiday it : holidayTable) {
            boolean valid = false;
            // An entry without a note is valid on every day. A note may name several conditions
            // separated by hyphens, which are joined with OR, and an unknown condition leaves the
            // entry invalid.
            if (!it.getNote().isEmpty()) {
                // A note made only of whitespace yields no conditions, so such an entry stays
                // invalid.
                for (String cond : it.getNote().trim().isEmpty() ? new String[] {} : it.getNote().split("-")) {
                    switch (cond) {
                        case "tamuz17":
                            valid = valid || this.isSeventeenthTammuz();
                            break;
                        case "erev_tishaa":
                            // This recomputes from month, day and weekday without any hour test.
                            // Both eve entries carry this note, and the date match below then
                            // picks out day 8 or day 9.
                            valid = valid || (this.hebrewMonth == 5 && (this.hebrewDay == 8 && !this.weekdayName.equals("שישי") || this.hebrewDay == 9 && this.weekdayName.equals("שבת")));
                            break;
                        case "tishaa":
                            // Reads the cached flag from construction, so a later setEveningHour
                            // does not change which Tisha entries pass.
                            valid = valid || this.isTishaBav();
                            break;
                    }
                }
            } else {
                valid = true;
            }
            if (valid) {
                YearFilter yearFlag = it.getYearFilter();
                LocationFilter locFlag = it.getLocationFilter();
                // Location comes from SplashScreen.isInIsrael and the Context, not from the
                // inIsrael field; a null Context counts as being in Israel.
                if (this.context != null) {
                    abroad = !SplashScreen.isInIsrael(this.context);
                }else{
                    abroad = false;
                }
                boolean locationOk = false;
                if (locFlag == LocationFilter.ALL) locationOk = true;
                if (locFlag == LocationFilter.ISRAEL_ONLY && !abroad) locationOk = true;
                if (locFlag == LocationFilter.ABOARD_ONLY && abroad) locationOk = true;
    
                boolean yearOk = false;
                if (yearFlag == YearFilter.ALL) yearOk = true;
                if (yearFlag == YearFilter.LEAP_ONLY && this.isLeapYear) yearOk = true;
                if (yearFlag == YearFilter.SIMPLE_ONLY && !this.isLeapYear) yearOk = true;
                // An entry that fails the location or leap-year filter is skipped before its date
                // is compared.
                if (!locationOk || !yearOk) continue;
                // An entry matches on its own day, or on later days of the same month up to
                // day + dayCount - 1. The range branch adds a day only when dayCount is at least 2.
                if ((it.getMonth() == this.hebrewMonth && it.day == this.hebrewDay) ||
                    (this.hebrewMonth == it.month && it.day < this.hebrewDay && it.day+it.dayCount-1 >= this.hebrewDay)) {
                    // For the Israel entry at month 7 day 16 with dayCount 6, days 16 to 21 match,
                    // since 16 + 6 - 1 = 21. On month 7 day 21, the Chol Hamoed range entry, the
                    // day-21 HOL_HAMOED entry and one location-specific eve entry all match.
                    holidays.add(it);
                } // end add
            } // end valid
        }//end for holidays
        // Returns the internal list itself rather than a copy.
        return holidays;
    }

    @Override
    public int getOmerDay() {
        return omerDay;
    }

    public boolean checkAseretYemeiTeshuva() {
        // Covers days 1 to 9 of month 7 with no hour test, and checkSelichotSeason reuses it.
        return hebrewMonth == 7 && hebrewDay >= 1 && hebrewDay <= 9;
    }

    @Override
    public boolean isPurim() {
        return isPurim;
    }

    @Override
    public String getHebrewDayText() {
        return hebrewDayText;
    }

    @Override
    public boolean isSukkot() {
        return isSukkot;
    }

    @Override
    public boolean isFastDay() {
        return isFastDay;
    }

    @Override
    public boolean isYomYerushalayim() {
        return isYomYerushalayim;
    }

    @Override
    public boolean isPurimKatan() {
        return isPurimKatan;
    }

    @Override
    public boolean isHoshanaRabba() {
        return isHoshanaRabba;
    }

    @Override
    public boolean isTzomGedalia() {
        return isTzomGedalia;
    }

    @Override
    public boolean isTishaBav() {
        return isTishaBav;
    }

    @Override
    public boolean isInIsrael() {
        return inIsrael;
    }

    @Override
    public boolean isPesachSheni() {
        return isPesachSheni;
    }

    @Override
    public String getDayAndMonthText() {
        return String.format("%s %s", hebrewDayText, hebrewMonthText);
    }

    @Override
    public boolean isFestivalWeekOrRoshChodesh() {
        return isFestivalWeekOrRoshChodesh;
    }

    @Override
    public Calendar getCalendar() {
        return calendar;
    }

    @Override
    public boolean isErevPesach() {
        return isErevPesach;
    }

    @Override
    public boolean isOmerPeriod() {
        return isOmerPeriod;
    }

    @Override
    public boolean checkChanukah() {// Chanukah: 25 Kislev to 2 Tevet, or to 3 Tevet when Kislev has 29 days
        // A second converter is built for month 9 of the same year just to read its length. With
        // 29 days, days 25 to 29 plus Tevet 1 to 3 make 8 days; with 30 days, days 25 to 30 plus
        // Tevet 1 to 2 also make 8.
        return (hebrewMonth == 9 && hebrewDay >= 25) || (hebrewMonth == 10 && hebrewDay <= (new GregorianToHebrew(hebrewYear, 9, 1).getMonthLength() == 29 ? 3 : 2));
    }

    public boolean checkTzomGedalia() {
        // Day 3 counts unless it is Saturday, and day 4 counts only on Sunday; neither branch
        // looks at the hour.
        return hebrewMonth == 7 && (hebrewDay == 3 && !weekdayName.equals("שבת") || hebrewDay == 4 && weekdayName.equals("ראשון"));
    }

    @Override
    public boolean isSeventeenthTammuz() {
        return isSeventeenthTammuz;
    }

    public boolean checkYomHaatzmaut() {
        // Only month 2 can return true. Which of days 2 to 6 counts depends on the weekday and on
        // whether the time is before or after eveningHour:10.
        if (hebrewMonth == 2) {
            final int nightCutoff = eveningHour;
            // Compares hours and minutes from Calendar.getTime with seconds set to 0. Both
            // comparisons are strict, so exactly eveningHour:10 satisfies neither side.
            TimeOfDay todayCheck = new TimeOfDay(calendar.getTime().getHours(),calendar.getTime().getMinutes(), 0);
            TimeOfDay nightSlot = new TimeOfDay(nightCutoff, 10, 0);
            // Worked cases: Thursday day 4 at 20:00 matches the third branch, and Wednesday day 4
            // at 18:00 matches the second. Sunday day 4 matches no branch at any hour.
            return (!weekdayName.equals("שישי") && !weekdayName.equals("שבת") && !weekdayName.equals("שני") && hebrewDay == 5 && todayCheck.compareTo(nightSlot) > 0)
                    || (!weekdayName.equals("חמישי") && !weekdayName.equals("שישי") && !weekdayName.equals("ראשון") && hebrewDay == 4 && todayCheck.compareTo(nightSlot) < 0)
                    || (hebrewDay == 4 && weekdayName.equals("חמישי") && todayCheck.compareTo(nightSlot) > 0)
                    || (hebrewDay == 3 && weekdayName.equals("רביעי") && todayCheck.compareTo(nightSlot) < 0)
                    || (hebrewDay == 3 && weekdayName.equals("חמישי") && todayCheck.compareTo(nightSlot) > 0)
                    || (hebrewDay == 2 && weekdayName.equals("רביעי") && todayCheck.compareTo(nightSlot) < 0)
                    || (hebrewDay == 6 && weekdayName.equals("שלישי") && todayCheck.compareTo(nightSlot) > 0)
                    || (hebrewDay == 5 && weekdayName.equals("שני") && todayCheck.compareTo(nightSlot) < 0);
        }
        return false;
    }

    @Override
    public ArrayList<TorahPortion> getParashiot(Nusach nusach, String prayerName) {
        try {
            // Passes true to ParashahCalculator, whereas getWeeklyParashiot passes false. Any
            // exception becomes a null result, so callers must handle null.
            return ParashahCalculator.getParashiot(this, nusach, prayerName, true, context, isInIsrael());
        } catch (Exception ex) {
            return null;
        }
    }

    public boolean checkErevYomKippur() {
        // No hour test here, unlike the fast checks; this is also one of the exclusions in
        // checkTachanunDay and checkLamnatzeachAshkenazDay.
        return hebrewMonth == 7 && hebrewDay == 9;
    }

    @Override
    public boolean isPesach() {
        return isPesach;
    }

    public boolean checkErevPesach() {
        return hebrewMonth == 1 && hebrewDay == 14;
    }

    @Override
    public boolean isLamnatzeachAshkenazDay() {
        return isLamnatzeachAshkenazDay;
    }

    public boolean checkErevRoshHashanah() {
        return hebrewMonth == 6 && hebrewDay == 29;
    }

    @Override
    public boolean isLamnatzeachDay() {
        return isLamnatzeachDay;
    }

    public boolean checkErevShavuot() {
        return hebrewMonth == 3 && hebrewDay == 5;
    }

    @Override
    public boolean isErevYomKippur() {
        return isErevYomKippur;
    }

    public boolean checkErevSukkot() {
        return hebrewMonth == 7 && hebrewDay == 14;
    }

    @Override
    public boolean isYomHaatzmaut() {
        return isYomHaatzmaut;
    }

    public boolean checkHoshanaRabba() {
        return hebrewMonth == 7 && hebrewDay == 21;
    }

    @Override
    public boolean isLeapYear() {
        return isLeapYear;
    }

    public boolean checkIsruChag() {
        // Covers the day after Sukkot (month 7 day 22), after Pesach (month 1 day 22) and after
        // Shavuot (month 3 day 7), regardless of location.
        return hebrewMonth == 7 && hebrewDay == 22 || hebrewMonth == 1 && hebrewDay == 22 || hebrewMonth == 3 && hebrewDay == 7;
    }

    @Override
    public int getHebrewMonth() {
        return hebrewMonth;
    }

    public boolean checkLagBaOmer() {
        return hebrewMonth == 2 && hebrewDay == 18;
    }

    @Override
    public String getHebrewYearText() {
        return hebrewYearText;
    }

    public boolean checkLamnatzeachDay() {
        // Gives the same result as checkTachanunDay, recomputed on each call.
        return checkTachanunDay();
    }

    @Override
    public ArrayList<TorahPortion> getWeeklyParashiot(Nusach nusach, String prayerName) {
        try {
            // Same call as getParashiot except for the false flag; any exception likewise yields
            // null.
            return ParashahCalculator.getParashiot(this, nusach, prayerName,
                    false, context, isInIsrael());
        } catch (Exception ex) {
            return null;
        }
    }

    public boolean checkLamnatzeachAshkenazDay() {
        // True only when every listed check is false. Each check recomputes from the current
        // fields and hour, so the answer can differ from the cached flag after setEveningHour.
        return !this.checkRoshChodesh()
                && !this.checkPesach()
                && !this.checkSukkot()
                && !this.checkErevYomKippur()
                && !this.checkErevPesach()
                && !this.checkErevRoshHashanah()
                && !this.checkErevSukkot()
                && !this.checkErevShavuot()
                && !this.checkIsruChag()
                && !this.checkChanukah()
                && !this.checkTuShvat()
                && !this.checkPurim()
                && !this.checkYomYerushalayim()
                && !this.checkYomHaatzmaut()
                && !this.checkTishaBav()
            ;
    }

    @Override
    public boolean isRainRequestSeason(String prayerName) {
        return checkRainRequestSeason(prayerName);
    }

    public boolean checkPesachSheni() {
        return hebrewMonth == 2 && hebrewDay == 14;
    }

    @Override
    public String getWeekdayName() {
        return weekdayName;
    }

    public boolean checkPurimKatan() {
        // Leap years only; month 12 days 14 and 15 with no hour test. In plain years those days
        // are handled by checkPurim instead.
        return isLeapYear && hebrewMonth == 12 && (hebrewDay == 14 || hebrewDay == 15);
    }

    @Override
    public boolean isChanukah() {
        return isChanukah;
    }

    public boolean checkMashivHaruachSeason() {
        // True from month 7 day 22, through all of months 8 to 13, up to month 1 day 14.
        return hebrewMonth == 7 && hebrewDay >= 22
                || (hebrewMonth > 7 && hebrewMonth <= 13)
                || (hebrewMonth == 1 && hebrewDay < 15);
    }

    @Override
    public int getEveningHour() {
        return eveningHour;
    }

    public boolean checkFestivalWeekOrRoshChodesh() {
        // Pesach and Sukkot here are days 15 to 21 of months 1 and 7, with no hour dependence;
        // only the Rosh Chodesh part depends on the time.
        return checkPesach() || this.checkSukkot() || this.checkRoshChodesh();
    }

    @Override
    public boolean isMashivHaruachSeason() {
        return isMashivHaruachSeason;
    }

    public boolean checkOmerPeriod() {
        // Covers month 1 day 15 through month 3 day 5, which is one day more at the start than the
        // days where calculateOmerDay is positive.
        return (hebrewMonth == 1 && hebrewDay >= 15) || hebrewMonth == 2 || (hebrewMonth == 3 && hebrewDay < 6);
    }

    @Override
    public String getHebrewMonthText() {
        return hebrewMonthText;
    }

    public boolean checkPesach() {
        return hebrewMonth == 1 && hebrewDay >= 15 && hebrewDay <= 21;
    }

    @Override
    public boolean isTuBav() {
        return isTuBav;
    }

    public boolean checkMondayOrThursday() {
        // Reads DAY_OF_WEEK from the Calendar directly rather than comparing weekdayName.
        return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY;
    }

    @Override
    public boolean isShmitaYear() {
        return isDivisibleBy7;
    }

    public boolean checkSelichotSeason() {
        // Uses a fixed 20:00 cutoff rather than eveningHour.
        boolean IsErev1stTishri = hebrewMonth == 5 && hebrewDay == 30 && calendar.getTime().getHours() >= 20;
        // All of month 6 counts at any hour; month 7 counts only on days 1 to 9, through
        // checkAseretYemeiTeshuva.
        return checkAseretYemeiTeshuva() || IsErev1stTishri || hebrewMonth == 6;
    }

    @Override
    public int getMonthLength() {
        return monthLength;
    }

    public boolean checkSukkot() {
        return hebrewMonth == 7 && hebrewDay >= 15 && hebrewDay <= 21;
    }

    @Override
    public YearCode getYearCode() {
        return yearCode;
    }

    public boolean checkTuBav() {
        // Day 15 counts at any hour, while day 14 counts only from eveningHour on.
        return hebrewMonth == 5 && (hebrewDay == 15 || (hebrewDay == 14 && calendar.get(Calendar.HOUR_OF_DAY) >= eveningHour));
    }

    @Override
    public boolean isTachanunDay() {
        return isTachanunDay;
    }

    /**
     * Also returns false for all of month 1, month 7 from day 10, and month 3 days 1 to 12. Month
     * 12 days 14 and 15 are excluded in every year, so leap years are covered as well as plain
     * ones.
     */
    public boolean checkTachanunDay() {
        // calculateOmerDay() == 33 selects month 2 day 18, since 18 + 15 = 33.
        return !(checkRoshChodesh()
                || hebrewMonth == 1
                || checkPesachSheni()
                || checkPurimKatan()
                || checkPurim()
                || checkChanukah()
                || checkYomHaatzmaut()
                || checkLagBaOmer()
                || checkYomYerushalayim()
                || checkErevYomKippur()
                || checkTuShvat()
                || checkTuBav()
                || calculateOmerDay() == 33
                || ((hebrewMonth == 12 && (hebrewDay == 14 || hebrewDay == 15))
                || checkErevRoshHashanah()
                || (hebrewMonth == 7 && hebrewDay >= 10)
                || (hebrewMonth == 3 && hebrewDay <= 12)));
    }

    @Override
    public boolean isRoshChodesh() {
        return isRoshChodesh;
    }

    public boolean checkPurim() {
        // Uses month 12 in a plain year and month 13 in a leap year; month 12 of a leap year is
        // covered by checkPurimKatan.
        if (hebrewMonth == 12 && !isLeapYear || isLeapYear && hebrewMonth == 13) {
            String purimName = "both";
            if (context != null) {
                // When the stored value is empty, this writes both into the settings store before
                // reading it back, so evaluating Purim can change stored settings.
                SettingsStore settings = new SettingsStore(context);
                if (settings.getString("PurimReferenceName").isEmpty()) {
                    settings.putString("PurimReferenceName", "both");
                }
                purimName = settings.getString("PurimReferenceName").trim();
            }
            // Recognised values are 14, 15 and both; any other stored value falls through to the
            // final false. A null Context uses both.
            if (purimName.equals("14")) return hebrewDay == 14;

            if (purimName.equals("15")) return hebrewDay == 15;

            if (purimName.equals("both")) return hebrewDay == 14 || hebrewDay == 15;
        }
        return false;
    }

    public boolean checkRoshChodesh() {
        // The month is not tested, so this is true on day 30 of any month, on day 1 until
        // eveningHour, and on day 29 from eveningHour.
        return hebrewDay == 30 || (hebrewDay == 1 && calendar.getTime().getHours() <= eveningHour)
                || (hebrewDay == 29 && calendar.get(Calendar.HOUR_OF_DAY) >= eveningHour);
    }

    @Override
    public void setEveningHour(int hour) {
        // Affects check methods and getHolidays date logic only when they are called after this
        // point. The cached is... flags and omerDay keep the values computed at construction.
        eveningHour = hour;
    }
}// end HebrewDate
