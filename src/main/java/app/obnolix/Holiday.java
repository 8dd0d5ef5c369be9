/*
 * Describes one holiday by name, month and day, how many days it lasts, its HolidayType, the years
 * and locations it applies to, and an optional note. Fields that a constructor leaves unset keep
 * an empty name and note, ALL for both filters and a length of one day.
 */
package app.obnolix;

public class Holiday {
	String name="";
	YearFilter yearFilter=YearFilter.ALL;
	LocationFilter locationFilter=LocationFilter.ALL;
	int day;
	int month;
	int dayCount=1;
	String note="";

	/**
	 * Overrides the dayCount of 1 set by the delegated constructor.
	 */
	public Holiday(String name,int month,int day,int dayCount,HolidayType type,YearFilter yearFilter,LocationFilter locationFilter) {
		this(name,month,day,type,yearFilter,locationFilter);
		this.dayCount=dayCount;
	}


	public Holiday(String name,int month,int day,HolidayType type,YearFilter yearFilter,LocationFilter locationFilter) {
		this.name=name;
		this.day = day;
		this.month =month;
		this.dayCount =1;
		this.type=type;
		this.yearFilter=yearFilter;
		this.locationFilter=locationFilter;
	}
	/**
	 * Builds a one-day holiday that carries a note.
	 */
	public Holiday(String name,int month,int day, HolidayType type,YearFilter yearFilter,LocationFilter locationFilter,String note) {
		this(name,month,day,type,yearFilter,locationFilter);
		this.dayCount =1;
		this.note=note;
	}
	HolidayType type;

	public LocationFilter getLocationFilter() {
		return locationFilter;
	}

	public YearFilter getYearFilter() {
		return yearFilter;
	}

	public String getName() {
		return name;
	}
	public int getDay() { return day; }
	public int getMonth() {
		return month;
	}
	public String getNote() { return note; }
	public HolidayType getType() { return type; }
}
