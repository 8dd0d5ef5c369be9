/*
 * A single named time of day for display. It copies hours, minutes and seconds from a TimeOfDay,
 * formats them as HH:MM text, and keeps a title resource id or key, an icon and a note. It decides
 * from its date's day of week whether it is enabled, and entries sort by hour and minute through
 * compareTo.
 */
package app.obnolix;

import com.talrorix.siduronandroid.R;

import java.util.Calendar;

public class ZmanEntry implements Comparable {
	private int hours,minutes,seconds;
	private String title="";
	private String timeText="";
	public String subtitle,note;
	private ZmanType type;
	private Calendar date;
	private boolean enabled;
	public String key="";
	private int icon;
	public int titleId;

	public ZmanEntry() {
		subtitle = note = "";
		hours=minutes=seconds=0;
		type = ZmanType.None;
		timeText=toString();
		enabled=true;
		icon=0;
	}

	/**
	 * ObnolixCalendar passes a string resource id as titleId.
	 */
	public ZmanEntry(int titleId,ZmanType type,String key,TimeOfDay time,Calendar date,String subtitle,int icon,String note) {
		this.titleId=titleId;
		this.type=type;
		this.key=key;
		this.date=date;
		hours=time.hours;
		minutes=time.minutes;
		seconds=(int)time.seconds;
		// timeText is formatted here, after hours and minutes are set, and is never updated later.
		timeText=toString();
		// False only when the key contains shabosentry, in any letter case, and date falls on a
		// day other than Friday.
		enabled=isActiveOn(this.date.get(Calendar.DAY_OF_WEEK),this.key.toLowerCase());
		// An icon of 0 means none was given and selects the default clock icon.
		this.icon = icon == 0 ? R.mipmap.clock : icon;
		this.subtitle = subtitle;
		this.note=note;
	}

	/**
	 * Same steps as the other constructor but with no titleId, which stays 0.
	 */
	public ZmanEntry(String key,ZmanType type,TimeOfDay time,Calendar date,String subtitle,int icon,String note) {
		this.key=key;
		this.type=type;
		this.subtitle=subtitle;
		this.date=date;
		hours=time.hours;
		minutes=time.minutes;
		seconds=(int)time.seconds;
		timeText=toString();
		enabled=isActiveOn(this.date.get(Calendar.DAY_OF_WEEK),this.key.toLowerCase());
		this.icon = icon == 0 ? R.mipmap.clock : icon;
		this.note=note;
	}
	private boolean isActiveOn(int dayOfWeek,String key) {
		if(key.toLowerCase().contains("shabosentry")&&dayOfWeek==Calendar.FRIDAY||(!key.toLowerCase().contains("shabosentry")))
			return true;
		return false;
	}
	public Calendar getDate() {
		return date;
	}
	public int getHours() {
		return hours;
	}

	public int getIcon() {
		return icon;
	}


	/**
	 * Orders by hours, then minutes; seconds are ignored, so 12:07:30 and 12:07:10 compare equal.
	 * other must be a ZmanEntry, or the cast throws.
	 */
	public int compareTo(Object other) {
		ZmanEntry ze=(ZmanEntry)other;
		if(this.hours>ze.hours)
			return 1;
		else if(hours==ze.hours) {
			if(this.minutes>ze.minutes)
				return 1;
			else if(this.minutes<ze.minutes)
				return -1;
			else if(this.minutes==ze.minutes)
				return 0;
		}
		else if(this.hours<ze.hours)
			return -1;
		return 0;
	}

	public int getMinutes() {
		return minutes;
	}

	public int getSeconds() {
		return seconds;
	}

	public String getTimeText() {
		return timeText;
	}
	public boolean isEnabled() {
		return enabled;
	}

	public ZmanType getType() {
		return type;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Zero-pads each field to two digits, so 7 hours 5 minutes gives 07:05; seconds are left out.
	 */
	public String toString() {
		StringBuilder sb=new StringBuilder();
		sb.append(hours/10);
		sb.append(hours%10);
		sb.append(':');
		sb.append(minutes/10);
		sb.append(minutes%10);
		return sb.toString();

	}
}
