/*
 * Shows a compass dial and a second image turned toward a fixed target location, plus a four-row
 * list of latitude, longitude, heading and bearing. start inflates the layout, builds the list and
 * accuracy buttons and probes for the orientation sensor. startListening then registers for
 * orientation events and GPS updates, and stopListening removes both. Orientation events rotate
 * both images and rewrite the heading text and list, while location updates replace
 * currentLocation and recolor the GPS indicator. The list rows are addressed by index, so the
 * order set in setupDataList must match updateDataItems.
 */
package com.talrorix.siduronandroid.Control;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.prayer.util.AppTools;

import com.talrorix.siduronandroid.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The view is itself the SensorEventListener, so start, startListening and stopListening register
 * and unregister this instance.
 */
public class CompassView extends LinearLayout implements SensorEventListener{
	private SensorManager sensorManager;
	private ImageView compassImage,jerusalemImage;
	/**
	 * Rotation in degrees at which the last animation left the compass image; the next animation
	 * starts from it, so the dial turns from where it is instead of jumping.
	 */
	private float lastCompassAngle=0;
	/**
	 * Same role for jerusalemImage: holds bearing minus heading from the last sensor event.
	 */
	private float lastBearing=0;
	TextView headingText;
	ListView setsList;

    String gpsAccuracyText="";
    Button gpsAccuracyButton;
    Button compassAccuracyButton;
	String compassAccuracyText="";
	View compassView;
	ArrayAdapter<DataItem> dataAdapter;
	/**
	 * Backing list of the adapter; getView reads rows straight from it, so its index order is the
	 * row order on screen.
	 */
	final List<DataItem> dataItems = new ArrayList<>();
	
	
	/**
	 * Result of the latest registerListener call for the orientation sensor; stays false until
	 * start probes it.
	 */
	boolean compassSupported=false;
	
	/**
	 * Keeps only the context and location manager; views, sensors and the list stay null until
	 * start inflates the layout with permission held.
	 */
	public CompassView(Context context) {
		super(context);
		this.context=context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			
		
		
	}
	/**
	 * Wires both indicator buttons to show their current text in a dialog, then sets both texts to
	 * the low-accuracy defaults until sensor or GPS callbacks replace them. Needs compassView
	 * inflated first.
	 */
	private void setupAccuracyIndicators(){
		compassAccuracyButton=compassView.findViewById(R.id.CompassSensorAccuracy_indicator);
        compassAccuracyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty text means there is nothing to report, so the click is ignored.
                if(!compassAccuracyText.equals(""))
                {
                    // Build the alert dialog
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setPositiveButton(context.getResources().getString(R.string.Close), null);
                    builder.setInverseBackgroundForced(true);
                    builder.setTitle(context.getResources().getString(R.string.compass_accuracy_title));
                    builder.setMessage(compassAccuracyText);
                    builder.setCancelable(true);
                    final android.support.v7.app.AlertDialog alert = builder.create();
                    // Show the alert dialog
                    alert.show();
                }
            }
        });
        gpsAccuracyButton=compassView.findViewById(R.id.GPSSensorAccuracy_indicator);
        gpsAccuracyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!gpsAccuracyText.equals(""))
                {
                    // Build the alert dialog
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setPositiveButton(context.getResources().getString(R.string.Close), null);
                    builder.setInverseBackgroundForced(true);
                    builder.setTitle(context.getResources().getString(R.string.gps_accuracy_title));
                    builder.setMessage(gpsAccuracyText);
                    builder.setCancelable(true);
                    final android.support.v7.app.AlertDialog alert = builder.create();
                    // Show the alert dialog
                    alert.show();
                }
            }
        });

        compassAccuracyText=compassView.getResources().getString(R.string.Compass_LowAccuracyText);
        gpsAccuracyText=compassView.getResources().getString(R.string.Gps_LowAccuracyText);
    }
     
	/**
	 * Writes the four rows by fixed index: 0 latitude, 1 longitude, 2 heading, 3 bearing. With
	 * fewer than four rows the list is not built yet, so nothing happens. With no currentLocation
	 * every written row becomes empty.
	 */
	private void updateDataItems(final ArrayAdapter<DataItem> dataSetAdapter,float northDegree,float bearing){
		if(dataSetAdapter.getCount()<4)
			return;
		dataSetAdapter.getItem(0).setValue(currentLocation!=null?Double.toString(currentLocation.getLatitude()):"");
        dataSetAdapter.getItem(1).setValue(currentLocation!=null?Double.toString(currentLocation.getLongitude()):"");

        // The heading is written only inside -359..359; onLocationChanged passes -400 when it
        // finds no heading row, which leaves row 2 as it was.
        if(northDegree<=359 && northDegree>=-359)
            dataSetAdapter.getItem(2).setValue(currentLocation!=null?Float.toString(northDegree):"");

        dataSetAdapter.getItem(3).setValue(currentLocation!=null?Float.toString(bearing):"");

        // Makes the ListView call getView again so the new values appear.
        dataSetAdapter.notifyDataSetChanged();
	}
    /**
     * Maps a GPS accuracy radius in meters to a color and dialog text. A negative value marks a
     * position from the saved location, and startListening passes -1 for it. Bands: up to 10
     * green, above 10 up to 20 yellow, above 20 red. Example: 14.7 falls in the yellow band and is
     * cut to 14, giving "(14 " plus the meter word and ") " followed by the medium text.
     */
    private void setLocationAccuracy(float accuracy) {
        try{

            if(accuracy<0) {
                gpsAccuracyButton.setBackground(compassView.getResources().getDrawable(R.drawable.red_round_indicator_button));
                gpsAccuracyButton.setTextColor(compassView.getResources().getColor(R.color.black));
                gpsAccuracyText=compassView.getResources().getString(R.string.Gps_setted_by_saved_location);
            }
            else if(accuracy<=10) {
                gpsAccuracyButton.setBackground(compassView.getResources().getDrawable(R.drawable.green_round_indicator_button));
                gpsAccuracyButton.setTextColor(compassView.getResources().getColor(R.color.yellowGreen));
                gpsAccuracyText = String.format("(%s " +context.getResources().getString(R.string.Gps_meter)+ ") ", (int) (accuracy))
                        + compassView.getResources().getString(R.string.Gps_HighAccuracyText);
            }
            else if(accuracy>10 && accuracy<=20) {
                gpsAccuracyButton.setBackground(compassView.getResources().getDrawable(R.drawable.yellow_round_indicator_button));
                gpsAccuracyButton.setTextColor(compassView.getResources().getColor(R.color.yellow));
                gpsAccuracyText = String.format("(%s " +context.getResources().getString(R.string.Gps_meter)+ ") ", (int) (accuracy))
                        + compassView.getResources().getString(R.string.Gps_MediumAccuracyText);
            }
            else if(accuracy>20) {
                gpsAccuracyButton.setBackground(compassView.getResources().getDrawable(R.drawable.red_round_indicator_button));
                gpsAccuracyButton.setTextColor(compassView.getResources().getColor(R.color.darkRed));
                gpsAccuracyText = String.format("(%s " +context.getResources().getString(R.string.Gps_meter)+ ") ", (int) (accuracy))
                        +compassView.getResources().getString(R.string.Gps_LowAccuracyText);
            }

        }catch (Exception ex)
        {
            // Any failure, such as the button not yet being looked up, is only logged and leaves
            // the indicator unchanged.
            Log.e("GPS location:===>","Updated, but with accuracy error");
        }

    }
    /**
     * Fills the data items and binds them to the list via ListView.setAdapter()
     */
    protected void setupDataList() {
    	// This row order is the index order that updateDataItems depends on; the values shown here
    	// are replaced on the first update.
    	dataItems.add(new DataItem(context.getResources().getString(R.string.CompassLatTitle),"0.000000"));
        dataItems.add(new DataItem(context.getResources().getString(R.string.CompassLonTitle),"0.000000"));
        dataItems.add(new DataItem(context.getResources().getString(R.string.CompassNorthDegreeTitle),"0.0"));
        dataItems.add(new DataItem(context.getResources().getString(R.string.CompassBeeringTitle),"0.0"));

        Locale currentLocale=SplashScreen.loadLocale(context);
        String currentLocaleDisplayName=currentLocale.getDisplayLanguage().toLowerCase();
        boolean isHe = (currentLocaleDisplayName.contains("he") || currentLocaleDisplayName.contains("עברית"));


        // The adapter fills the label and value views of each widget_data_display row from
        // dataItems by position, reusing a recycled row when it is given one.
        dataAdapter = new ArrayAdapter<DataItem>(context, R.layout.widget_data_display, dataItems)
        {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View row = convertView;
                // We are reusing views, but we need to initialize it if null
                if (null == row) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    row = inflater.inflate(R.layout.widget_data_display, null);
                    
                }
                
                ((TextView)row.findViewById(R.id.SetName)).setText(dataItems.get(position).getLabel());
                ((TextView)row.findViewById(R.id.SetText)).setText(dataItems.get(position).getValue());

                return (row);
            }

        };
        
        setsList.setAdapter(dataAdapter);
        
        // A tap on any row copies "latitude, longitude" of currentLocation to the clipboard and
        // shows it in a toast; with no location the tap does nothing. Failures are printed and
        // ignored.
        setsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if(currentLocation!=null)
                    {
                        String location=currentLocation.getLatitude() + ", "+currentLocation.getLongitude();
                        Toast.makeText(context,context.getResources().getString(R.string.Compass_LocationCopiedPrefix)+location+context.getResources().getString(R.string.Compass_LocationCopiedPostfix),Toast.LENGTH_SHORT).show();
                        ClipboardManager myClipboard;
                        ClipData myClip;

                        myClipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);

                        myClip = ClipData.newPlainText("My location",location);
                        myClipboard.setPrimaryClip(myClip);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

			}
		});

        setsList.onGlobalLayout();
        // Sums the rows' heights so the list can be sized to show every row at once without
        // scrolling itself. Rows are measured unconstrained above API 17; on older versions each
        // counts as 105 pixels.
        int height=0;

        for (int i = 0; i < dataAdapter.getCount(); i++) {

            try {
                View itemView = dataAdapter.getView(i, null, setsList);

                if(Build.VERSION.SDK_INT>17) {
                    itemView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec
                            .UNSPECIFIED));
                    height += itemView.getMeasuredHeight();
                }
                else
                    height+=105;
                Log.w("HEIGHT"+i, String.valueOf(height));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e("Compass_error:=",e.getMessage());
            }

        }

        ViewGroup.LayoutParams params = setsList.getLayoutParams();
        // Adds one divider between each pair of rows. Example: four rows of 60 px with a 2 px
        // divider give 240 + 3 × 2 = 246 px.
        params.height = height + (setsList.getDividerHeight() * (dataAdapter.getCount() - 1));
        setsList.setLayoutParams(params);
        setsList.requestLayout();
        
    }
    
	/**
	 * Sets the view up once location permission is held. Without either location permission it
	 * only requests both, with request code 10, and inflates nothing, so the views and
	 * sensorManager stay null until start runs again after the grant.
	 */
	public void start(final android.support.v7.app.AppCompatActivity activity){
		
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

            android.support.v4.app.ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                            },
                    10);
        }
        else{

            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflating with this LinearLayout as root adds the layout's children to it and
            // returns this view, so compassView is the view itself.
            compassView= inflater.inflate(R.layout.my_compass_layout, this);
            compassImage = compassView.findViewById(R.id.imageViewCompass);
            jerusalemImage = compassView.findViewById(R.id.jerusalemViewCompass);

            headingText = compassView.findViewById(R.id.tvHeading);
            sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            setsList = compassView.findViewById(R.id.SetsList);
            // setupDataList and setupAccuracyIndicators must come after inflation because they
            // look up setsList and the buttons inside it.
            setupDataList();
            setupAccuracyIndicators();
            // From here on context is the activity; the two setup calls above still used the
            // constructor's context.
            context=activity;
            coordsLabel=activity.getResources().getString(R.string.CompassCoords);
            bearingLabel=context.getResources().getString(R.string.CompassBearing);

            // Fixed target that the bearing and jerusalemImage point to; targetLocation is static,
            // so every instance shares it.
            targetLocation.setLatitude(31.7781161);
            targetLocation.setLongitude(35.2359927);
            // for the system's orientation sensor registered listeners
            try
            {
            	// Registers only to learn whether the orientation sensor exists and accepts a
            	// listener; rate 0 is SENSOR_DELAY_FASTEST. The finally block unregisters at once,
            	// so no events arrive until startListening.
            	compassSupported=sensorManager.registerListener(this, 
                	sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                	0);
            }
            catch(Exception ex)
            {
            	compassSupported=false;
            }
            finally{
                sensorManager.unregisterListener(this);
            }



        }



			
	}
	/**
	 * Registers for orientation events at game rate and, with permission, starts GPS updates.
	 * Needs start to have run with permission, since it uses sensorManager. If neither location
	 * permission is held it requests them again and returns after the sensor registration.
	 */
	public void startListening()
	{
		compassSupported=sensorManager.registerListener(this, 
            	sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
            	SensorManager.SENSOR_DELAY_GAME);

        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            android.support.v4.app.ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    10);
            return;
        }
        // When AppTools.getLocation returns a location, it becomes currentLocation and is flagged
        // with accuracy -1, so the GPS indicator shows the saved-location state until a fix
        // arrives.
        lastKnownLocation= AppTools.getLocation(context);

        if(lastKnownLocation!=null)
        {
            currentLocation=lastKnownLocation;
            setLocationAccuracy(-1);
        }

        // GPS updates come at most every 1000 ms, with no minimum distance. They need fine location;
        // with coarse alone only the saved location above is shown.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,0, locationListener);
	}
	private LocationManager locationManager;
	
	Location lastKnownLocation;
	/**
	 * Starts as an empty Location at 0, 0; onSensorChanged treats a zero latitude or longitude as
	 * having no position yet.
	 */
	Location currentLocation= new Location("");
	private static Location targetLocation=new Location("");
    /**
     * Each fix becomes currentLocation and recolors the GPS indicator, then the list is refreshed
     * with the new coordinates and bearing.
     */
    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            currentLocation=location;
            setLocationAccuracy(location.getAccuracy());
            float bearing=0;
            if(location!=null)
                bearing=location.bearingTo(targetLocation);

            // -400 lies outside the range updateDataItems accepts, so the heading row keeps its
            // value unless the loop finds that row.
            float northDegree=-400;
            // Finds the heading row by its label, matching either of two substrings, and reads its
            // current value back so the refresh below writes the same heading again.
            for (int i = 0; i < (dataAdapter!=null?dataAdapter.getCount():0); i++) {
                if(dataAdapter.getItem(i)!=null &&
                        (dataAdapter.getItem(i).getLabel().contains("זווית") ||
                                dataAdapter.getItem(i).getLabel().toLowerCase().contains("degree")))
                    northDegree=Float.parseFloat(dataAdapter.getItem(i).getValue());
            }


            updateDataItems(dataAdapter,northDegree,bearing);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {}

        public void onProviderEnabled(String provider) {}

        public void onProviderDisabled(String provider) {}
    };
	
	/**
	 * Reflects the latest registration attempt, from start or startListening.
	 */
	public boolean  getCompassSupported()
	{
		return compassSupported;
	}
	/**
	 * Undoes startListening by removing this sensor listener and the GPS listener.
	 */
	public void stopListening(){
		sensorManager.unregisterListener(this);
		locationManager.removeUpdates(locationListener);
	}
	Context context;
	/**
	 * Recolors the compass indicator for high, medium and low accuracy of the magnetic or
	 * orientation sensor. Other sensor types and other accuracy values, such as unreliable, leave
	 * it unchanged; any exception is swallowed.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		try {
			
			if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH ){

				if(sensor.getType()!=Sensor.TYPE_MAGNETIC_FIELD&& sensor.getType()!=Sensor.TYPE_ORIENTATION)
					return;

				compassAccuracyButton.setBackground(compassView.getResources().getDrawable(R.drawable.green_round_indicator_button));
				compassAccuracyButton.setTextColor(compassView.getResources().getColor(R.color.yellowGreen));				
				compassAccuracyText=compassView.getResources().getString(R.string.Compass_HighAccuracyText);
			}
			else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {

				if(sensor.getType()!=Sensor.TYPE_MAGNETIC_FIELD&& sensor.getType()!=Sensor.TYPE_ORIENTATION)
					return;

				compassAccuracyButton.setBackground(compassView.getResources().getDrawable(R.drawable.yellow_round_indicator_button));
				compassAccuracyButton.setTextColor(compassView.getResources().getColor(R.color.yellow));				
				compassAccuracyText=compassView.getResources().getString(R.string.Compass_MediumAccuracyText);
			}
			else if(accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW)
			{
				if(sensor.getType()!=Sensor.TYPE_MAGNETIC_FIELD&& sensor.getType()!=Sensor.TYPE_ORIENTATION)
					return;

				compassAccuracyButton.setBackground(compassView.getResources().getDrawable(R.drawable.red_round_indicator_button));
				compassAccuracyButton.setTextColor(compassView.getResources().getColor(R.color.lightRed));
				compassAccuracyText=compassView.getResources().getString(R.string.Compass_LowAccuracyText);
			}
			
		}
		catch(Exception ex)
		{
			
		}
		
	}

	/**
	 * Read from resources in start and used to build the heading text.
	 */
	String coordsLabel="";
	String bearingLabel="";


	/**
	 * Handles each orientation event: values[0] is the azimuth in degrees, rounded to a whole
	 * degree, so 123.6 becomes 124.0.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		float angle = Math.round(event.values[0]);
		
		
		
		// When a location exists the text starts with a coordinates block (label, extraText on its
		// own line when non-empty, then latitude and longitude as floats), followed by the north
		// line with the heading.
		headingText.setText(""+(currentLocation!=null?coordsLabel+(extraText.equals("")?"":extraText+"\n")+(float)(currentLocation.getLatitude())+" , "+(float)(currentLocation.getLongitude())+"\n":"")+context.getResources().getString(R.string.CompassNorth)+Float.toString(angle)+" degrees");
		// Turns the dial by minus the heading about its center so its north mark stays toward
		// north; heading 90 turns the image to -90. fillAfter keeps the final angle once the 210
		// ms animation ends.
		RotateAnimation ra = new RotateAnimation(lastCompassAngle, -angle,
			    Animation.RELATIVE_TO_SELF, 0.5f,
			    Animation.RELATIVE_TO_SELF,
			    0.5f);
			ra.setDuration(210);
			ra.setFillAfter(true);
			compassImage.startAnimation(ra);
			
			// bearingTo gives the initial bearing from here to the target in degrees east of true
			// north, in -180..180.
			float bearing=currentLocation.bearingTo(targetLocation);
			headingText.setText(headingText.getText()+"\n"+bearingLabel+bearing);
			updateDataItems(dataAdapter,angle,bearing);
			

			// The target image turns by bearing minus heading, so it points at the target relative
			// to the phone. Example: bearing 120 and heading 90 give 30.
			RotateAnimation rb = new RotateAnimation(lastBearing, bearing-angle,
				    Animation.RELATIVE_TO_SELF, 0.5f,
				    Animation.RELATIVE_TO_SELF,
				    0.5f);
				rb.setDuration(210);
				rb.setFillAfter(true);
				jerusalemImage.startAnimation(rb);
				
			// Saved as the start angles for the next event's animations.
			lastBearing=bearing-angle;
			lastCompassAngle = -angle;
			
			
			// A zero latitude or longitude counts as no position: the target image is hidden and
			// the text turns red. Otherwise the image is shown and the text is gray.
			if(currentLocation.getLatitude()!=0 && currentLocation.getLongitude()!=0){
				jerusalemImage.setAlpha(1f);
				textNotRed=true;
				headingText.setTextColor(Color.GRAY);
					
			}
			else
			{
				jerusalemImage.setAlpha(0f);
				// Red is applied only once, on entering the no-location state.
				if(textNotRed){
					textNotRed=false;
					headingText.setTextColor(Color.RED);}
				else
					return;
					
			}
		
		
	}
	/**
	 * True while the heading text is not red.
	 */
	boolean textNotRed=true;
	
	/**
	 * Extra line placed in the heading text above the coordinates when it is non-empty.
	 */
	String extraText="";
	
}
