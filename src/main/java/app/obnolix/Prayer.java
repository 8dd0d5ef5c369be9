/*
 * Describes one prayer: title, description, text folder, an order number, a visibility window
 * bounded by two ZmanType values, and a group. In most constructors, order decides the PrayerType
 * through updateType, and that type decides the default group through applyCategory. The scoped
 * constructors then replace that group with the given one. Prayers sort by type alone through
 * compareTo.
 */
package app.obnolix;

import java.io.Serializable;

public class Prayer implements Comparable, Serializable {

	public interface Toggle {
		boolean isActive();
	}

	/**
	 * ZmanType.None on either bound is the default when a constructor takes no visibility window.
	 */
	private ZmanType visibleFrom = ZmanType.None;

	private ZmanType visibleUntil = ZmanType.None;

	public enum PrayerGroup {
		BASE_PRAYERS, ADDITIONS, FOOD, HUMASH, OTHER
	}	
	private PrayerGroup category = PrayerGroup.OTHER;

	/**
	 * The folder holding the prayer's texts; only the folder-taking constructor replaces this
	 * default.
	 */
	String folder = "TextFiles";
    public String title = "";
	public String description = "";
	public int order = 100;
	public PrayerType type = PrayerType.Default;
	
	public Prayer() {
		this.title = "";
		this.description = "";
		this.order = 100;
		this.type = PrayerType.Default;
		this.category = PrayerGroup.OTHER;
	}

	public Prayer(String title, String description, int order, String colorState, String citySetting) {
		this.title = title;
		this.description = description;
		this.order = order;
		// updateType must run first, because applyCategory reads the type it sets.
		this.updateType();
		this.applyCategory(this.getType());
	}

	public Prayer(String title, String description, int order, String colorState, String citySetting, ZmanType visibleFrom, ZmanType visibleUntil) {
		this.title = title;
		this.description = description;
		this.order = order;
		this.updateType();
		this.applyCategory(this.getType());
		this.visibleFrom = visibleFrom;
		this.visibleUntil = visibleUntil;
	}

	public Prayer(String title, String description, int order, String colorState, String citySetting, ZmanType visibleFrom, ZmanType visibleUntil, PrayerGroup scope) {
		// Chains to the seven-argument constructor and then replaces its derived group with scope;
		// calling updateType again yields the same type, since order is unchanged.
		this(title, description, order, colorState, citySetting, visibleFrom, visibleUntil);
		this.category  = scope;
		this.updateType();
	}


    /**
     * folder replaces the default "TextFiles" folder. Category comes straight from scope
     * without applyCategory.
     */
    public Prayer(String title, String folder, String description, int order, String colorSetting, String citySetting, ZmanType visibleFrom, ZmanType visibleUntil, PrayerGroup scope) {
		this.title = title;
		this.description = description;
		this.order = order;
		this.updateType();
		this.folder = folder;
		this.visibleFrom = visibleFrom;
		this.visibleUntil = visibleUntil;
		this.category  = scope;
	}

    /**
     * Only Shaharit, Minha and Arvit map to BASE_PRAYERS, and only Mazon, Meen and Nefashot map to
     * FOOD. Slihot, Omer, Levana, Hagomel and Default all become OTHER, so ADDITIONS and HUMASH
     * can only come from a scope argument.
     */
    private void applyCategory(PrayerType type) {
		switch(type)
		{
			case Shaharit:
			case Minha:
			case Arvit:
				this.category = PrayerGroup.BASE_PRAYERS;
				break;
			case Mazon:
			case Meen:
			case Nefashot:
				this.category = PrayerGroup.FOOD;
				break;
			default:
				this.category = PrayerGroup.OTHER;
				break;
		}
	}

	private void updateType()
	{
		// order 0 to 9 selects the matching constant, so order 3 gives Arvit; any other value,
		// such as 10, 100 or -1, gives Default.
		this.type = (this.order==0) ? PrayerType.Slihot :
							(this.order==1 ? PrayerType.Shaharit :
							(this.order==2 ? PrayerType.Minha :
							(this.order==3 ? PrayerType.Arvit :
							(this.order==4 ? PrayerType.Omer :
							(this.order==5 ? PrayerType.Levana :
							(this.order==6 ? PrayerType.Mazon :
							(this.order==7 ? PrayerType.Meen :
							(this.order==8 ? PrayerType.Nefashot :
							(this.order==9 ? PrayerType.Hagomel
							: PrayerType.Default)))))))));					
	}
	
	public String getFolder() {
		return folder;
	}
	public String getDescription() {
		return this.description;
	}

	public String getTitle() {
		return this.title;
	}

	/**
	 * Compares by the enum ordinal of type, so two prayers of the same type compare as 0 whatever
	 * their titles, and every order of 10 or more ties as Default. A non-Prayer argument throws
	 * ClassCastException.
	 */
	@Override
	public int compareTo(Object o) {
		return this.type.compareTo( ((Prayer)o).type );
	}

	public ZmanType getVisibleUntil() {
		return visibleUntil;
	}

	public ZmanType getVisibleFrom() {
		return visibleFrom;
	}

	public PrayerGroup getCategory() { return category; }

	public PrayerType getType() {
		return type;
	}

	public Toggle getListener() {
		return listener;
	}

	@Override
public String toString() {
		return this.title;
}

	/**
	 * A public field with no setter; it stays null unless assigned. Because Prayer is
	 * Serializable, a non-null Toggle must itself be serializable, or writing the Prayer throws
	 * NotSerializableException.
	 */
	public Toggle listener;

}
