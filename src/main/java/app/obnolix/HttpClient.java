/*
 * Downloads a URL's body with a single GET and returns it as text, or null if anything fails.
 */
package app.obnolix;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {
	
	
    public String fetchText(String urlString) {
    	StringBuffer output = new StringBuffer();
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        try {
            Log.w("URL string", urlString);

            URL url = new URL(urlString);

            urlConnection =  (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.connect();
            String line = "";
            in = urlConnection.getInputStream();
            // InputStreamReader without a charset decodes with the platform default charset.
            BufferedReader rd = new BufferedReader(new InputStreamReader(in));
            while ((line = rd.readLine()) != null) {
                // Each line gets "\r\n" appended, so line endings come back as CRLF and a body
                // without a final newline gains one.
                output.append(line + "\r\n");
            }
            in.close();
            urlConnection.disconnect();
            return output.toString();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
        	// On the success path this repeats the close and disconnect already done; any error
        	// from either is ignored.
        	try {
	            if (in != null) {
	                in.close();
	            }
	        } catch (Throwable t) {
	        }
        	try {
	            if (urlConnection != null) {
	                urlConnection.disconnect();
	            }
        	} catch (Throwable t) {
        	}
        }
        return null;
    }
	
}
