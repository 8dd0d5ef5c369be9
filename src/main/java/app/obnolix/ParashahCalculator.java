/*
 * Works out which Torah portions are read on a given Hebrew date. getParashiot loads the Israel or
 * diaspora holiday tables into the shared active fields, returns a holiday reading when
 * showHolidays applies, and otherwise asks listParashiotByDate. That method turns the date into a
 * week number counted from month 7, less the holiday Saturdays already passed, and hands it
 * through listParashiotWithJump to listParashiot. listParashiot maps the week number onto
 * PARASHOT, giving one portion or a joined pair according to the year type, the nusach and whether
 * the date is in Israel. listParashiotByDate reads the active tables, so getParashiot must load
 * them first.
 */
package app.obnolix;

import android.content.Context;

import app.calendar.DateCalculator;
import app.calendar.GregorianToHebrew;
import com.talrorix.siduronandroid.Control.TorahPortion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ParashahCalculator {


    /**
     * Dates as month*100+day, ordered from month 7 onward. israelKeys holds the same dates as "M_DD"
     * strings in the same order, e.g. 306 and "3_06". The two arrays must stay parallel because an
     * index found by code is used to read the key.
     */
    static private int[] israelCodes = new int[] {
            701, 710, 715, 716, 717, 718, 719, 720, 721, 722,
            115, 116, 117, 118, 119, 120, 121, 306
    };

    static private String[] israelKeys = new String[] {
            "7_01", "7_10", "7_15", "7_16", "7_17", "7_18", "7_19", "7_20", "7_21", "7_22",
            "1_15", "1_16", "1_17", "1_18", "1_19", "1_20", "1_21", "3_06"
    };

    /**
     * Same layout as the Israel tables, with two extra festival days abroad, 122 and 307.
     */
    static private int[] diasporaCodes = new int[] {
            701, 710, 715, 716, 717, 718, 719, 720, 721, 722,
            115, 116, 117, 118, 119, 120, 121, 122, 306, 307
    };

    static private String[] diasporaKeys = new String[] {
            "7_01", "7_10", "7_15", "7_16", "7_17", "7_18", "7_19", "7_20", "7_21", "7_22",
            "1_15", "1_16", "1_17", "1_18", "1_19", "1_20", "1_21", "1_22", "3_06", "3_07"
    };

    /**
     * Loaded with the Israel or diaspora arrays on each getParashiot call and read by
     * listParashiotByDate. Being static, they are shared by every caller, and their single
     * placeholder entries must be replaced before listParashiotByDate runs.
     */
    static private int[] activeCodes = new int[] {0};
    static private String[] activeKeys = new String[] {""};

    /**
     * Portions in week order starting from VAYELECH at index 0, so BERESHIT is 3 and NETZAVIM, the
     * last, is 53. listParashiot reads it by week number, stepping one place further for each
     * joined pair already passed.
     */
    static private final TorahPortion PARASHOT[] = new TorahPortion[] {
            TorahPortion.VAYELECH,          // וילך
            TorahPortion.HAAZINU,           // האזינו
            TorahPortion.VEZOT_HABERACHA,   // וזאת הברכה
            TorahPortion.BERESHIT,          // בראשית
            TorahPortion.NOAH,              // נח
            TorahPortion.LECH_LECHA,        // לך לך
            TorahPortion.VAYERA,            // וירא
            TorahPortion.HAYE_SARA,         // חיי שרה
            TorahPortion.TOLDOT,            // תולדת
            TorahPortion.VAYETZEH,          // ויצא
            TorahPortion.VAYISHLAH,         // וישלח
            TorahPortion.VAYESHEV,          // וישב
            TorahPortion.MIKETZ,            // מקץ
            TorahPortion.VAYIGASH,          // ויגש
            TorahPortion.VAYCHI,            // ויחי
            TorahPortion.SHMOT,             // שמות
            TorahPortion.VAERA,             // וארא
            TorahPortion.BO,                // בא
            TorahPortion.BESHALAH,          // בשלח
            TorahPortion.ITRO,              // יתרו
            TorahPortion.MISHPATIM,         // משפטים
            TorahPortion.TRUMA,             // תרומה
            TorahPortion.TETZAVE,           // תצוה
            TorahPortion.KI_TISA,           // כי תשא
            TorahPortion.VAYAKHEL,          // ויקהל
            TorahPortion.PKUDEI,            // פקודי
            TorahPortion.VAYIKRA,           // ויקרא
            TorahPortion.TZAV,              // צו
            TorahPortion.SHMINI,            // שמיני
            TorahPortion.TAZRIYA,           // תזריע
            TorahPortion.METZORA,           // מצורע
            TorahPortion.ACHAREI_MOT,       // אחרי
            TorahPortion.KDOSHIM,           // קדושים
            TorahPortion.EMOR,              // אמור
            TorahPortion.BEHAR,             // בהר
            TorahPortion.BECHUKOTAI,        // בחקתי
            TorahPortion.BAMIDBAR,          // במדבר
            TorahPortion.NASO,              // נשא
            TorahPortion.BEHAALOTCHA,       // בהעלותך
            TorahPortion.SHLAH,             // שלח
            TorahPortion.KORAH,             // קרח
            TorahPortion.HUKAT,             // חקת
            TorahPortion.BALAK,             // בלק
            TorahPortion.PINHAS,            // פנחס
            TorahPortion.MATOT,             // מטות
            TorahPortion.MASEI,             // מסעי
            TorahPortion.DVARIM,            // דברים
            TorahPortion.VAETHANAN,         // ואתחנן
            TorahPortion.EKEV,              // עקב
            TorahPortion.REEH,              // ראה
            TorahPortion.SHOFTIM,           // שפטים
            TorahPortion.KI_TETZE,          // תצא
            TorahPortion.KI_TAVO,           // כי תבוא
            TorahPortion.NETZAVIM           // נצבים
    };

    /**
     * Returns the list listParashiot builds for the same index, date and e.
     */
    private static List<TorahPortion> listParashiotWithJump(int index, DateInfo date, Nusach e, boolean jump) {

        if (date != null) {
            date.isLeapYear();
        }

        return listParashiot(index, date, e);
    }

    /**
     * Maps a week number onto one portion or a joined pair. Seven pairs are checked in reading
     * order. At a pair's first index the first portion is added, plus the second when that pair's
     * join rule holds. Once m is past a joined pair it is raised by one, so later weeks read one
     * portion further on. Each branch returns as soon as m falls before the next pair.
     */
    @SuppressWarnings("unchecked")
    private static List<TorahPortion> listParashiot(int index, DateInfo date, Nusach e) {

        if (date != null) {
            List<TorahPortion> portions = new ArrayList<TorahPortion>();

            // The year's kind and code string decide most of the join rules below; the code is
            // only compared with fixed strings.
            YearCode rules = date.getYearCode();

            int U = 0, V = 0, X = 0, Y = 0, Z = 0, AA = 0, AB = 0, AC = 0;
            int AD = 0, AE = 0, AF = 0, AH = 0, AI = 0, AJ = 0;

            // positions of the portions that may be joined; the cases fall through
            for (int i = 0; i < PARASHOT.length; i++) {
                // With the fall-through, a match sets its own variable and every one after it, and
                // later matches overwrite earlier ones. Traced over PARASHOT this gives U=24,
                // V=25, X=29, Y=30, Z=31, AA=32, AB=34, AC=35, AD=41, AF=42, AE=44, AH=45 and
                // AI=53. AJ also ends at 53, because every later case falls into its assignment
                // after VAYELECH set it to 0.
                switch (PARASHOT[i]) {
                    case VAYAKHEL:
                        U = i;
                    case PKUDEI:
                        V = i;
                    case TAZRIYA:
                        X = i;
                    case METZORA:
                        Y = i;
                    case ACHAREI_MOT:
                        Z = i;
                    case KDOSHIM:
                        AA = i;
                    case BEHAR:
                        AB = i;
                    case BECHUKOTAI:
                        AC = i;
                    case HUKAT:
                        AD = i;
                    case BALAK:
                        AF = i;
                    case MATOT:
                        AE = i;
                    case MASEI:
                        AH = i;
                    case NETZAVIM:
                        AI = i;
                    case VAYELECH:
                        AJ = i;
                }
            }

            int m = index; // index parshiot

            // Weeks 0 to 23 need no shifting and read PARASHOT directly, e.g. week 3 gives
            // BERESHIT.
            if (m < U) { portions.add(PARASHOT[m]); return portions; } // U
            else if (m == U) {
                portions.add(TorahPortion.VAYAKHEL);
                if (rules.getKind() == YearKind.SIMPLE_SIGN && !rules.getCode().equals("השא")) portions.add(TorahPortion.PKUDEI);
                return portions;
            }
            else {
                // A joined pair before m shifts every later week by one place. In a SIMPLE_SIGN
                // year with another code, week 25 becomes 26 and reads VAYIKRA, and week 26
                // becomes 27 and reads TZAV.
                if (m >= V && rules.getKind() == YearKind.SIMPLE_SIGN && !rules.getCode().equals("השא")) m++; // V & U
            }
            // m is still 25 here only when the pair was not joined, so PKUDEI gets its own week.
            if (m == V) {
                portions.add(PARASHOT[m]);
                return portions;
            }
            else if (m > V && m < X) { portions.add(PARASHOT[m]); return portions; } // V
            else if (m == X) {
                portions.add(TorahPortion.TAZRIYA);  // X
                // Unlike the pair above, TAZRIYA and METZORA are joined in every SIMPLE_SIGN year,
                // whatever its code.
                if (rules.getKind() == YearKind.SIMPLE_SIGN) portions.add(TorahPortion.METZORA);  // Y
                return portions;
            }
            else if (m >= Y && rules.getKind() == YearKind.SIMPLE_SIGN) m++; // Y & X
            if (m == Y) { portions.add(PARASHOT[m]); return portions; }
            else if (m > Y && m < Z) { portions.add(PARASHOT[m]); return portions; } // Y
            else if (m == Z) {
                portions.add(TorahPortion.ACHAREI_MOT); // Z
                if (rules.getKind() == YearKind.SIMPLE_SIGN) portions.add(TorahPortion.KDOSHIM);  // AA
                return portions;
            }
            else if (m >= AA && rules.getKind() == YearKind.SIMPLE_SIGN) m++; // Z & AA
            if (m == AA) { portions.add(PARASHOT[m]); return portions; }
            else if (m > AA && m < AB) { portions.add(PARASHOT[m]); return portions; } // AA
            else {

                // Reduces to SIMPLE_SIGN and (not isInIsrael, or the name differs from the one
                // excluded year type).
                boolean joinBeharBechukotai = (rules.getKind() == YearKind.SIMPLE_SIGN && (date.isInIsrael() && !rules.getCode().equals("הכז") || !date.isInIsrael()));
                // Weekday of month 1, day 15, in the year given by getHebrewYear().
                int pesachWeekday = new GregorianToHebrew(date.getHebrewYear(), 1, 15).getDayOfWeek();

                if (m == AB) {
                    portions.add(TorahPortion.BEHAR); // AB
                    if (joinBeharBechukotai) portions.add(TorahPortion.BECHUKOTAI); // AC
                    return portions;
                }
                else if (m >= AC && joinBeharBechukotai) m++; // AC & AB
                if (m == AC) { portions.add(PARASHOT[m]); return portions; }
                else if (m > AC && m < AD) { portions.add(PARASHOT[m]); return portions; } // AC

                // This year's 7_01 and 7_10 weekdays feed joinSummerPortions and, once NETZAVIM's
                // own week is handled, the second joinNetzavimVayelech test.
                int roshHashanahWeekday = new GregorianToHebrew(date.getHebrewYear(), 7, 1).getDayOfWeek();
                int yomKippurWeekday = new GregorianToHebrew(date.getHebrewYear(), 7, 10).getDayOfWeek();

                // Outside Israel the summer pairs are joined unless the year is LEAP_SIGN with
                // 7_01 on a Thursday, and even then the two codes named here still join. In Israel
                // they are joined in every year except the four codes listed.
                boolean joinSummerPortions = (!date.isInIsrael()
                        && (rules.getKind() != YearKind.LEAP_SIGN
                        || roshHashanahWeekday != Calendar.THURSDAY
                        || rules.getCode().equals("גכז")
                        || rules.getCode().equals("בשז")))
                        || (date.isInIsrael()
                        && !rules.getCode().equals("בשז")
                        && !rules.getCode().equals("גכז")
                        && !rules.getCode().equals("השג")
                        && !rules.getCode().equals("החא"));

                // Outside Israel, HUKAT and BALAK are also joined when 3_06 falls on a Friday and
                // 1_15 on a Thursday of the same Hebrew year.
                int shavuotWeekday = new GregorianToHebrew(date.getHebrewYear(), 3, 6).getDayOfWeek();
                // Under TEIMAN, whenever joinSummerPortions holds, HUKAT and BALAK are joined instead
                // of MATOT and MASEI; see joinMatotMasei.
                boolean joinHukatBalak = (!date.isInIsrael() && shavuotWeekday == Calendar.FRIDAY && pesachWeekday == Calendar.THURSDAY) || (joinSummerPortions && e == Nusach.TEIMAN);

                if (m == AD) {
                    portions.add(TorahPortion.HUKAT); // AD
                    if (joinHukatBalak) portions.add(TorahPortion.BALAK); // AF
                    return portions;
                }
                else if (m >= AF && joinHukatBalak) m++; // AF & AD
                if (m == AF) { portions.add(PARASHOT[m]); return portions; }
                else if (m > AF && m < AE) { portions.add(PARASHOT[m]); return portions; } // AF

                // MATOT and MASEI are joined whenever joinSummerPortions holds, except under TEIMAN.
                boolean joinMatotMasei = joinSummerPortions && e != Nusach.TEIMAN;
                if (m == AE) {
                    portions.add(TorahPortion.MATOT); // AE
                    if (joinMatotMasei) portions.add(TorahPortion.MASEI); // AH
                    return portions;
                }
                else if (m >= AH && joinMatotMasei) m++; // AE & AH
                if (m == AH) { portions.add(PARASHOT[m]); return portions; }
                else if (m > AH && m < AI) { portions.add(PARASHOT[m]); return portions; } // AH

                // For the weeks up to NETZAVIM the join is decided by the coming year's 7_01 and
                // 7_10 weekdays.
                int nextRoshHashanahWeekday = new GregorianToHebrew(date.getHebrewYear()+1, 7, 1).getDayOfWeek();
                int nextYomKippurWeekday = new GregorianToHebrew(date.getHebrewYear()+1, 7, 10).getDayOfWeek();
                // 7_10 is nine days after 7_01, so its weekday is two days later. A Monday 7_01
                // gives a Wednesday 7_10 and the test is false, leaving NETZAVIM alone. A Thursday
                // 7_01 gives a Saturday 7_10 and the test is true.
                boolean joinNetzavimVayelech = (nextRoshHashanahWeekday == Calendar.SATURDAY || nextYomKippurWeekday == Calendar.SATURDAY || (nextRoshHashanahWeekday != Calendar.MONDAY && nextRoshHashanahWeekday != Calendar.TUESDAY));

                // Returns before joinNetzavimVayelech is recomputed, so NETZAVIM's own week uses
                // the coming year's weekdays.
                if (m == AI) {
                    portions.add(TorahPortion.NETZAVIM); // AI
                    if (joinNetzavimVayelech) portions.add(TorahPortion.VAYELECH); // AJ
                    return portions;
                }

                // For a week index past NETZAVIM the same test is repeated with this year's
                // weekdays, and it decides whether m is shifted once more.
                joinNetzavimVayelech = (roshHashanahWeekday == Calendar.SATURDAY || yomKippurWeekday == Calendar.SATURDAY || (roshHashanahWeekday != Calendar.MONDAY && roshHashanahWeekday != Calendar.TUESDAY));

                if (m >= AJ && joinNetzavimVayelech) m++; // AJ & AI

                if (m == AJ) { portions.add(PARASHOT[m]); return portions; } // AJ

                portions.add(PARASHOT[m]);
                return portions;
            }
        } else return (List<TorahPortion>) List.class.cast(TorahPortion.NONE);
    }

    /**
     * Holiday readings take priority and return early, so the order of the checks matters. A null
     * date throws. prayerName must not be null when the fast branch is reached.
     */
    public static ArrayList<TorahPortion> getParashiot(HebrewDate d, Nusach e, String prayerName, boolean showHolidays, Context context, boolean inIsrael) throws Exception {

        if (d != null) {
            int days = 0;

            // The tables follow d.isInIsrael(); the inIsrael argument is only passed on to
            // listParashiotByDate.
            if (!d.isInIsrael()) {
                activeCodes = diasporaCodes;
                activeKeys = diasporaKeys;
            } else {
                activeCodes = israelCodes;
                activeKeys = israelKeys;
            }

            ArrayList<TorahPortion> list = new ArrayList<TorahPortion>();

            // Each holiday branch that returns leaves out the weekly portion. The Rosh Chodesh
            // branch only adds to the list.
            if (showHolidays) {

                // Special

                if (d.isTishaBav() && !prayerName.isEmpty() && prayerName.toLowerCase().contains("shaharit")) {
                    // Reached only when prayerName, lowercased, contains "shaharit". On the same
                    // day, other prayer names go on to the isFastDay check.
                    list.add(TorahPortion.TISHAA_BEAV_BOKER);
                    return list;
                }
                else if (d.isFastDay()) {
                    list.add(TorahPortion.TAANIT);
                    return list;
                }

                else if (d.isSukkot()) {
                    // Days 16 to 21 map to SUKOT_1 to SUKOT_6. Any other day for which isSukkot
                    // holds returns an empty list, without the weekly portion.
                    switch (d.getHebrewDay()) {
                        case 16:
                            list.add(TorahPortion.SUKOT_1); break;
                        case 17:
                            list.add(TorahPortion.SUKOT_2); break;
                        case 18:
                            list.add(TorahPortion.SUKOT_3); break;
                        case 19:
                            list.add(TorahPortion.SUKOT_4); break;
                        case 20:
                            list.add(TorahPortion.SUKOT_5); break;
                        case 21:
                            list.add(TorahPortion.SUKOT_6); break;
                    }
                    return list;
                }

                else if (d.isPurim()) {
                    list.add(TorahPortion.PURIM);
                    return list;
                }

                else if (d.isPesach()) {
                    // days counts from 1_15, e.g. day 18 gives 3.
                    days = d.getHebrewDay() - 15;

                    Calendar c = (Calendar) d.getCalendar().clone();
                    int dayWeek = c.get(Calendar.DAY_OF_WEEK);
                    // Steps the Gregorian date back by that many days to reach 1_15, so dayWeek
                    // below is the weekday of 1_15, not of d.
                    c.add(Calendar.DATE, -days);

                    new HebrewDate(c, context);

                    dayWeek = c.get(Calendar.DAY_OF_WEEK);

                    switch (d.getHebrewDay()) {
                        case 16:
                            list.add(TorahPortion.PASSOVER_1); break;
                        case 17:
                            list.add(TorahPortion.PASSOVER_2); break;
                        case 18:
                            // When 1_15 is a Thursday, 1_17 is a Saturday. Day 18 then repeats
                            // PASSOVER_2 and day 19 gets PASSOVER_3, instead of each moving on by
                            // one.
                            if (dayWeek == Calendar.THURSDAY) list.add(TorahPortion.PASSOVER_2);
                            else list.add(TorahPortion.PASSOVER_3); break;
                        case 19:
                            if (dayWeek == Calendar.THURSDAY) list.add(TorahPortion.PASSOVER_3);
                            else list.add(TorahPortion.PASSOVER_4); break;
                        case 20:
                            list.add(TorahPortion.PASSOVER_5); break;
                    }
                    // Any day outside 16 to 20 returns an empty list.
                    return list;
                }

                else if (d.isRoshChodesh()) list.add(TorahPortion.ROSH_HODESH);

                // This is not an else branch. On a Rosh Chodesh that falls in Chanukah, the
                // returned list holds ROSH_HODESH followed by the Chanukah reading.
                if (d.isChanukah()) {
                    Calendar c = (Calendar) d.getCalendar().clone();
                    // Going eight days back from days 1 to 3 lands in the previous month. That
                    // month's length decides the numbering, and a 30-day month counts as full.
                    c.add(Calendar.DAY_OF_YEAR, -8);
                    HebrewDate calc = new HebrewDate(c, context);
                    boolean full = calc.getMonthLength() == 30;

                    int dayOfMonth = d.getHebrewDay();

                    // With a full previous month, days 25 to 30 are the first six days, so day 1
                    // is the seventh and day 2 the eighth. With 29 days, day 1 is the sixth, day 2
                    // the seventh and day 3 the eighth.
                    if (dayOfMonth == 1) { list.add((full) ? TorahPortion.HANUKA_7 : TorahPortion.HANUKA_6); return list; }
                    else if (dayOfMonth == 2) { list.add((full) ? TorahPortion.HANUKA_8 : TorahPortion.HANUKA_7); return list; }
                    else if (dayOfMonth == 3) { list.add(TorahPortion.HANUKA_8); return list; } // 8
                    else {
                        switch (dayOfMonth) {
                            case 25:
                                list.add(TorahPortion.HANUKA_1); return list;
                            case 26:
                                list.add(TorahPortion.HANUKA_2); return list;
                            case 27:
                                list.add(TorahPortion.HANUKA_3); return list;
                            case 28:
                                list.add(TorahPortion.HANUKA_4); return list;
                            case 29:
                                list.add(TorahPortion.HANUKA_5); return list;
                            case 30:
                                list.add(TorahPortion.HANUKA_6); return list;
                        }
                    }
                }
            }

            // Weekly portions are added unless this is Rosh Chodesh with holidays shown; in that
            // case the list holds only ROSH_HODESH.
            if (!d.isRoshChodesh() || !showHolidays) list.addAll(listParashiotByDate(d, e, inIsrael));

            return list;

        } else throw new Exception("Error in the hebrew date parashiah");
    }

    /**
     * Finds the week number for d and returns its portions. It uses activeCodes and activeKeys as
     * getParashiot loaded them, and counts the table dates before d that fall on a Saturday. It
     * then computes d's day of the year counted from month 7 and turns that into a week index.
     * Throws when d's month is not in the month order for its year type.
     */
    private static List<TorahPortion> listParashiotByDate(HebrewDate d, Nusach e, boolean inIsrael) throws Exception {
        int m = 0;
        int j = -1, holidayShabbatot;
        boolean stat = true;
        String key = "", monthText = "", dayText = "";

        // the date as the month followed by a two-digit day, e.g. 701
        int k = Integer.parseInt(String.valueOf(d.getHebrewMonth()) + ((d.getHebrewDay() < 10) ? "0" : "") + String.valueOf(d.getHebrewDay()));
        int i;

        // Finds j, the last table date that is not after d in a year counted from month 7, and
        // stops at the first date that is after d. With the Israel table, 7_18 matches codes up to
        // 718, so j is 5 and the loop breaks at 719.
        for (i = 0; i < activeCodes.length; i++) {

            // For a date in month 7 or later, only codes from 700 up to k count. For months 1 to
            // 6, every month-7 code counts as earlier, plus the codes below 700 that are not after
            // k. For example, 105 matches the ten codes 701 to 722 and stops at 115, giving j=9.
            boolean found = (k > 700) ? (activeCodes[i] >= 700 && activeCodes[i] <= k) : (activeCodes[i] < 700 && activeCodes[i] <= k || activeCodes[i] >= 700);
            j = (found) ? i : j;

            boolean laterFromNisan = (k < 700 && activeCodes[i] < 700 && k < activeCodes[i]);
            boolean laterFromTishrei = (k > 700 && activeCodes[i] > 700 && k < activeCodes[i]);
            if (laterFromNisan || laterFromTishrei) {
                stat = false;
                break;
            }
        }

        // With the real tables loaded, j is at least 0 here: a date in month 7 or later matches
        // 701, and an earlier one matches the month-7 codes. The key is rebuilt with a zero-padded
        // day, e.g. 306 gives "3_06".
        monthText = (activeCodes[j] / 100) + "";
        dayText = (activeCodes[j] % 100) + "";
        key = monthText + "_" + ((dayText.length() == 1) ? "0" + dayText : dayText);

        // Because the arrays are parallel, the key is found at its own index and j is unchanged.
        for (int z = 0; z < activeKeys.length; z++)
            if (activeKeys[z].equals(key)) { j = z; break; }

        holidayShabbatot = 0;

        // Month order from 7. The leap year has 13 months, and isLeapYear selects this order.
        int[] leapMonthOrder = new int[] {
                7, 8, 9, 10, 11, 12, 13, 1, 2, 3, 4, 5, 6
        };

        int monthOrder[] = new int[] {
                7, 8, 9, 10, 11, 12, 1, 2, 3, 4, 5, 6 // Index
        };

        // A leap year uses the 13-month order. In a common year month 13 is absent, and the month
        // search below throws for it.
        if (d.isLeapYear()) monthOrder = leapMonthOrder;

        if (j != -1) {
            int boundary = j;
            // Both halves of the condition reduce to i <= j, so every table date up to and
            // including j is examined.
            for (i = 0; (!stat && i <= boundary) || (stat && i <= boundary); i++) {

                String value = (activeKeys[i]);
                // Month and day are parsed on either side of the key's underscore, and the date is
                // taken in d's own Hebrew year.
                int jYear = d.getHebrewYear(), jMonth = Integer.parseInt(value.substring(0, value.indexOf('_'))), jDay = Integer.parseInt(value.substring(value.indexOf('_') + 1));

                DateCalculator jDate = new GregorianToHebrew(jYear, jMonth, jDay);

                // A table date counts only if it falls on a Saturday and is neither d itself nor
                // later in d's month. Only dates up to j are read, so a date in another month is
                // earlier in the year. For example, on 7_20 with j=7, a Saturday 7_15 counts but
                // 7_20 does not.
                if (jMonth != d.getHebrewMonth() || (jMonth == d.getHebrewMonth() && jDay < d.getHebrewDay()))
                    holidayShabbatot += (jDate.getDayOfWeek() == Calendar.SATURDAY) ? 1 : 0;
            }
        }

        int days2 = new GregorianToHebrew(d.getHebrewYear(), 7, 1).getDayOfWeek();
        int yomKippurWeekday = new GregorianToHebrew(d.getHebrewYear(), 7, 10).getDayOfWeek();
        // Same test as joinNetzavimVayelech in listParashiot, negated. When it holds, NETZAVIM and
        // VAYELECH fall in separate weeks.
        boolean netzavimVayelechApart = (days2 != Calendar.SATURDAY && yomKippurWeekday != Calendar.SATURDAY && (days2 == Calendar.MONDAY || days2 == Calendar.TUESDAY));

        // Starts at 0 when NETZAVIM and VAYELECH fall in separate weeks and at 1 when they are
        // joined.
        int weekOffset = (netzavimVayelechApart) ? 0 : 1;

        // Adds one for every date after 7_22, which includes any month other than 7. For example,
        // a joined year in month 9 gets 2.
        if (d.getHebrewMonth() != 7 || (d.getHebrewMonth() == 7 && d.getHebrewDay() > 22)) weekOffset++;

        // Before 7_15 of a year whose pair falls in separate weeks, the offset is reset to 0.
        if (netzavimVayelechApart && d.getHebrewMonth() == 7 && d.getHebrewDay() < 15) weekOffset = 0;

        int monthIndex = -1;
        // monthIndex is the position of d's month in the order, e.g. month 9 is at 2.
        for (int k2 = 0; k2 < monthOrder.length; k2++)
            if (monthOrder[k2] == d.getHebrewMonth()) monthIndex = k2;

        if (monthIndex != -1) {
            days2 = 0;
            for (int k2 = 0; k2 < monthIndex; k2++) {
                // Sums the lengths of the months before d's month, each taken from day 1 of that
                // month in d's Hebrew year.
                GregorianToHebrew calc = new GregorianToHebrew(d.getHebrewYear(), monthOrder[k2], 1);
                days2 += calc.getMonthLength();
            }
        } else throw new Exception("The error was found!");

        // Example: month 9 day 5, after months 7 and 8 of 30 and 29 days, gives 64.
        int dayOfYear = days2 + d.getHebrewDay();

        // Calendar weekday constants start at Sunday as 1, so a Monday 7_01 gives 0 and a Thursday
        // gives 3.
        days2 = new GregorianToHebrew(d.getHebrewYear(), 7, 1).getDayOfWeek() - 2;

        if (dayOfYear > days2) {

            int total = days2 + dayOfYear;

            if (total >= 7) {
                    // Continuing the example with 7_01 on a Thursday, total is 67. The division is
                    // on ints, so 67 / 7 gives 9, and m is 9 minus the holiday Saturdays counted.
                    // For dates in month 7, dayOfYear is divided instead of total.
                    m = (int) Math.ceil(((d.getHebrewMonth() != 7) ? total : dayOfYear) / 7) - holidayShabbatot;
            }
        }

        // When dayOfYear is not past the offset, or total is under 7, m stays 0 and only
        // weekOffset picks the week.
        return listParashiotWithJump(weekOffset + m, d, e, inIsrael);
    }
}
