package app.obnolix;

/**
 * The ALL filter defaults on the fields are always overwritten by whatever a constructor is given,
 * including null.
 */
public class Holiday {
	String name="";
	YearFilter yearFilter=YearFilter.ALL;
	LocationFilter locationFilter=LocationFilter.ALL;
	int dayOffset;
	int dayCode;
	int priority=1;
	String note="";

	/**
	 * Overrides the priority of 1 set by the delegated constructor.
	 */
	public Holiday(String name,int dayCode,int dayOffset,int priority,HolidayType type,YearFilter yearFilter,LocationFilter locationFilter) {
		this(name,dayCode,dayOffset,type,yearFilter,locationFilter);
		this.priority=priority;
	}


	public Holiday(String name,int dayCode,int dayOffset,HolidayType type,YearFilter yearFilter,LocationFilter locationFilter) {
		this.name=name;
		this.dayOffset = dayOffset;
		this.dayCode =dayCode;
		this.priority =1;
		this.type=type;
		this.yearFilter=yearFilter;
		this.locationFilter=locationFilter;
	}
	/**
	 * Same as the six-argument form, plus a note. Otherwise note stays "".
	 */
	public Holiday(String name,int dayCode,int dayOffset, HolidayType type,YearFilter yearFilter,LocationFilter locationFilter,String note) {
		this(name,dayCode,dayOffset,type,yearFilter,locationFilter);
		this.priority =1;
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
	public int getDayOffset() { return dayOffset; }
	public int getDayCode() {
		return dayCode;
	}
	public String getNote() { return note; }
	public HolidayType getType() { return type; }
}
