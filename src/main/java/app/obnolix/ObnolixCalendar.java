/*
 * Derives one day's list of times from two instants in epoch seconds, dayStart and dayEnd, and
 * picks which of those times comes next. The constructor settles the time zone and calendar and
 * then runs calculate. calculate turns both instants into TimeOfDay values, builds every other
 * time from them by fixed offsets or by twelfths of a span, wraps each in a ZmanEntry in a fixed
 * order and ends with findCurrentEntry. The getters only return what calculate stored, and
 * findCurrentEntry can be called again later to move the current entry forward with the clock.
 */
package app.obnolix;

import com.talrorix.siduronandroid.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ObnolixCalendar {

	private int dayStartSeconds;
	private int dayEndSeconds;
	private TimeOfDay dayStart,sunrise,sunset,chatzot,dayEnd,stars,starsTam,alot72,alot90;
	private TimeZone timeZone;

	Calendar calendar;
	private CalcZone zone;

	/**
	 * A null timeZone becomes the default zone. If the zone differs from the default, the calendar
	 * argument is dropped and replaced by a new Calendar in that zone at the current time; each
	 * ZmanEntry takes its day of week from this calendar. zone must not be null, because calculate
	 * switches on it.
	 */
	public ObnolixCalendar(int dayStartSeconds, int dayEndSeconds, Calendar calendar,String locationString, TimeZone timeZone,CalcZone zone) {
		this.dayStartSeconds = dayStartSeconds;
		this.dayEndSeconds = dayEndSeconds;
		if(timeZone==null)
			timeZone=TimeZone.getDefault();
		this.timeZone=timeZone;
		if(timeZone!=null&&!timeZone.equals(TimeZone.getDefault()))
			this.calendar = Calendar.getInstance(this.timeZone);
		else
		this.calendar=calendar;
		this.zone=zone;
		calculate();
	}
	/**
	 * Component-wise midpoint of dayStart and dayEnd. Example: 05:45:00 and 18:30:00 give sums 23h
	 * and 75m, so halves 11h, 37m plus 30s. The odd hour adds 30m, making 67m, which carries to
	 * 12:07:30.
	 */
	private TimeOfDay computeMidday() {
		double hourSum=dayStart.hours+dayEnd.hours;
		double minuteSum=dayStart.minutes+dayEnd.minutes;
		double secondSum=dayStart.seconds+dayEnd.seconds;

		double halfHours=(int)hourSum/2;
		double halfMinutes=(int)minuteSum/2;
		double halfSeconds=(int)secondSum/2;
		// an odd minute sum leaves half a minute for the seconds
		double seconds=halfSeconds+minuteSum%2.0*60.0/2.0;
		double secondCarry=(int)seconds/60;
		// an odd hour sum leaves half an hour for the minutes
		double minutes=halfMinutes+hourSum%2.0*60.0/2.0+secondCarry;
		double minuteCarry=(int)minutes/60;
		return new TimeOfDay((int)((halfHours+minuteCarry)%24.0),(int)(minutes%60.0),(int)(seconds%60.0));
	}
	private double graHourMinutes;
	private double maHourMinutes;
	private TimeOfDay tfilaGra;
	private TimeOfDay shmaGra;
	private TimeOfDay minhaGedola;
	private TimeOfDay minhaKtana;
	private TimeOfDay plagMinha;
	private TimeOfDay tfilaMA;
	private TimeOfDay shmaMA;
	private TimeOfDay misheyakir;

	private double seasonalMinute;
	/**
	 * Returns baseMin when count is below 1, and otherwise baseMin times count. Example for
	 * minhaGedola, where count is seasonalMinute: a 14-hour day gives about 1.1667 and so 35
	 * minutes, while an 11-hour day gives about 0.9167 and stays at 30.
	 */
	private double seasonalMinutes(double count,double baseMin) {
		if(count<1) {
			return baseMin;
		}
		return baseMin*count;
	}
	private void calculate() {
		// entries is created at its declaration, so this works on the first call from the
		// constructor. It also empties any list that getEntries returned earlier.
		entries.clear();
		dayStart = new TimeOfDay(calendarAt(dayStartSeconds));
		dayEnd = new TimeOfDay(calendarAt(dayEndSeconds));
		// sunrise is taken 240 seconds (4 minutes) before dayStart and sunset 240 seconds after
		// dayEnd.
		sunrise = new TimeOfDay(calendarAt( dayStartSeconds-240));
		sunset = new TimeOfDay(calendarAt(dayEndSeconds + 240));
		// The dayStart-to-dayEnd span is cut into twelve equal parts.
		graHourMinutes=dayEnd.subtract(dayStart).toDecimalMinutes();
		graHourMinutes/=12;
		// seasonalMinute is one sixtieth of that twelfth. Example: a 12-hour span gives
		// graHourMinutes 60 and seasonalMinute 1, so stars falls 18 minutes after sunset; a
		// 14-hour span gives 70, and stars falls 21 minutes after sunset.
		seasonalMinute=graHourMinutes/60;
		stars = sunset.addMinutes(seasonalMinutes(18, seasonalMinute));
		starsTam = dayEnd.addMinutes(72);
		alot90 = dayStart.subtractMinutes(90);
		alot72 = dayStart.subtractMinutes(72);
		misheyakir = dayStart.subtractMinutes(50);
		maHourMinutes=stars.subtract(alot72).toDecimalMinutes();
		maHourMinutes/=12;
		chatzot = computeMidday();

		minhaGedola = chatzot.addMinutes(seasonalMinutes(seasonalMinute,30));
		// Example with 60-minute twelfths and dayStart at 06:00: shmaGra 09:00, tfilaGra 10:00,
		// minhaKtana 15:30 and plagMinha 16:45.
		shmaGra = dayStart.addMinutes(graHourMinutes*3);
		tfilaGra = dayStart.addMinutes(graHourMinutes*4);
		shmaMA = alot72.addMinutes(maHourMinutes*3);
		tfilaMA = alot72.addMinutes(maHourMinutes*4);
		minhaKtana = dayStart.addMinutes(graHourMinutes*9.5);
		plagMinha = dayStart.addMinutes(graHourMinutes*10.75);


		// The entry time is 30 minutes before sunset unless the zone is TLV (21), BEERSHEVA_ASHDOD
		// (22) or JERUSALEM_PETACHTIKVA (40). With sunset at 19:00 in JERUSALEM_PETACHTIKVA, entry
		// is 18:20.
		int shabbatEntryMinutes = 30;
		switch (zone) {
			case TLV: shabbatEntryMinutes=21;break;
			case BEERSHEVA_ASHDOD: shabbatEntryMinutes=22; break;
			case JERUSALEM_PETACHTIKVA:shabbatEntryMinutes=40;break;
		}
		shabosEntry = sunset.subtractMinutes(shabbatEntryMinutes);

		// findCurrentEntry scans this list in order and falls back to index 1 (alot90), so
		// reordering or inserting entries changes which one it picks.
		entries=new ArrayList<>();
		entries.add(new ZmanEntry(R.string.ShabosEntery,ZmanType.ShabosEntery,"ShabosEntry",shabosEntry,calendar,"", R.mipmap.shabos_candels,""));
		entries.add(new ZmanEntry(R.string.Alot90,ZmanType.Alot90,"Alot90", alot90,calendar,"",0,"Alot90Note"));
		entries.add(new ZmanEntry(R.string.Alot72,ZmanType.Alot72,"Alot",alot72,calendar,"",0,"Alot72Note"));
		entries.add(new ZmanEntry(R.string.Mishyakir,ZmanType.Mishyakir,"Misheyakir",misheyakir,calendar,"",0,""));
		entries.add(new ZmanEntry(R.string.Netz,ZmanType.Netz,"Netz", sunrise,calendar,"", R.mipmap.sun,""));
		entries.add(new ZmanEntry(R.string.ShmaMA,ZmanType.ShmaMA,"ShmaMA",shmaMA ,calendar,"",0,""));
		entries.add(new ZmanEntry(R.string.ShmaGra,ZmanType.ShmaGra,"ShmaGra",shmaGra,calendar,"",0,""));
		entries.add(new ZmanEntry(R.string.TfilaMA,ZmanType.TfilaMA,"TfilaMA", tfilaMA,calendar,"",0,""));
		entries.add(new ZmanEntry(R.string.TfilaGra,ZmanType.TfilaGra,"TfilaGra", tfilaGra,calendar,"",0,""));
		entries.add(new ZmanEntry(R.string.Hatzot,ZmanType.Hatzot,"Hatzot",chatzot,calendar,"",0,""));
		entries.add(new ZmanEntry(R.string.MinhaGdola,ZmanType.MinhaGdola,"MinhaGdola", minhaGedola,calendar,"",0,"MinhaGdolaExtra"));
		entries.add(new ZmanEntry(R.string.MinhaKtana,ZmanType.MinhaKtana,"MinhaKtana", minhaKtana,calendar,"",0,""));
		entries.add(new ZmanEntry(R.string.PlagMinha,ZmanType.PlagMinha,"PlagMinha",  plagMinha,calendar,"",0,""));
		entries.add(new ZmanEntry(R.string.Shkiya,ZmanType.Shkiya,"Shkiya", sunset,calendar,"", R.mipmap.sunset,""));
		entries.add(new ZmanEntry(R.string.Kochavim,ZmanType.Kochavim,"Kochavim",stars,calendar,"", R.mipmap.stars,"KochavimExtra"));
		entries.add(new ZmanEntry(R.string.KochavimTam,ZmanType.KochavimTam,"KochavimTam", starsTam,calendar,"", R.mipmap.stars,""));

		findCurrentEntry();
	}

	/**
	 * Turns epoch seconds into a Calendar in the configured zone. The 1000L literal makes the
	 * multiplication long, so large second counts do not overflow int.
	 */
	public Calendar calendarAt(int dayTime) {
		Calendar calendar;
		if(timeZone!=null&&!timeZone.equals(TimeZone.getDefault()))
			calendar = Calendar.getInstance(this.timeZone);
		else
			calendar=Calendar.getInstance();
		calendar.setTimeInMillis(dayTime*1000L);
		return calendar;
	}
	private TimeOfDay shabosEntry;
	private ZmanEntry currentEntry;
	private List<ZmanEntry> entries = new ArrayList<>();

	/**
	 * Compares only the hour and minute of the current clock time in timeZone, so an entry at the
	 * current minute already counts as passed. Entries whose key contains Shabos are skipped
	 * unless today is Friday. Example: at 13:00 on a Friday, with ShabosEntry at 18:30, that entry
	 * wins because it is first in the list. After the last entry of the day nothing matches, and
	 * alot90 is used. Does nothing while entries is empty.
	 */
	public void findCurrentEntry() {
		if(entries.size()<=0) return;
		Calendar calendar=null;
		if(timeZone==null)
			calendar = Calendar.getInstance();
		else
			calendar = Calendar.getInstance(this.timeZone);
		int currHours = calendar.get(Calendar.HOUR_OF_DAY);
		int currMinutes = calendar.get(Calendar.MINUTE);
		ZmanEntry anEntry = null;
		for(ZmanEntry entry : entries) {
			if ((entry.getHours()>currHours||(entry.getHours()==currHours&&entry.getMinutes()>currMinutes))&&
					(!entry.key.contains("Shabos")||(entry.key.contains("Shabos")&&calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY))) {
				anEntry = entry;
				break;
			}
		}
		if(anEntry==null)
			anEntry=entries.get(1);
		if(anEntry!=null) {
			currentEntry = anEntry;
		}
	}

	public TimeOfDay getAlot72() {
		return alot72;
	}

	public TimeOfDay getAlot90() {
		return alot90;
	}

	public TimeOfDay getDayEnd() {
		return dayEnd;
	}

	public TimeOfDay getSunrise() {
		return sunrise;
	}

	public TimeOfDay getStars() {
		return stars;
	}

	public ZmanEntry getCurrentEntry() {
		return currentEntry;
	}

	public TimeOfDay getSunset() {
		return sunset;
	}
	/**
	 * Linear search that returns the first entry whose type equals the given one, or null.
	 */
	public ZmanEntry getEntry(ZmanType type) {
		if(entries!=null) {
			for (ZmanEntry e : entries) {
				if (e.getType().equals(type))
					return e;
			}
		}
		return null;
	}
	public List<ZmanEntry> getEntries() {
		return entries;
	}
}
