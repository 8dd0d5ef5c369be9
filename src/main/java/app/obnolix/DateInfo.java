package app.obnolix;

import com.talrorix.siduronandroid.Control.TorahPortion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Settings and state read for date display, plus city search in two forms: searchCities and
 * searchCitiesCached, with identical parameters. Implementations define what each flag and count
 * means.
 */
public interface DateInfo {
	boolean isHebrewDate();
	boolean isShowSunset();
	boolean isUseGps();
	int getFirstDay();
	boolean isShowOmer();
	boolean isNightMode();
	int getCalendarType();
	int getLanguage();
	List<Holiday> getTimeSlots();
	int getFontSize();
	boolean isRounded();
	String getUnits();
	boolean isShowDate();
	boolean isMinutesRounding();
	boolean isAlerts();
	boolean isCityAuto();
	boolean isFast();
	boolean isAdjusted();
	boolean isPreNewYearDay();
	boolean isTwelveHour();
	boolean isEnabled();
	String getZone();
	Calendar getNow();
	boolean isSaved();
	boolean isLocked();
	boolean isMain();
	boolean isValid();
	ArrayList<TorahPortion> searchCities(Nusach scope, String locationPattern);
	boolean isAny();
	boolean isFirst();
	boolean isLast();
	boolean isOpen();
	boolean isEmpty2();
	boolean isReady();
	boolean isDirty();
	int getCount();
	String getName();
	ArrayList<TorahPortion> searchCitiesCached(Nusach scope, String locationPattern);
	boolean hasKey(String key);
	String getLabel();
	boolean isVisible();
	int getMode();
	boolean isSet();
	boolean isHidden();
	boolean isDefault();
	void setSize(int initialWidth);
	boolean isFixed();
	int getLimit();
	YearCode getRules();
	String getDescription();
	@Override
	String toString();
	boolean isClosed();
}
