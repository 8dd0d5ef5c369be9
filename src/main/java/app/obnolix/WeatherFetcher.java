package app.obnolix;

import android.util.Log;

import org.json.JSONObject;

public class WeatherFetcher
{
    /**
     * Returns null when the request, the JSON parse or the structure check fails; those exceptions
     * are only printed, never rethrown.
     */
    public WeatherData fetch(GeoLocation loc, String units)
    {
        WeatherData data = null;
        String response;
        try
        {
            // The system property weather.url points the fetch at another server, e.g. the stand-in in stubs/weather.
            String url = String.format("%s/data/2.5/weather?lat=%s&lon=%s&units=%s&APPID=YOUR_OPENWEATHERMAP_APP_ID", System.getProperty("weather.url", "https://api.openweathermap.org"), loc.getLatitude(), loc.getLongitude(), units);
            // The application id is left out of the log
            Log.i("URL::", url.substring(0, url.indexOf("&APPID=")));
            HttpClient fetcher = new HttpClient();
            response = fetcher.fetchText(url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // data is still null at this point.
            return data;
        }

        JSONObject json;
        try
        {
            json = new JSONObject(response);
        }
        catch (Exception ex)
        {
            try
            {
                // The plain http address is only logged; the same response is parsed again
                String url = String.format("http://api.openweathermap.org/data/2.5/weather?lat=%s&lon=%s&units=%s&APPID=YOUR_OPENWEATHERMAP_APP_ID", loc.getLatitude(), loc.getLongitude(), units);
                json = new JSONObject(response);
                Log.i("URL::", url.substring(0, url.indexOf("&APPID=")));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return data;
            }
        }

        // The WeatherData constructor throws when a required section is missing; that leaves data
        // null.
        try
        {
            data = new WeatherData(json);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return data;
    }
}
