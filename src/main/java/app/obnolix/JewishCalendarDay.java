/*
 * Converts one Gregorian Calendar instant into a Hebrew date through ICU's HebrewCalendar and
 * serves it as DateInfo: Hebrew-letter texts for day, month and year, leap and seventh-year flags,
 * and a set of day flags for fasts, festivals and prayer seasons. The constructor fixes the
 * weekday name, then computeDateFields reads day, month and year, builds their texts, and calls
 * most checkX methods once to cache each result in a field that the matching isX getter returns.
 * The checkX methods stay public and many compare the hour with eveningHour, so calling them after
 * setEveningHour can disagree with the cached flags. getHolidays filters holidayTable by tag, year
 * type, region and date on every call, and the parashah getters pass the same Calendar on to
 * ParashahCalculator.
 */
package app.obnolix;

import android.annotation.TargetApi;
import android.content.Context;
import android.icu.util.HebrewCalendar;

import app.calendar.GregorianToHebrew;
import com.talrorix.siduronandroid.Control.SplashScreen;
import com.talrorix.siduronandroid.Control.TorahPortion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Requires API 24 because android.icu.util.HebrewCalendar is only available from that level. The
 * DateInfo getters below return fields cached by computeDateFields.
 */
@TargetApi(24)
public class JewishCalendarDay implements DateInfo {
    /**
     * ICU view of the same instant. computeDateFields sets it before calling getMonthName, which
     * clones it to tell the two Adar months apart.
     */
    HebrewCalendar hebrewCal;
    private Calendar calendar;
    private Context context;
    /**
     * Hebrew weekday name from setWeekdayName. Many checks compare it with these exact literal
     * strings, so the text here and in those checks must stay identical.
     */
    private String weekdayName;
    private int hebrewDay = 1;                      //day in hebrew month (1-30)
    private int hebrewMonth = 1;                    //hebrew month (0-12)
    private int hebrewYear = 5750;                  //hebrew year (xxxx)
    private String hebrewDayText;
    private String hebrewMonthText;
    private String hebrewYearText;
    private int monthLength = 30;
    /**
     * Stays null when no EntryTable entry has this Hebrew year.
     */
    private YearCode yearCode = null;
    private boolean isLeapYear = false;             //is leap year current year
    private boolean divisibleBy7 = false;
    private boolean isAseretYemeiTeshuva = false;        // if current day is in days 1-9 of month 0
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

    private boolean isPurimKatan = false;
    /**
     * -1 means the date is outside the counted days; valid values run 1-49.
     */
    private int omerDay = -1;

    /**
     * Month numbers follow HebrewCalendar: 0 is Tishri and 12 is Elul, and month 5 exists only in
     * leap years. The same date may appear twice with opposite LocationFilter values. Rows with a
     * note count only when the tagged condition in getHolidays holds.
     */
    Holiday[] holidayTable = {
            new Holiday("ערב ראש השנה", 12, 29, 1, HolidayType.EREV_HAG, YearFilter.ALL, LocationFilter.ALL),
            new Holiday("ראש השנה", 0, 1, 2, HolidayType.YOMTOV, YearFilter.ALL, LocationFilter.ALL),
            new Holiday("צום גדליה", 0, 3, HolidayType.LIGHT_TZOM, YearFilter.ALL, LocationFilter.ALL),
            new Holiday("ערב יום כיפור", 0, 9, HolidayType.EREV_KIPUR, YearFilter.ALL, LocationFilter.ALL),
            new Holiday("יום כיפור", 0, 10, HolidayType.KIPUR, YearFilter.ALL, LocationFilter.ALL),
            new Holiday("ערב סוכות", 0, 14, HolidayType.EREV_HAG, YearFilter.ALL, LocationFilter.ALL),
            new Holiday("סוכות", 0, 15, HolidayType.YOMTOV, YearFilter.ALL, LocationFilter.ALL),
            new Holiday("יו\"ט שני של סוכות", 0, 16, HolidayType.YOMTOV, YearFilter.ALL, LocationFilter.ABOARD_ONLY),
            new Holiday("חול המועד סוכות", 0, 16, 6, HolidayType.HOL_HAMOED, YearFilter.ALL, LocationFilter.ISRAEL_ONLY),
            new Holiday("חול המועד סוכות", 0, 17, 5, HolidayType.HOL_HAMOED, YearFilter.ALL, LocationFilter.ABOARD_ONLY),
            new Holiday("ערב הושענא רבה", 0, 20, HolidayType.HOL_HAMOED, YearFilter.ALL, LocationFilter.ALL),
            new Holiday("הושענא רבה", 0, 21, HolidayType.HOL_HAMOED, YearFilter.ALL, LocationFilter.ALL),
            new Holiday("ערב שמחת תורה", 0, 21, HolidayType.EREV_HAG, YearFilter.ALL, LocationFilter.ISRAEL_ONLY),
            new Holiday("ערב שמיני עצרת", 0, 21, HolidayType.EREV_HAG, YearFilter.ALL, LocationFilter.ABOARD_ONLY),
            new Holiday("שמחת תורה", 0, 22, HolidayType.YOMTOV, YearFilter.ALL, LocationFilter.ISRAEL_ONLY),
            new Holiday("שמיני עצרת", 0, 22, HolidayType.YOMTOV, YearFilter.ALL, LocationFilter.ABOARD_ONLY),
            new Holiday("שמחת תורה", 0, 23, HolidayType.YOMTOV, YearFilter.ALL, LocationFilter.ABOARD_ONLY),
            new Holiday("צום עשירי בטבת", 3, 10, HolidayType.LIGHT_TZOM, YearFilter.ALL, LocationFilter.ALL),
            new Holiday("תענית אסתר", 6, 13, HolidayType.LIGHT_TZOM, YearFilter.ALL, LocationFilter.ALL),
            new Holiday("פורים קטן", 5, 14, HolidayType.HAPPY_DAY, YearFilter.LEAP_ONLY, LocationFilter.ALL),
            new Holiday("פורים", 6, 14, HolidayType.HAPPY_DAY, YearFilter.ALL, LocationFilter.ALL),
            new Holiday("פורים קטן", 5, 15, HolidayType.HAPPY_DAY, YearFilter.LEAP_ONLY, LocationFilter.ALL),
            new Holiday("שושן פורים", 6, 15, HolidayType.HAPPY_DAY, YearFilter.ALL, LocationFilter.ALL),
            new Holiday("ערב פסח", 7, 14, HolidayType.EREV_HAG, YearFilter.ALL, LocationFilter.ALL),
            new Holiday("פסח", 7, 15, HolidayType.YOMTOV, YearFilter.ALL, LocationFilter.ALL),
            new Holiday("יו\"ט שני של פסח", 7, 16, HolidayType.YOMTOV, YearFilter.ALL, LocationFilter.ABOARD_ONLY),
            new Holiday("חול המועד פסח", 7, 16, 5, HolidayType.HOL_HAMOED, YearFilter.ALL, LocationFilter.ISRAEL_ONLY),
            new Holiday("חול המועד פסח", 7, 17, 4, HolidayType.HOL_HAMOED, YearFilter.ALL, LocationFilter.ABOARD_ONLY),
            new Holiday("שביעי של פסח", 7, 21, HolidayType.YOMTOV, YearFilter.ALL, LocationFilter.ALL),
            new Holiday("שמיני של פסח", 7, 22, HolidayType.YOMTOV, YearFilter.ALL, LocationFilter.ABOARD_ONLY),
            new Holiday("ערב שבועות", 9, 5, HolidayType.EREV_HAG, YearFilter.ALL, LocationFilter.ALL),
            new Holiday("שבועות", 9, 6, HolidayType.YOMTOV, YearFilter.ALL, LocationFilter.ALL),
            new Holiday("יו\"ט שני של שבועות", 9, 7, HolidayType.YOMTOV, YearFilter.ALL, LocationFilter.ABOARD_ONLY),
            new Holiday("צום י\"ז בתמוז", 10, 17, HolidayType.LIGHT_TZOM, YearFilter.ALL, LocationFilter.ALL, "tamuz17"),
            new Holiday("צום י\"ז בתמוז", 10, 18, HolidayType.LIGHT_TZOM, YearFilter.ALL, LocationFilter.ALL, "tamuz17"),
            new Holiday("ערב תשעה באב", 11, 8, HolidayType.EREV_TZOM, YearFilter.ALL, LocationFilter.ALL, "erev_tishaa"),
            new Holiday("תשעה באב", 11, 9, HolidayType.TZOM, YearFilter.ALL, LocationFilter.ALL, "tishaa"),
            new Holiday("ערב תשעה באב", 11, 9, HolidayType.EREV_TZOM, YearFilter.ALL, LocationFilter.ALL, "erev_tishaa"),
            new Holiday("תשעה באב", 11, 10, HolidayType.TZOM, YearFilter.ALL, LocationFilter.ALL, "tishaa")
    };
    /**
     * Fed only to isInIsrael and from there to HebrewDate and ParashahCalculator.
     */
    private boolean inIsrael = true;
    /**
     * Reused by getHolidays, which clears and refills this one instance.
     */
    private List<Holiday> holidays = new ArrayList<>();

    /**
     * Threshold hour, compared with values 0-23, usually inclusively, so with 19 the whole 19:xx
     * hour counts both as "up to" and as "from" the threshold.
     */
    private int eveningHour = 19;


    /**
     * Creates a Jewish date for the given calendar.
     */

    public JewishCalendarDay(Calendar calendar, Context context, boolean inIsrael) {
        // Context may be null. checkPurim then uses "both", and getHolidays treats the location as
        // Israel.
        this.context = context;
        this.calendar = calendar;
        // The caller's Calendar is stored as is, so this call changes the caller's object too, and
        // getCalendar hands back that same instance.
        this.calendar.setFirstDayOfWeek(Calendar.SUNDAY);//always set start week day as sunday
        // weekdayName must exist before computeDateFields runs, because several checks compare it.
        setWeekdayName(this.calendar.get(Calendar.DAY_OF_WEEK));
        // This flag only feeds isInIsrael, and so ParashahCalculator. Holiday region filtering in
        // getHolidays reads SplashScreen instead.
        this.inIsrael = inIsrael;
        computeDateFields();
    }

    /**
     * Get the Hebrew tens letter of a digit (1 => י, 2 => כ, 3 => ל etc.), skipping the final letters.
     */
    private String formatHebrewNumeral(final int numIn) {


        // A zero tens digit gives no letter, so a year such as 5701 gets no tens letter at all.
        if (numIn == 0)
            return "";

        // Each threshold below adds one more step whenever the running value has reached a
        // final-letter position. They must run in ascending order because one bump can carry the
        // value past the next threshold. Tracing 3: 1499 passes 1498 and becomes 1500, which is
        // below 1501, so the third letter of the series is returned.
        int tmpNum = numIn + 1496;
        if (tmpNum >= 1498)
            tmpNum++;
        if (tmpNum >= 1501)
            tmpNum++;
        if (tmpNum >= 1503)
            tmpNum++;
        if (tmpNum >= 1507)
            tmpNum++;
        if (tmpNum >= 1509)
            tmpNum++;


        return Character.toString((char) tmpNum);
    }

    /**
     * Hundreds above 400 are spelled as one ת for each full 400 plus one letter for the rest. For
     * 5784: thousands 5, hundreds 7 gives one ת and then ש, tens 8, units 4, so the text is the
     * thousands letter with a geresh, then תש, the tens letter, a gershayim and the units letter.
     */
    private String formatHebrewYear(int year) {
        int thousands = year / 1000;
        int rem = year - thousands * 1000;
        int hundreds = rem / 100;
        rem = rem - hundreds * 100;
        int tens = rem / 10;
        int units = rem % 10;
        String yearText = formatHebrewUnit(thousands) + "'";
        for (int i = 0; i < hundreds / 4; i++)
            yearText += "ת";

        switch (hundreds % 4) {
            case 1:
                yearText += "ק";
                break;
            case 2:
                yearText += "ר";
                break;
            case 3:
                yearText += "ש";
                break;
            default:
                break;
        }
        // The gershayim goes in only when units is non-zero. For 5780 the text ends on the tens
        // letter with no mark.
        yearText += formatHebrewNumeral(tens) + (units > 0 ? "\"" : "") + formatHebrewUnit(units);
        return yearText;
    }

    /**
     * Maps 1-9 to successive letters starting at the first letter of the alphabet, and 0 to an
     * empty string. formatHebrewDay also passes 10 here, which lands on the same letter
     * formatHebrewNumeral gives for 1.
     */
    private String formatHebrewUnit(int num) {

        if (num == 0)
            return "";
        int c = num + 1487;
        return Character.toString((char) c);
    }

    /**
     * Get the month name in Hebrew
     */
    private String getMonthName(int m) {
        String monthName = "";
        switch (m) {
            case 0:
                monthName = "תשרי";
                break;
            case 1:
                monthName = "חשון";
                break;
            case 2:
                monthName = "כסליו";
                break;
            case 3:
                monthName = "טבת";
                break;
            case 4:
                monthName = "שבט";
                break;
            case 5:
                monthName = "אדר א";
                break;
            case 6:
                // The clone keeps hebrewCal on its own date. Stepping back day + 2 days always
                // lands on day 27 or 28 of the previous month, since months have 29 or 30 days. In
                // a non-leap year ICU has no month 5, so the previous month is 4 and the plain
                // name is chosen.
                HebrewCalendar earlier = (HebrewCalendar) hebrewCal.clone();
                // step back into the previous month; if it is Adar I, this is Adar II
                earlier.add(Calendar.DAY_OF_MONTH, -(earlier.get(Calendar.DAY_OF_MONTH) + 2));
                if (earlier.get(Calendar.MONTH) == 5)
                    monthName = "אדר ב";
                else
                    monthName = "אדר";
                break;
            case 7:
                monthName = "ניסן";
                break;
            case 8:
                monthName = "אייר";
                break;
            case 9:
                monthName = "סיון";
                break;
            case 10:
                monthName = "תמוז";
                break;
            case 11:
                monthName = "אב";
                break;
            case 12:
                monthName = "אלול";
                break;
            // Any number outside 0-12 gives an empty name.
            default:
                monthName = "";
                break;
        }
        return monthName;
    }


    /**
     * Get the Hebrew numeral of a day of the month (1 => א', 15 => ט"ו etc.).
     */
    private String formatHebrewDay(int day) {
        String resDay = "";
        // Days 1-10 get one letter and a geresh. Above 10 the tens letter comes first, then either
        // a gershayim and the units letter, or a geresh alone for 20 and 30.
        if (day <= 10) {
            resDay = formatHebrewUnit(day) + "'";
        } else if (day > 10) {
            resDay = formatHebrewNumeral(day / 10);
            if (day % 10 != 0) {
                resDay += "\"" + formatHebrewUnit(day % 10);
            } else {
                resDay += "'";
            }
            // Built the plain way, 15 and 16 would be the tens letter for 1 plus the units letter
            // for 5 or 6. These two results are replaced with the customary ט"ו and ט"ז; every
            // other day keeps the built text.
            switch (resDay) {

                case "י\"ה":
                    resDay = "ט\"ו";
                    break;
                case "י\"ו":
                    resDay = "ט\"ז";
                    break;
            }
        }
        return resDay;
    }


    /**
     * Order matters here. hebrewCal is assigned before getMonthName needs it, and hebrewMonth,
     * hebrewDay and isLeapYear are all set before any check reads them.
     */
    private void computeDateFields() {
        hebrewCal = new HebrewCalendar(calendar.getTime());
        hebrewDay = hebrewCal.get(Calendar.DAY_OF_MONTH);
        hebrewDayText = formatHebrewDay(hebrewDay);
        hebrewMonth = hebrewCal.get(Calendar.MONTH);
        hebrewMonthText = getMonthName(hebrewMonth);
        hebrewYear = hebrewCal.get(Calendar.YEAR);
        hebrewYearText = formatHebrewYear(hebrewYear);
        int days = new HebrewCalendar(hebrewYear, 12, 29).get(Calendar.DAY_OF_YEAR);
        //check if current hebrew year is leap (by its place in the 19-year cycle)
        int value = hebrewYear % 19;
        // Leap years sit at positions 3, 6, 8, 11, 14, 17 and 19 (remainder 0) of the cycle. For
        // 5784: 5784 % 19 = 8, so the year is leap.
        isLeapYear = (value == 0 || value == 17 || value == 14 || value == 11 || value == 8 || value == 6 || value == 3);
        //check if the year is divisible by 7
        divisibleBy7 = hebrewYear % 7 == 0;
        //get the year code for current year
        for (EntryTable.ListEntry entry : EntryTable.allEntries()) {
            // Takes the first entry whose year matches. If none matches, yearCode stays null
            // and getYearCode returns null.
            if (entry.getYear() == hebrewYear) {
                yearCode = entry.getYearCode();
                break;
            }

        }
        // The flags below are computed once, with the threshold in effect at construction (19
        // unless changed). A later setEveningHour does not refresh them; it only affects later direct
        // checkX calls.
        GregorianToHebrew toHebrew = new GregorianToHebrew(calendar);
        // monthLength comes from GregorianToHebrew built on the same Calendar, not from ICU.
        // getMonthLength returns it unchanged.
        monthLength = toHebrew.getMonthLength();
        isAseretYemeiTeshuva = checkAseretYemeiTeshuva();
        isSukkot = checkSukkot();
        isHoshanaRabba = checkHoshanaRabba();
        isMashivHaruachSeason = checkMashivHaruachSeason();
        isMondayOrThursday = checkMondayOrThursday();
        isChanukah = checkChanukah();
        isPurim = checkPurim();
        isPesach = checkPesach();
        isOmerPeriod = checkOmerPeriod();
        isTishaBav = checkTishaBav();
        isTuBav = checkTuBav();
        isTaanitEsther = checkTaanitEsther();
        isAsaraBeTevet = checkAsaraBeTevet();
        isTzomGedalia = checkTzomGedalia();
        isSeventeenthTammuz = checkSeventeenthTammuz();
        // checkFastDay recomputes the five fast checks instead of reading the flags just cached
        // above. The result is the same, because eveningHour cannot change inside this method.
        isFastDay = checkFastDay();
        isSelichotSeason = checkSelichotSeason();
        isRoshChodesh = checkRoshChodesh();
        isTachanunDay = checkTachanunDay();
        isYomHaatzmaut = checkYomHaatzmaut();
        isYomYerushalayim = checkYomYerushalayim();
        isFestivalWeekOrRoshChodesh = checkFestivalWeekOrRoshChodesh();
        isErevYomKippur = checkErevYomKippur();
        isErevPesach = checkErevPesach();
        isPesachSheni = checkPesachSheni();

        isLamnatzeachDay = checkLamnatzeachDay();
        isLamnatzeachAshkenazDay = checkLamnatzeachAshkenazDay();
        // Reads isLeapYear, which is set earlier in this method.
        isPurimKatan = checkPurimKatan();

        omerDay = calculateOmerDay();

    }

    /**
     * Covers all seven DAY_OF_WEEK values, the full range Calendar returns.
     */
    private void setWeekdayName(int weekDayCode) {
        switch (weekDayCode) {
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

    @Override
    public boolean isMondayOrThursday() {
        return isMondayOrThursday;
    }

    /**
     * Unlike checkMashivHaruachSeason, this leaves out month 0 and has no cached flag;
     * isRainRequestSeason calls it on each request. prayerName is read only on month 1 day 6,
     * where it must be non-null, and is matched case-insensitively. Example: month 1 day 6 with
     * "Arvit" gives true, with "Shacharit" false.
     */
    public boolean checkRainRequestSeason(String prayerName) {
        int m = hebrewMonth;
        int d = hebrewDay;
        // from month 1 day 7 (day 6 for arvit) until month 7 day 15
        if (m == 1 && (d >= 7 || (d == 6 && prayerName.toLowerCase().contains("arvit"))))
            return true;
        else if (m > 1 && m <= 6)
            return true;
        else if (m == 7 && d < 15)
            return true;

        return false;
    }

    @Override
    public boolean isTaanitEsther() {
        return isTaanitEsther;
    }

    /**
     * Month 11 only. Day 9 counts through hour eveningHour + 1 unless it is Shabbat, and day 8
     * counts from eveningHour unless it is Friday. When day 9 is Shabbat, day 9 counts only from
     * eveningHour, and day 10 counts when it is Sunday, up to eveningHour. Example with 19: day 9
     * on a Tuesday at 20:40 has HOUR_OF_DAY 20 and is still true; at 21:00 it is false.
     */
    public boolean checkTishaBav() {

        return hebrewMonth == 11 && ((hebrewDay == 9 && !weekdayName.equals("שבת") && calendar.get(Calendar.HOUR_OF_DAY) <= eveningHour + 1)
                || hebrewDay == 8 && !weekdayName.equals("שישי") && calendar.get(Calendar.HOUR_OF_DAY) >= eveningHour
                || (hebrewDay == 9 && weekdayName.equals("שבת") && calendar.get(Calendar.HOUR_OF_DAY) >= eveningHour)
                || (hebrewDay == 10 && weekdayName.equals("ראשון") && calendar.get(Calendar.HOUR_OF_DAY) <= eveningHour));
    }

    @Override
    public boolean isAsaraBeTevet() {
        return isAsaraBeTevet;
    }

    /**
     * No hour shift, and no cached flag; only the Lamnatzeach and Tachanun checks call it.
     */
    public boolean checkTuShvat() {
        return hebrewMonth == 4 && hebrewDay == 15;
    }

    @Override
    public boolean isSelichotSeason() {
        return isSelichotSeason;
    }

    /**
     * Recomputes the five fasts with the current eveningHour, while isFastDay returns the value
     * from construction.
     */
    public boolean checkFastDay() {
        return checkTishaBav() || checkTzomGedalia() || checkAsaraBeTevet() || checkTaanitEsther() || checkSeventeenthTammuz();
    }

    @Override
    public boolean isAseretYemeiTeshuva() {
        return isAseretYemeiTeshuva;
    }

    /**
     * Day 13 up to the threshold, or day 12 from it, on any weekday. The hour is read through
     * Date.getHours, which uses the default time zone.
     */
    public boolean checkTaanitEsther() {

        return hebrewMonth == 6 && ((hebrewDay == 13 && calendar.getTime().getHours() <= eveningHour) || (hebrewDay == 12 && calendar.getTime().getHours() >= eveningHour));
    }

    @Override
    public int calculateOmerDay() {

        if (hebrewMonth == 7 && hebrewDay >= 16)
            return hebrewDay - 15;

        switch (hebrewMonth) {
            case 8:
                return hebrewDay + 15;
            case 9:
                if (hebrewDay > 5)
                    return -1;
                else
                    return hebrewDay + 29 + 15;
            default:
                return -1;
        }

    }

    /**
     * Day 17 up to the threshold unless it is Shabbat, or day 18 up to the threshold when it is
     * Sunday. The evening of day 16 is never included.
     */
    public boolean checkSeventeenthTammuz() {
        return (((hebrewMonth == 10) && hebrewDay == 17 && calendar.get(Calendar.HOUR_OF_DAY) <= eveningHour && !weekdayName.equals("שבת")) || (hebrewMonth == 10 && hebrewDay == 18 && calendar.get(Calendar.HOUR_OF_DAY) <= eveningHour && weekdayName.equals("ראשון")));
    }

    @Override
    public int getHebrewYear() {
        return hebrewYear;
    }

    /**
     * Day 28 up to the threshold or day 27 from it, on any weekday.
     */
    public boolean checkYomYerushalayim() {
        return hebrewMonth == 8 && (hebrewDay == 28 && calendar.get(Calendar.HOUR_OF_DAY) <= eveningHour || hebrewDay == 27 && calendar.get(Calendar.HOUR_OF_DAY) >= eveningHour);
    }

    @Override
    public int getHebrewDay() {
        return hebrewDay;
    }

    /**
     * Clears and refills the same list on every call and returns it, so a list returned earlier
     * changes when this runs again. A row with an empty note passes the tag step. Otherwise its
     * tags, split on "-", are OR-ed together, and an unknown tag adds nothing. Rows that pass are
     * then filtered by year type, region and date.
     */
    @Override
    public List<Holiday> getHolidays() {

        if (holidays.size() > 0) {
            holidays.clear();
        }


        for (Holiday holiday : holidayTable) {
            boolean isHoliday = holiday.getNote().isEmpty();
            if (!holiday.getNote().trim().isEmpty()) {
                String[] conditions = holiday.getNote().split("-");
                if (conditions != null && conditions.length > 0) {
                    for (String cond : conditions
                    ) {
                        switch (cond) {
                            // isSeventeenthTammuz and isTishaBav return flags cached at construction, so these
                            // tags use the threshold from that time.
                            case "tamuz17":

                                isHoliday = isHoliday || isSeventeenthTammuz();
                                break;
                            case "erev_tishaa":
                                // This tag ignores the hour. It holds on a day 8 that is not
                                // Friday, or on a day 9 that is Shabbat. Since the date test also
                                // needs the row's own day, the day-8 row appears only on a day 8
                                // that is not Friday, and the day-9 row only on a day 9 that is
                                // Shabbat.
                                isHoliday = isHoliday
                                        || hebrewMonth == 11 && (hebrewDay == 8 && !weekdayName.equals("שישי") || hebrewDay == 9 && weekdayName.equals("שבת"));
                                break;
                            case "tishaa":
                                isHoliday = isHoliday || isTishaBav();
                                break;
                        }
                    }
                }
            }
            if (isHoliday) {
                //check year scope and location
                YearFilter yearType = holiday.getYearFilter();
                LocationFilter location = holiday.getLocationFilter();

                // Read from SplashScreen for each passing row, not from the inIsrael field. A null
                // context counts as Israel.
                boolean isInIsrael = context != null ? SplashScreen.isInIsrael(context) : true;

                // LEAP_ONLY rows, the month-5 Purim Katan rows, pass only when isLeapYear is set.
                boolean isCorrectYearType = yearType == YearFilter.ALL || yearType == YearFilter.LEAP_ONLY && isLeapYear || yearType == YearFilter.SIMPLE_ONLY && !isLeapYear;
                boolean isCorrectLocation = location == LocationFilter.ALL || location == LocationFilter.ISRAEL_ONLY && isInIsrael || location == LocationFilter.ABOARD_ONLY && !isInIsrael;


                // Example in Israel on month 0 day 18: the ISRAEL_ONLY row starting at day 16 with
                // count 6 matches by span, while the ABOARD_ONLY row from day 17 is dropped by the
                // region filter.
                if (isCorrectLocation && isCorrectYearType) {
                    // A row spans day through day + dayCount - 1; for example, day 16 with
                    // dayCount 6 matches days 16-21.
                    if (holiday.getMonth() == hebrewMonth && holiday.day == hebrewDay)
                        holidays.add(holiday);
                    else if (hebrewMonth == holiday.month && holiday.day < hebrewDay && (holiday.day + holiday.dayCount - 1) >= hebrewDay)
                        holidays.add(holiday);

                }


            }


        }
        return holidays;
    }

    @Override
    public int getOmerDay() {
        return omerDay;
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
    public boolean isPesachSheni() {
        return isPesachSheni;
    }

    @Override
    public String getDayAndMonthText() {
        // Day and month texts joined by a space, such as ט"ו ניסן for month 7 day 15.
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

    /**
     * Checks if today is one of days 1-9 of month 0.
     */
    public boolean checkAseretYemeiTeshuva() {
        return hebrewMonth == 0 && hebrewDay >= 1 && hebrewDay <= 9;
    }

    @Override
    public boolean checkChanukah() {
        // 25 Kislev to 2 Tevet, or to 3 Tevet when Kislev has 29 days (its "30th" then rolls into Tevet): eight days.
        return (hebrewMonth == 2 && hebrewDay >= 25) || (hebrewMonth == 3 && hebrewDay <= (new HebrewCalendar(hebrewYear, 2, 30).get(Calendar.MONTH) == 3 ? 3 : 2));
    }

    /**
     * Day 10 up to the threshold hour on any weekday; the evening before is not counted.
     */
    public boolean checkAsaraBeTevet() {
        return hebrewMonth == 3 && hebrewDay == 10 && calendar.getTime().getHours() <= eveningHour;
    }

    @Override
    public boolean isSeventeenthTammuz() {
        return isSeventeenthTammuz;
    }

    public boolean checkYomHaatzmaut() {
        if (hebrewMonth == 8) {
            // The cut-off follows eveningHour, so setEveningHour moves it for later direct calls.
            int cutoffHour = eveningHour;
            TimeOfDay now = new TimeOfDay(calendar.getTime().getHours(), calendar.getTime().getMinutes(), 0);
            // Built like now from hour and minute, so the cut-off is eveningHour:10 (19:10 by
            // default). Both comparisons are strict, so that exact minute matches none of the
            // cases.
            TimeOfDay cutoff = new TimeOfDay(cutoffHour, 10, 0);
            // Month 8 only. compareTo is positive when the cut-off is later, so "> 0" is before it.
            // The cases are: day 5 before the cut-off unless Friday, Shabbat or Monday; day 4 after
            // it unless Thursday, Friday or Sunday; day 4 Thursday before / day 3 Wednesday after;
            // day 3 Thursday before / day 2 Wednesday after; day 6 Tuesday before / day 5 Monday
            // after.
            if ((!weekdayName.equals("שישי") && !weekdayName.equals("שבת") && !weekdayName.equals("שני") && hebrewDay == 5 && now.compareTo(cutoff) > 0)
                    || (!weekdayName.equals("חמישי") && !weekdayName.equals("שישי") && !weekdayName.equals("ראשון") && hebrewDay == 4 && now.compareTo(cutoff) < 0))
            {
                return true;
            }
            if ((hebrewDay == 4 && weekdayName.equals("חמישי") && now.compareTo(cutoff) > 0)
                    || (hebrewDay == 3 && weekdayName.equals("רביעי") && now.compareTo(cutoff) < 0))
            {
                return true;
            }

            if ((hebrewDay == 3) && weekdayName.equals("חמישי") && now.compareTo(cutoff) > 0
                    || (hebrewDay == 2 && weekdayName.equals("רביעי") && now.compareTo(cutoff) < 0)) {
                return true;
            }
            if ((hebrewDay == 6) && weekdayName.equals("שלישי") && now.compareTo(cutoff) > 0
                    || (hebrewDay == 5 && weekdayName.equals("שני") && now.compareTo(cutoff) < 0)) {
                return true;
            }
        }
        // Any other month, or a day and time matching none of the four blocks, gives false.
        return false;
    }

    @Override
    public ArrayList<TorahPortion> getParashiot(Nusach nusach,String prayerName) {

        try {
            // Any exception yields null, so callers must handle a null list. This variant passes
            // true where getWeeklyParashiot passes false.
            return ParashahCalculator.getParashiot(new HebrewDate(calendar,context,isInIsrael()), nusach,prayerName,true, context, isInIsrael());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * No hour check, so this covers all of day 9.
     */
    public boolean checkErevYomKippur() {
        return hebrewMonth == 0 && hebrewDay == 9;
    }

    @Override
    public boolean isPesach() {
        return isPesach;
    }

    public boolean checkErevPesach() {
        return hebrewMonth == 7 && hebrewDay == 14;
    }

    @Override
    public boolean isLamnatzeachAshkenazDay() {
        return isLamnatzeachAshkenazDay;
    }

    /**
     * Like checkErevShavuot and checkErevSukkot, this has no cached flag. It feeds
     * checkLamnatzeachAshkenazDay and checkTachanunDay.
     */
    public boolean checkErevRoshHashanah() {
        return hebrewMonth == 12 && hebrewDay == 29;
    }

    @Override
    public boolean isLamnatzeachDay() {
        return isLamnatzeachDay;
    }

    public boolean checkErevShavuot() {
        return hebrewMonth == 9 && hebrewDay == 5;
    }

    @Override
    public boolean isErevYomKippur() {
        return isErevYomKippur;
    }

    public boolean checkErevSukkot() {
        return hebrewMonth == 0 && hebrewDay == 14;
    }

    @Override
    public boolean isInIsrael() {
        // Returns the constructor's flag, not SplashScreen's answer; HebrewDate and
        // ParashahCalculator receive this value.
        return inIsrael;
    }

    public boolean checkTzomGedalia() {
        // Day 3 at any hour unless Shabbat, or day 4 on Sunday up to the threshold hour.
        return hebrewMonth == 0 &&
                ((hebrewDay == 3 && !weekdayName.equals("שבת")) ||
                        ((hebrewDay == 4) && (weekdayName.equals("ראשון")) && (calendar.get(Calendar.HOUR_OF_DAY) <= eveningHour)));
    }

    @Override
    public boolean isYomHaatzmaut() {
        return isYomHaatzmaut;
    }

    public boolean checkHoshanaRabba() {
        // All of day 21, with no evening shift.
        return hebrewMonth == 0 && hebrewDay == 21;
    }

    @Override
    public boolean isLeapYear() {
        return isLeapYear;
    }

    public boolean checkIsruChag() {
        // Three fixed dates, 0/22, 7/22 and 9/7, with no region or hour check.
        return (hebrewMonth == 0 && hebrewDay == 22) || (hebrewMonth == 7 && hebrewDay == 22) || (hebrewMonth == 9 && hebrewDay == 7);
    }

    @Override
    public int getHebrewMonth() {
        return hebrewMonth;
    }

    public boolean checkLagBaOmer() {
        // The same date on which calculateOmerDay returns 33.
        return hebrewMonth == 8 && hebrewDay == 18;
    }


    @Override
    public String getHebrewYearText() {
        return hebrewYearText;
    }

    public boolean checkLamnatzeachDay() {
        // Recomputes instead of reading isTachanunDay, so it follows the current eveningHour, and
        // through checkPurim it can write the Purim setting.
        return checkTachanunDay();
    }

    @Override
    public ArrayList<TorahPortion> getWeeklyParashiot(Nusach nusach,String prayerName) {
        try {
            // Builds a new HebrewDate from the same Calendar and Israel flag on every call. As in
            // getParashiot, any exception comes back as null.
            return ParashahCalculator.getParashiot(new HebrewDate(calendar, context,isInIsrael()), nusach,prayerName,false, context, isInIsrael());
        } catch (Exception e) {
            return null;
        }
    }

    public boolean checkLamnatzeachAshkenazDay() {
        // Recomputes every check with the current threshold instead of reading the cached flags.
        // Through checkPurim it can also write a setting.
        return !checkRoshChodesh() && !checkPesach() && !checkSukkot() && !checkErevYomKippur() && !checkErevPesach() && !checkErevRoshHashanah() && !checkErevSukkot() && !checkErevShavuot() && !checkIsruChag() && !checkChanukah() && !checkTuShvat() && !checkPurim() && !checkYomYerushalayim() && !checkYomHaatzmaut() && !checkTishaBav();
    }

    @Override
    public boolean isRainRequestSeason(String prayerName) {
        // Not cached, because the answer depends on prayerName.
        return checkRainRequestSeason(prayerName);
    }

    public boolean checkPesachSheni() {
        return hebrewMonth == 8 && hebrewDay == 14;
    }

    @Override
    public String getWeekdayName() {
        return weekdayName;
    }

    public boolean checkPurimKatan() {
        // Matches the dates of the two LEAP_ONLY rows in holidayTable.
        return isLeapYear && hebrewMonth == 5 && (hebrewDay == 14 || hebrewDay == 15);
    }

    @Override
    public boolean isChanukah() {
        return isChanukah;
    }

    /**
     * From month 0 day 22 through month 7 day 14; m < 7 includes month 5 when a leap year has it.
     * Example: month 0 day 21 is false and day 22 is true.
     */
    public boolean checkMashivHaruachSeason() {
        int m = hebrewMonth;
        int d = hebrewDay;
        return ((m == 0 && d >= 22)
                || (m > 0 && m < 7)
                || (m == 7 && d < 15));

    }

    @Override
    public int getEveningHour() {
        return eveningHour;
    }

    /**
     * the function returns whether today is in one of the holiday periods
     * @return
     */
    public boolean checkFestivalWeekOrRoshChodesh() {
        // Recomputed on each call, while the cached isFestivalWeekOrRoshChodesh comes from
        // construction. Pesach and Sukkot count here only for days 15-21.
        return checkPesach() || checkSukkot() || checkRoshChodesh();
    }

    @Override
    public boolean isMashivHaruachSeason() {
        return isMashivHaruachSeason;
    }

    /**
     * Starts one day before calculateOmerDay does: month 7 day 15 is inside the period while
     * getOmerDay is still -1. Month 9 day 5 is the last day, which matches omer day 49.
     */
    public boolean checkOmerPeriod() {
        // month 7 from day 15 OR month 8 OR month 9 before day 6
        if ((hebrewMonth == 7 && hebrewDay >= 15) || hebrewMonth == 8 || (hebrewMonth == 9 && hebrewDay < 6))
            return true;
        return false;

    }

    @Override
    public String getHebrewMonthText() {
        return hebrewMonthText;
    }

    /**
     * evaluate if current day is in days 15-21 of month 7
     *
     * @return true if the current date is in that week
     */
    public boolean checkPesach() {
        return (hebrewMonth == 7 && hebrewDay >= 15 && hebrewDay <= 21);
    }

    @Override
    public boolean isTuBav() {
        return isTuBav;
    }


    /**
     * the function checks if today is purim day; whether the 14th, the 15th or both count is read from the PurimReferenceName setting
     * @return true if today is purim by that setting
     */
    public boolean checkPurim() {
        // Only month 6 can match, so month 5 never counts here. A new SettingsStore is opened on
        // each call, and an empty setting is written back as "both" before it is read. After
        // trimming, any value other than "14", "15" or "both" makes every day false. A null
        // context skips the store and counts both days.
        boolean result = false;
        if (hebrewMonth == 6) {
            String purimMode = "both";
            if (context != null) {
                SettingsStore preferences = new SettingsStore(context);
                if (preferences.getString("PurimReferenceName").isEmpty())
                    preferences.putString("PurimReferenceName", "both");
                purimMode = preferences.getString("PurimReferenceName").trim();
            }
            if (purimMode.equals("14")) {
                result = hebrewDay == 14;
            } else if (purimMode.equals("15")) {
                result = hebrewDay == 15;
            } else if (purimMode.equals("both")) {
                result = hebrewDay == 14 || hebrewDay == 15;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Weekday, day, month and year texts after the word יום.
        return String.format("יום %s %s %s %s", weekdayName, hebrewDayText, hebrewMonthText, hebrewYearText);
    }

    @Override
    public boolean isRoshChodesh() {
        return isRoshChodesh;
    }

    public boolean checkRoshChodesh() {
        // No month test: day 30 at any hour, day 1 up to the threshold, and day 29 from the
        // threshold on. With 19, day 29 at 19:05 is true and at 18:59 false; day 1 at 19:59 is
        // still true and at 20:00 false.
        return hebrewDay == 30 || (hebrewDay == 1 && calendar.getTime().getHours() <= eveningHour) || (hebrewDay == 29 && calendar.getTime().getHours() >= eveningHour);
    }


    @Override
    public void setEveningHour(int hour) {
        // No range check. Hours are compared as 0-23, so 24 or more makes every "from the
        // threshold" test false. checkTishaBav uses eveningHour + 1 for day 9.
        eveningHour = hour;
    }

    public boolean checkMondayOrThursday() {
        // Reads DAY_OF_WEEK directly rather than weekdayName, with no evening shift.
        return (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
                || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY);
    }

    @Override
    public boolean isShmitaYear() {
        // True when the Hebrew year is a multiple of 7, as 5782 is.
        return divisibleBy7;
    }

    /**
     * Month 12 counts on every day, and month 0 days 1-9 come from checkAseretYemeiTeshuva.
     */
    public boolean checkSelichotSeason() {
        // The month 11 case uses a fixed hour of 20, which setEveningHour does not move.
        return checkAseretYemeiTeshuva() || (hebrewMonth == 11 && hebrewDay == 30 && calendar.getTime().getHours() >= 20) || hebrewMonth == 12;

    }


    @Override
    public int getMonthLength() {
        return monthLength;
    }

    /**
     * evaluate if current day is in days 15-21 of month 0
     *
     * @return true if the current date is in that week
     */
    public boolean checkSukkot() {
        return hebrewMonth == 0 && (hebrewDay >= 15 && hebrewDay <= 21);
    }

    @Override
    public YearCode getYearCode() {
        return yearCode;
    }

    public boolean checkTuBav() {
        // Day 15 at any hour, or day 14 from the threshold hour.
        return hebrewMonth == 11 && (hebrewDay == 15 || hebrewDay == 14 && calendar.getTime().getHours() >= eveningHour);
    }

    @Override
    public boolean isTachanunDay() {
        return isTachanunDay;
    }

    /**
     * True only when none of the listed days applies. Besides the named checks, it rules out all
     * of month 7, month 0 from day 10, month 9 days 1-12, and month 6 days 14-15 whatever the
     * Purim setting says. Example: month 8 day 18 fails through checkLagBaOmer, so the result is
     * false.
     */
    public boolean checkTachanunDay() {
        // calculateOmerDay() == 33 is month 8 day 18. Like checkLamnatzeachAshkenazDay, this can write
        // the Purim setting.
        return !(checkRoshChodesh() || hebrewMonth == 7 || checkPesachSheni() || checkPurimKatan() || checkPurim() || checkChanukah() || checkYomHaatzmaut() || checkLagBaOmer() || checkYomYerushalayim() || checkErevYomKippur() || checkTuShvat() || calculateOmerDay() == 33 || checkTuBav() || checkErevRoshHashanah() || ((hebrewMonth == 6) && (hebrewDay == 14 || hebrewDay == 15)) || ((hebrewMonth == 0) && hebrewDay >= 10) || (hebrewMonth == 9 && hebrewDay <= 12));
    }

}
