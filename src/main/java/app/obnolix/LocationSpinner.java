/*
 * A spinner listing CityList's cities that saves the chosen city in SettingsStore under a
 * caller-given key. The constructor creates the store and calls setup, which builds the adapter
 * and selects the stored city. It also installs a handler that saves each pick as
 * AppTools.cityToString text, reads it back through AppTools.findCity, and passes the result to
 * the optional listener.
 */
package app.obnolix;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.prayer.util.AppTools;

import com.talrorix.siduronandroid.R;

import java.util.ArrayList;

public class LocationSpinner extends android.support.v7.widget.AppCompatSpinner {

	/**
	 * Preferences key for the chosen city; it stays empty until setup assigns it.
	 */
	String key = "";
	public interface OnLocationSelectedListener {
		public void onLocationSelected(City city);
	}

	Spinner spinner;
	Activity activity;
	SettingsStore store;
	/**
	 * Set by the caller after construction; when it is null, picks are saved but not reported.
	 */
	public OnLocationSelectedListener listener;
	private City selected = null;
	ArrayAdapter<City> adapter;
		
	public LocationSpinner(Context context, String citySetting) {
		super(context);
		setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));		
    	// activity is set only for an AppCompatActivity context; otherwise setup receives null.
    	if(context instanceof android.support.v7.app.AppCompatActivity) {
    		this.activity = (android.support.v7.app.AppCompatActivity)context;
    	}
    	store = new SettingsStore(context);
    	setup(activity, citySetting);
	}

	/**
	 * selected is overwritten even when the stored text matches no city, so it becomes null; the
	 * spinner's position is changed only when a matching adapter entry exists.
	 */
	protected void refreshSelection() {
		City c = AppTools.findCity( store.getString(key) );
        if (null!=c)
        {
        	int pos = -1;
        	for (int i=0;i<adapter.getCount();i++)
        	{
        		if (adapter.getItem(i).equals(c))
        		{
        			pos = i;
        			break;
        		}
        	}
        	if (pos>=0 && pos < CityList.getCities().size())
				spinner.setSelection ( pos );
        }
        selected = c;
	}

	public City getSelectedLocation() {
		return selected;
	}

	public void setup(Activity activity, String citySetting) {
		this.activity = activity;
		this.key = citySetting;
		this.spinner = this;
		if (this!=null)
		{
			ArrayList<City> cities = CityList.getCities();
			adapter = new ArrayAdapter<>(this.activity, R.layout.location_display, cities);
			adapter.setDropDownViewResource(R.layout.location_display);
			// This first call runs before setAdapter. setAdapter resets the spinner to the first
			// item, so the call at the end of setup is the one that restores the stored city.
			refreshSelection();
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView,        int position, long id) {
					// position indexes CityList.getCities() directly, which lines up with the
					// adapter because the adapter was built from that list.
					store.putString(key, AppTools.cityToString( CityList.getCities().get(position) ) );
					// Reading the value back means selected is whatever findCity returns for the
					// saved text, not necessarily the list item itself.
					selected = AppTools.findCity( store.getString(key) );
					if (null!=listener)
					{
						listener.onLocationSelected(selected);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			refreshSelection();
		}
	}
}
