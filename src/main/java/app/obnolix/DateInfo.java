/*
 * Declares what a date object can answer about itself: its Hebrew day, month and year as numbers
 * and as text, which holidays, fasts, seasons and prayer-related days it falls on, and its Torah
 * readings. All but one method return a value; setEveningHour is the only void method, with
 * getEveningHour as its getter. getCalendar exposes the underlying Calendar.
 */
package app.obnolix;

import com.talrorix.siduronandroid.Control.TorahPortion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A Hebrew date: its parts and texts, the days and seasons it falls in, and its Torah readings in
 * two forms, getParashiot with the holiday readings and getWeeklyParashiot with the weekly portion
 * only.
 */
public interface DateInfo {
	boolean isMondayOrThursday();
	boolean isTaanitEsther();
	boolean isAsaraBeTevet();
	int calculateOmerDay();
	boolean isSelichotSeason();
	boolean isAseretYemeiTeshuva();
	int getHebrewDay();
	int getHebrewYear();
	List<Holiday> getHolidays();
	int getOmerDay();
	boolean isPurim();
	String getHebrewDayText();
	boolean isSukkot();
	boolean isPurimKatan();
	boolean isYomYerushalayim();
	boolean isFastDay();
	boolean isTishaBav();
	boolean isHoshanaRabba();
	boolean isTzomGedalia();
	boolean isPesachSheni();
	boolean isFestivalWeekOrRoshChodesh();
	String getDayAndMonthText();
	Calendar getCalendar();
	boolean isErevPesach();
	boolean isOmerPeriod();
	boolean checkChanukah();
	boolean isSeventeenthTammuz();
	ArrayList<TorahPortion> getParashiot(Nusach nusach, String prayerName);
	boolean isPesach();
	boolean isLamnatzeachAshkenazDay();
	boolean isLamnatzeachDay();
	boolean isChanukah();
	boolean isInIsrael();
	boolean isYomHaatzmaut();
	boolean isLeapYear();
	int getHebrewMonth();
	String getHebrewYearText();
	ArrayList<TorahPortion> getWeeklyParashiot(Nusach nusach, String prayerName);
	/**
	 * Unlike isMashivHaruachSeason and the other season checks, this one takes the prayer name as
	 * well as the date.
	 */
	boolean isRainRequestSeason(String prayerName);
	String getWeekdayName();
	boolean isErevYomKippur();
	int getEveningHour();
	boolean isMashivHaruachSeason();
	boolean isTuBav();
	boolean isRoshChodesh();
	void setEveningHour(int hour);
	boolean isShmitaYear();
	int getMonthLength();
	YearCode getYearCode();
	String getHebrewMonthText();
	/**
	 * Redeclared from Object so that toString is listed with the other members; an implementing
	 * class that does not override it keeps Object's version.
	 */
	@Override
	String toString();
	boolean isTachanunDay();
}
