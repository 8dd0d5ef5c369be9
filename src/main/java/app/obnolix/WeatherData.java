/*
 * Holds one current-weather reading, split into nested groups for coordinates, system data,
 * conditions, main readings, wind and clouds. It is filled either value by value through the long
 * constructor or by parsing a JSON object laid out as coord, sys, weather, main, wind and clouds.
 * Missing objects and strings make parsing throw JSONException, while numeric values go through
 * helpers that fall back to 0.
 */
package app.obnolix;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherData
{
  /**
   * The nested classes are inner, not static, so each of their instances needs an enclosing
   * WeatherData.
   */
  public CoordInfo coord;
  public SysInfo sys;
  public String name;
  public List<WeatherInfo> weather;
  public MainInfo main;
  public WindInfo wind;
  public CloudsInfo clouds;
  public int cityId;

  public class CoordInfo {
    public double lon;
    public double lat;
    public double altitude;
  }

  public class SysInfo {

     public String country;
     public int sunrise;
     public int sunset;

  }

  public class MainInfo {
     public double temp;
     public double pressure;
     public double humidity;
     public double tempMin;
     public double tempMax;
     public Calendar time;
  }

  public class WeatherInfo {
    public String description;
    public String main;
    public String icon;
  }

  public class WindInfo {
    public double speed;
    public double deg;
  }

  public class CloudsInfo {
    public int all;
  }

  /**
   * Builds a one-element weather list, storing title as main and full as description; windSpeed is
   * an int and tMax and tMin are floats, all widened to double.
   */
  public WeatherData(int temp, String locationTimeZone, String icon, String locationName, String lang, Calendar cal, int windSpeed, double windDeg, double latitude, double longitude, double alt, double humidity, double pressure, float tMax, float tMin, int cloudCover, String countryCode, int sunRise, int sunSet, int sysId, String title, String full)
  {
    coord = new CoordInfo();
    coord.lat = latitude;
    coord.lon = longitude;
    coord.altitude = alt;

    sys = new SysInfo();
    sys.country = countryCode;
    sys.sunrise = sunRise;
    sys.sunset = sunSet;

    this.name = locationName;

    WeatherInfo wi = new WeatherInfo();
    wi.description = full;
    wi.main = title;
    wi.icon = icon;
    weather = new ArrayList<WeatherInfo>();
    weather.add(wi);

    main = new MainInfo();
    main.humidity = humidity;
    main.pressure = pressure;
    main.tempMax = tMax;
    main.tempMin = tMin;
    main.temp = temp;
    main.time = cal;

    wind = new WindInfo();
    wind.speed = windSpeed;
    wind.deg = windDeg;

    clouds = new CloudsInfo();
    clouds.all = cloudCover;

  }

  /**
   * Returns 0 on any exception, including a missing key or a non-numeric value, so a real reading
   * of 0 cannot be told apart from an absent one.
   */
  private static double optDouble(String name, JSONObject object)
  {
    try
    {
      return object.getDouble(name);
    }
    catch (Exception ex)
    {
      return 0;
    }
  }

  /**
   * Same fallback as optDouble, but it narrows to float, so a value like 51.5074 keeps only about
   * seven significant digits once widened again.
   */
  private static float optFloat(String name, JSONObject object)
  {
    try
    {
      return (float)object.getDouble(name);
    }
    catch (Exception ex)
    {
      return 0;
    }
  }

  /**
   * A numeric value loses any fraction, so a humidity of 81.6 is stored as 81; a missing key gives
   * 0.
   */
  private static int optInt(String name, JSONObject object)
     {
    try
    {
      return object.getInt(name);
    }
    catch (Exception ex)
    {
      return 0;
    }
  }

  /**
   * Unlike the opt helpers, this helper and getStringValue throw JSONException when the key is
   * absent, which stops parse.
   */
  private static JSONObject getJsonObject(String name, JSONObject object) throws JSONException
  {
    return object.getJSONObject(name);
  }

  private static String getStringValue(String name, JSONObject object) throws JSONException
  {
    return object.getString(name);
  }

  public WeatherData(JSONObject j) throws JSONException
  {
    parse(j);
  }

       /**
        * Any JSONException raised here propagates out of the constructor, so no half-filled object
        * reaches the caller.
        */
       private void parse(JSONObject j) throws JSONException
       {
         JSONObject obj;

         // Fill structure with weather data from our json object
         obj = getJsonObject("coord", j);
         coord = new CoordInfo();
         coord.lat = optFloat("lat", obj);
         coord.lon = optFloat("lon", obj);
         // The JSON carries no altitude, so it is set to 0.
         coord.altitude = 0.0;

         obj = getJsonObject("sys", j);
         sys = new SysInfo();
         sys.country = getStringValue("country", obj);
         sys.sunrise = optInt("sunrise", obj);
         sys.sunset = optInt("sunset", obj);

         name = getStringValue("name", j);

         // This section deals with the multiple weather entries in the json. We are just going to use the first.
         JSONArray weatherArray   =  j.getJSONArray("weather");
         // Throws if the weather array is empty; any entries after the first are ignored.
         JSONObject firstWeather   =  weatherArray.getJSONObject(0);

         WeatherInfo wi = new WeatherInfo();
         wi.description =  getStringValue("description", firstWeather);
         wi.main = getStringValue("main", firstWeather);
         wi.icon = getStringValue("icon", firstWeather);
         weather = new ArrayList<WeatherInfo>();
         weather.add(wi);

        // parse the rest

         obj = getJsonObject("main", j);
         main = new MainInfo();
         main.humidity = optInt("humidity", obj);
         main.pressure = optInt("pressure", obj);
         main.tempMax = optDouble("temp_max", obj);
         main.tempMin = optDouble("temp_min", obj);
         main.temp = optDouble("temp", obj);
         // The time is the moment of parsing, read from the device clock, not a value from the
         // JSON.
         main.time = Calendar.getInstance();

         obj = getJsonObject("wind", j);
         wind = new WindInfo();
         wind.speed = optFloat("speed", obj);
         wind.deg = optDouble("deg", obj);

         obj = getJsonObject("clouds", j);
         clouds = new CloudsInfo();
         clouds.all = optInt("all", obj);
       }
}
