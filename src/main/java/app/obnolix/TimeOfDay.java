package app.obnolix;

import java.util.Calendar;

/**
 * Time of day as hours, minutes and fractional seconds. The arithmetic methods return new
 * instances and wrap hours modulo 24.
 */
public class TimeOfDay {

	public int hours = 0;
	public int minutes = 0;
	public double seconds = 0.0;
	
	/**
	 * If any argument is negative, every field stays zero, which is midnight.
	 */
	public TimeOfDay(int hours, int minutes, int seconds) {
		if (hours>=0 && minutes>=0 && seconds >=0)
		{
			this.hours = hours;
			this.minutes = minutes;
			this.seconds = seconds;
		}
	}

	/**
	 * A null source yields midnight.
	 */
	public TimeOfDay(TimeOfDay time) {
		if (time!=null)
		{
			this.hours = time.hours;
			this.minutes = time.minutes;
			this.seconds = time.seconds;
		}
	}

	public TimeOfDay(Calendar calendar)
	{
		this.hours = calendar.getTime().getHours();
		this.minutes = calendar.get(Calendar.MINUTE);
		this.seconds = calendar.get(Calendar.SECOND);
	}

	/**
	 * Returns 1 if the specified TimeOfDay is later than this TimeOfDay,
	 * 0 if they are equal and -1 if the specified TimeOfDay is earlier or not a TimeOfDay.
	 */
	public int compareTo(Object obj)
	{
		int result = -1;
		if (obj!=null && obj instanceof TimeOfDay)
		{
			TimeOfDay param = (TimeOfDay)obj;
			// Hours decide first. Minutes and then seconds are compared only on equal hours, and
			// fully equal times keep 0.
			result = (param.hours >  hours) ? 1 : (param.hours < hours) ? -1 : 0;
			if (0==result)	// hours are equal
			{
				if (param.minutes != minutes || param.seconds != seconds)
				{
					result = (param.minutes  >  minutes) ? 1 : (param.minutes == minutes && param.seconds  > seconds) ? 1 : -1;
				}
			}
		}
		return result;
	}

	public String format(boolean showingSeconds)
	{
		StringBuilder sb = new StringBuilder();
		// Each part is zero-padded to two digits and seconds are truncated, so 9:5:7.9 prints as
		// "09:05:07".
		sb.append((hours>=10?"":"0")+hours).append(":").append((minutes>=10?"":"0")+minutes).append(showingSeconds ? ":"+((seconds>=10)?"":"0")+(int)seconds : "");
		return sb.toString();
	}
	
	/**
	 * Adds hours to the TimeOfDay.
	 * @param	hours	The hours to add to the TimeOfDay.
	 * @return	A new TimeOfDay object.
	 */
	public TimeOfDay addHours(int hours)
	{
		TimeOfDay result = new TimeOfDay(this);
		// Wraps past midnight, so 22 plus 5 hours gives 3.
		result.hours = (result.hours + hours) % 24;
		return result;
	}

	/**
	 * Adds minutes to the TimeOfDay.
	 * @param	minutes	The minutes to add.
	 * @return	A new TimeOfDay.
	 */
	public TimeOfDay addMinutes(double minutes)
	{
		TimeOfDay to = new TimeOfDay(this);
		// Zero or negative amounts return an unchanged copy.
		if (minutes > 0.0)
		{
			// Whole hours are carried from the minute sum before minutes are reduced. For 10:50
			// plus 25 minutes, 75 / 60 carries 1 hour and 75 % 60 leaves 15.
			to = to.addHours((int)(to.minutes + minutes) / 60);
			to.minutes = (int)(to.minutes+minutes) % 60;
			// Converts the fraction to seconds, so 1.5 minutes adds 30 seconds, which may carry a
			// minute and an hour.
			double fractionalMinute = minutes - (int)minutes;	// decimal
			fractionalMinute*=60.0; // seconds
			if (fractionalMinute>0.0)
			{
				to = to.addSeconds(fractionalMinute);
			}
		}
		return to;
	}
	
	/**
	 * Adds seconds to the TimeOfDay.
	 * @param	seconds	The seconds to add.
	 * @return	A new TimeOfDay.
	 */
	public TimeOfDay addSeconds(double seconds)
	{
		TimeOfDay to = new TimeOfDay(this);
		if (seconds > 0.0)
		{
			// Carries overflow upward, so 50 s plus 20 s gives 10 s and one extra minute.
			to.seconds = to.seconds+seconds;
			to.minutes += (int)to.seconds / 60;
			to.seconds = to.seconds % 60;
			to = to.addHours(to.minutes / 60);
			to.minutes = to.minutes %  60;
			to.hours  %= 24;
		}
		return to;
	}
	
	public double toDecimalMinutes()
	{
		return this.hours * 60.0 + this.minutes + this.seconds / 60.0;
	}
	
	/**
	 * Subtracts a TimeOfDay from the current TimeOfDay and returns the result.
	 */
	public TimeOfDay subtract(TimeOfDay tod)
	{
		TimeOfDay result = new TimeOfDay(this);
		if (tod!=null)
		{
			// Borrows a day when tod is later, so 01:00 minus 23:00 gives 2 hours and 10:00 minus
			// 10:30 gives 23:30.
			int hours = (tod.hours > this.hours) ? this.hours + 24 : this.hours;
			hours -= tod.hours;
			int minutes = this.minutes;
			minutes -= tod.minutes;
			if (minutes < 0)
			{
				hours--;
				minutes += 60;
			}
			double seconds = this.seconds;
			seconds -= tod.seconds;
			// Borrows a minute, and an hour if the minutes then drop below zero.
			if (seconds < 0.0)
			{
				if (--minutes < 0)
				{
					hours--;
					minutes+= 60;				
				}
				seconds += 60.0;
			}
			result.hours = hours < 0 ? hours + 24 : hours;
			result.minutes = minutes;
			result.seconds = seconds;
		}
		return result;
	}

	/**
	 * Subtracts the specified hours from the TimeOfDay.
	 */
	public TimeOfDay subtractHours(int hoursToSubtract)
	{
		TimeOfDay result = new TimeOfDay(this);
		if (hoursToSubtract >= 0)
		{
			int hours = result.hours;
			// Adds 24 back once, so 2 minus 5 hours gives 21.
			hours = (hoursToSubtract > hours) ? hours + 24 : hours;
			result.hours = hours - hoursToSubtract;
		}
		return result;
	}
	
	/**
	 * Subtract minutes (and partial minutes) from the TimeOfDay.
	 * @param 	minutesToSubtract Decimal minutes to subtract from the TimeOfDay.
	 * @return	A new TimeOfDay.
	 */
	public TimeOfDay subtractMinutes(double minutesToSubtract)
	{
		TimeOfDay result = new TimeOfDay(this);
		if (minutesToSubtract >= 0)
		{
			// Determine hours and minutes to subtract from the TimeOfDay and subtract these parts from the time-of-day.
			int fullMinutes = (int)minutesToSubtract;
			// For example, 90.5 minutes splits into 1 hour, 30 minutes and 30 seconds.
			int hours = (int)fullMinutes / 60;
			int minutes = fullMinutes % 60;
			// Extract the seconds (if any) to subtract from the TimeOfDay.
			double seconds = (minutesToSubtract - fullMinutes) * 60;

			// Seconds go first, so any minute they borrow is already in result.minutes before the
			// comparison below.
			if (seconds > 0.0)
				result = result.subtractSeconds(seconds);
			// Borrows an hour when more minutes are removed than present, so 10:10 minus 25 gives
			// 09:45.
			if (minutes > result.minutes)
			{
				result = result.subtractHours(1);
				result.minutes = result.minutes + 60 - minutes;
			}
			else
			{
				result.minutes = result.minutes - minutes;
			}
			if (hours>0)
				result = result.subtractHours(hours);
		}
		return result;
	}

	/**
	 * Subtracts seconds from the TimeOfDay.
	 * @param	secondsToSubtract The seconds to subtract from the TimeOfDay.
	 * @return	A new TimeOfDay.
	 */
	public TimeOfDay subtractSeconds(double secondsToSubtract)
	{
		TimeOfDay result = new TimeOfDay(this);
		if (secondsToSubtract >= 0)
		{
			// Determine minutes and seconds to subtract from the TimeOfDay.
			double seconds = secondsToSubtract % 60;
			int minutes = (int)secondsToSubtract / 60;
			if (seconds > result.seconds)
				minutes++;

			if (seconds > result.seconds)
			{
				result.seconds = result.seconds + 60.0 - seconds;
			}
			else
			{
				result.seconds = result.seconds - seconds;
			}
			// Subtract the seconds and minutes that may have rolled over from the seconds.
			if (minutes>0)
				result = result.subtractMinutes((double)minutes);
		}
		return result;
	}
	
}
