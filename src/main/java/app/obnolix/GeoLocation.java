/*
 * Holds a latitude and longitude; the constructor keeps only those two and drops the name,
 * altitude and time-zone flag.
 */
package app.obnolix;

public class GeoLocation {
	
	private double latitude =0.0;
    private double longitude=0.0;

	public GeoLocation(String name, double latitude, double longitude, double altitude, boolean getTimeZone) {
		this.latitude = latitude;
		this.longitude = longitude;		
	}

	public double getLatitude() {
		return this.latitude;

	}

	public double getLongitude() {
		return this.longitude;
	}

}
