/*
 * Holds a city's name, alternative name, coordinates and region, orders cities by region and then
 * by name, and picks which of its two names to display from the display language setting.
 */
package app.obnolix;

import com.talrorix.siduronandroid.Control.SplashScreen;

import java.util.Locale;

public class City implements Comparable {

	private double longitude;
	private double latitude;
	private String altName;
	private String name;
	private String region;
	
	public City(int id, String name, String altName, double latitude, double longitude, String region) {
		super();
		this.name = name;
		this.altName = altName;
		this.latitude = latitude;
		this.longitude = longitude;
		this.region = region;
	}

	public String getRegion() {
		return this.region;
	}
	
	public String getName() {
		return this.name;
	}
	
	public double getLatitude() {
		return latitude;
	}

	/**
	 * When the regions differ the regions are compared, otherwise the names. Casting other throws
	 * ClassCastException when it is not a City.
	 */
	@Override
	public int compareTo(Object other) {
		String ownKey = (this.getRegion().compareTo(((City) other).getRegion()) != 0) ? this.getRegion() : this.getName();
		String otherKey = (this.getRegion().compareTo(((City) other).getRegion()) != 0) ? ((City) other).getRegion() : ((City) other).getName();
		return ownKey.compareTo(otherKey);
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public String getAltName() {
		return altName;
	}

	@Override
	public String toString() {
		// Shows name when the display language setting is 1, or is 3 with a default-locale ISO3
		// language containing "he"; otherwise altName.
		boolean hebrewVisible = (SplashScreen.getDisplayLanguage() == 1 || (SplashScreen.getDisplayLanguage() == 3 && Locale.getDefault().getISO3Language().contains("he")));
		return (hebrewVisible) ? name : altName;
	}

	
}
