/*
 * Settings screen that binds two auto-location checkboxes with their location spinners, and three
 * radio groups (in-Israel, Purim day, temperature unit), to string keys in a SettingsStore.
 * onResume rebuilds everything on each resume: a fresh store, new spinners in the two containers,
 * then the three init methods. Every control is looked up through the activity, which works once
 * the layout from onCreateView is in the activity's hierarchy. Each control gets its change
 * listener before its stored value is applied, so restoring a value can also write it back.
 */
package com.talrorix.siduronandroid.Control;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.obnolix.City;
import app.obnolix.LocationSpinner;
import app.obnolix.SettingsStore;

import com.talrorix.siduronandroid.R;

/**
 * Fragment with the location, Purim and temperature unit settings.
 * Activities that contain this fragment must implement the
 * {@link LocationFragment.OnFragmentInteractionListener} interface.
 */
public class LocationFragment extends android.support.v4.app.Fragment implements LocationSpinner.OnLocationSelectedListener {

    /**
     * Argument keys read in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public LocationFragment() {
        // Required empty public constructor
    }
    
    /**
     * Wires the in-Israel group. The listener stores "true" when the checked radio's tag is "0"
     * and "false" otherwise, while the read maps "true" to inIsraelRadio, so the layout must tag
     * inIsraelRadio "0" for the value to survive a round trip. Any other stored value selects
     * inIsraelRadio.
     */
    private void initInIsraelSetting() {
		
		inIsraelGroup = (RadioGroup)getActivity().findViewById(R.id.InIsraelGroup);
		inIsraelRadio = (RadioButton)getActivity().findViewById(R.id.inIsraelRadio);
		notInIsraelRadio = (RadioButton)getActivity().findViewById(R.id.notInIsraelRadio);
			
		// onResume assigns a store before it calls any init method, so this branch creates one only when
		// the method is called from elsewhere.
		if(settings==null)
			settings=new SettingsStore(getActivity());
		inIsraelGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (group != null) {
					RadioButton currentRadio = (RadioButton)getActivity().findViewById(group.getCheckedRadioButtonId());
					if (currentRadio != null) {
						// The tag is read with toString, so each radio in the group needs a tag
						// set in the layout.
						settings.putString("ImInIsrael", String.valueOf(currentRadio.getTag().toString().equals("0")));
						
					}
				}
				
			}
		});
		
		String inIsraelField = settings.getString("ImInIsrael");
		
		RadioButton radioToSet = null;
		
		switch (inIsraelField) {
		
			case "true":
				radioToSet = inIsraelRadio;
				break;
			case "false":
				radioToSet = notInIsraelRadio;
				break;
			default:
				radioToSet = inIsraelRadio;
			
		}
		
		radioToSet.setChecked(true);
			
	}
    
    /**
     * Same pattern for Purim: the checked radio's tag is stored as is, and the read matches "14",
     * "15" and "both", so the tags must be exactly those strings. Any other value selects
     * purimBothRadio.
     */
    private void initPurimSetting() {
        
        purimGroup = (RadioGroup)getActivity().findViewById(R.id.PurimGroup);
        purim14Radio = (RadioButton)getActivity().findViewById(R.id.Purim14);
        purim15Radio = (RadioButton)getActivity().findViewById(R.id.Purim15);
        purimBothRadio = (RadioButton)getActivity().findViewById(R.id.Purimboth);
            
        if(settings==null)
            settings=new SettingsStore(getActivity());
        purimGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	
                if (group != null) {
                    RadioButton currentRadio = (RadioButton)getActivity().findViewById(group.getCheckedRadioButtonId());
                    if (currentRadio != null) {
                        settings.putString("PurimReferenceName", currentRadio.getTag().toString());
                        
                    }
                }
                
            }
        });
        
        String purimReferenceName = settings.getString("PurimReferenceName");
        
        RadioButton radioToSet = null;
        
        switch (purimReferenceName) {
            
            case "14":
                radioToSet = purim14Radio;
                break;
            case "15":
                radioToSet = purim15Radio;
                break;
            case "both":
            	radioToSet = purimBothRadio;
            	break;
            default:
                radioToSet = purimBothRadio;
            
        }
        
        radioToSet.setChecked(true);
            
    }
    
    /**
     * Same pattern for the temperature unit. The stored tag is lower-cased before it is compared
     * with "metric" and "imperial", so tags that differ only in case still restore; anything else
     * selects celsiusRadio.
     */
    private void initTempUnitSetting() {
        
        weatherUnitGroup = (RadioGroup)getActivity().findViewById(R.id.WeatherUnitGroup);
        celsiusRadio = (RadioButton)getActivity().findViewById(R.id.Celsius);
        fahrenheitRadio = (RadioButton)getActivity().findViewById(R.id.Fahrenheit);
            
        if(settings==null)
            settings=new SettingsStore(getActivity());
        weatherUnitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	
                if (group != null) {
                    RadioButton currentRadio = (RadioButton)getActivity().findViewById(group.getCheckedRadioButtonId());
                    if (currentRadio != null) {
                        settings.putString("TempUnit", currentRadio.getTag().toString());
                        
                    }
                }
                
            }
        });
        
        String tempUnit = settings.getString("TempUnit").toLowerCase();
        
        RadioButton radioToSet = null;
        
        switch (tempUnit) {
            
            case "metric":
                radioToSet = celsiusRadio;
                break;
            case "imperial":
                radioToSet = fahrenheitRadio;
                break;
            default:
                radioToSet = celsiusRadio;
            
        }
        
        radioToSet.setChecked(true);
            
    }
    /**
     * Replaced on every resume; the listeners read this field when they fire, so they write to the
     * newest store.
     */
    SettingsStore settings;    

    /**
     * Fails fast when the host does not implement OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            OnFragmentInteractionListener listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    
    CheckBox timesAutoLocationCheck,weatherAutoLocationCheck;
    LinearLayout timesLocationContainer,weatherLocationContainer;
    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment   
        return inflater.inflate(R.layout.fragment_location, container,
                false);
        
    }

    
    
    
    @Override
   	public void onDetach() {
   		super.onDetach();

   	}
   	
   	/**
   	 * Rebuilds the whole screen each time the fragment resumes, in a fixed order: store,
   	 * containers and checkboxes, spinners, then the three radio groups.
   	 */
   	@Override
    public void onResume() {
           super.onResume();
          
          
           settings = new SettingsStore(getActivity());
           
           timesLocationContainer = (LinearLayout)getActivity().findViewById(R.id.TimesLocationChooserContainer);
           weatherLocationContainer = (LinearLayout)getActivity().findViewById(R.id.WeatherLocationChooserContainer);
           
           timesAutoLocationCheck = (CheckBox)getActivity().findViewById(R.id.TimesAutoLocation);
           weatherAutoLocationCheck = (CheckBox)getActivity().findViewById(R.id.WeatherAutoLocation);
           
           final LocationSpinner timesSpinner = new LocationSpinner(getActivity(),"TimesWidgetLocation");
           // Each resume builds a new spinner, so the one from the previous pass is removed
           timesLocationContainer.removeAllViews();
           timesLocationContainer.addView(timesSpinner);
           
           // The listener is set before setChecked, so restoring the box also updates the spinner
           // and rewrites the key. If the stored value leaves the box unchanged, no callback fires,
           // so the new spinner's enabled state is set after it.
           timesAutoLocationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 // Stores "true" or "false" under TimesAutoLocation and disables the spinner while
				 // automatic location is on.
				 settings.putString("TimesAutoLocation", String.valueOf(timesAutoLocationCheck.isChecked()).toLowerCase());
				 timesSpinner.setEnabled(!timesAutoLocationCheck.isChecked());
			}
		});
           
           // Only a stored "true", in any case, checks the box; every other value leaves it
           // unchecked.
           timesAutoLocationCheck.setChecked(settings.getString("TimesAutoLocation").toLowerCase().equals("true"));
           timesSpinner.setEnabled(!timesAutoLocationCheck.isChecked());
           
           // Same setup for the weather spinner. Its key is spelled weatherAutoLocation with a
           // lower-case w, and both the read and the write must use that exact spelling.
           final LocationSpinner weatherSpinner = new LocationSpinner(getActivity(),"WeatherWidgetLocation");
           weatherLocationContainer.removeAllViews();
           weatherLocationContainer.addView(weatherSpinner);
           
           weatherAutoLocationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 settings.putString("weatherAutoLocation", String.valueOf(weatherAutoLocationCheck.isChecked()).toLowerCase());
				 weatherSpinner.setEnabled(!weatherAutoLocationCheck.isChecked());
			}
		});             
           
           weatherAutoLocationCheck.setChecked(settings.getString("weatherAutoLocation").toLowerCase().equals("true"));
           weatherSpinner.setEnabled(!weatherAutoLocationCheck.isChecked());
           
           // The radio groups come last, after settings has been replaced, so their null checks
           // find a store and reuse it.
           initInIsraelSetting();
           initPurimSetting();
           initTempUnitSetting();
           
           
    }
    
    
    RadioButton inIsraelRadio,notInIsraelRadio;
    RadioGroup inIsraelGroup;

    
    
    RadioButton purim14Radio,purim15Radio,purimBothRadio;
    RadioGroup purimGroup;
    
    RadioButton celsiusRadio,fahrenheitRadio;
    RadioGroup weatherUnitGroup;
    
    
    
    
    @Override
    public void onLocationSelected(City selectedCity) {
       
        
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
