/*
 * Settings screen for automatic scrolling, backed by a SettingsStore of "true"/"false" flags and a
 * slow-scrolling level string. Each onResume finds the switches and radio buttons in the host
 * activity, sets their state from the store and attaches listeners that write changes back. The
 * enable-scroll switch gates the other switches, and together with the slow-scroll setting it
 * gates the five level buttons, so setupEnableScroll must run after all of them are found. The
 * host activity must implement OnFragmentInteractionListener.
 */
package com.talrorix.siduronandroid.Control;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;

import com.talrorix.siduronandroid.R;

import app.obnolix.FontLoader;
import app.obnolix.FontType;
import app.obnolix.SettingsStore;

public class ScrollSettingsFragment extends android.support.v4.app.Fragment {

	/**
	 * Found again on every onResume; the enable-scroll listener needs all five before it fires.
	 */
	Switch enableScrollSwitch;
	Switch showScrollButtonsSwitch;
	Switch scrollInLeftSwitch;
	Switch hideTitleSwitch;
	Switch slowScrollSwitch;
	
	/**
	 * Each button stores one level string when checked: "1", "1.5", "2", "2.5" or "3".
	 */
	RadioButton slowLevel1Button;
	RadioButton slowLevel15Button;
	RadioButton slowLevel2Button;
	RadioButton slowLevel25Button;
	RadioButton slowLevel3Button;

	/**
	 * Created in onResume, or in setupEnableScroll if that runs first. The listeners check it for
	 * null before writing.
	 */
	SettingsStore settings;

	
	private void findScrollContainers() {
		LinearLayout scrollInLeftContainer = (LinearLayout) getActivity().findViewById(R.id.ScrollInLeftContainer); 
		LinearLayout slowScrollContainer = (LinearLayout) getActivity().findViewById(R.id.SlowScrollContainer); 
		LinearLayout hideTitleContainer = (LinearLayout) getActivity().findViewById(R.id.HideTitleContainer); 
	}
	
	/**
	 * Needs every switch and level button already found, since it enables them all. The listener
	 * is attached before setChecked, so when the restored value differs from the switch's current
	 * state the listener runs once and writes the same value back.
	 */
	private void setupEnableScroll()
	{
		enableScrollSwitch = (Switch)getActivity().findViewById(R.id.EnableScrollSwitch);
		// onResume normally creates the store first. This check covers calls made before that.
		if (settings == null)
			settings = new SettingsStore(getActivity());
		boolean toEnable = false;
		
		// Lowercased first, so "True" counts as on; any other value counts as off.
		if (settings.getString("EnableScroll").toLowerCase().equals("true"))
		{
			toEnable = true;
		}

		enableScrollSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        	if (settings != null)
		        	{
		        		String toSet;
		        		if (isChecked)
		        			toSet = "true";
		        		else
		        			toSet = "false";
		    			settings.putString("EnableScroll", toSet);
		    			
		    			// Disabling these leaves their stored values as they are.
		    			showScrollButtonsSwitch.setEnabled(isChecked);
		    			scrollInLeftSwitch.setEnabled(isChecked);
		    			hideTitleSwitch.setEnabled(isChecked);
		    			slowScrollSwitch.setEnabled(isChecked);
		    			// Level buttons need both flags: with EnableScroll on and SlowScrolling
		    			// "false" they stay disabled.
		    			boolean slowLevelEnable = false;
		    			if (settings.getString("SlowScrolling").toLowerCase().equals("true"))
		    				slowLevelEnable = true;
		    			
		    			slowLevel1Button.setEnabled(isChecked && slowLevelEnable);
		    			slowLevel15Button.setEnabled(isChecked && slowLevelEnable);
		    			slowLevel2Button.setEnabled(isChecked && slowLevelEnable);
		    			slowLevel25Button.setEnabled(isChecked && slowLevelEnable);
		    			slowLevel3Button.setEnabled(isChecked && slowLevelEnable); 
		    			
		        	}
		        }
		 });

		enableScrollSwitch.setChecked(toEnable);
		// Repeats the listener's enabling here, because setChecked does not call the listener when
		// the state is unchanged.
		showScrollButtonsSwitch.setEnabled(toEnable);
		scrollInLeftSwitch.setEnabled(toEnable);
		hideTitleSwitch.setEnabled(toEnable);
		slowScrollSwitch.setEnabled(toEnable);
		
		boolean slowLevelEnable = false;
		if (settings.getString("SlowScrolling").toLowerCase().equals("true"))
			slowLevelEnable = true;
		
		slowLevel1Button.setEnabled(toEnable && slowLevelEnable);
		slowLevel15Button.setEnabled(toEnable && slowLevelEnable);
		slowLevel2Button.setEnabled(toEnable && slowLevelEnable);
		slowLevel25Button.setEnabled(toEnable && slowLevelEnable);
		slowLevel3Button.setEnabled(toEnable && slowLevelEnable); 
		
		enableScrollSwitch.setTypeface(new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT));
		enableScrollSwitch.setTextSize(getActivity().getResources().getDimension(R.dimen.SettingsLinearTitleFontsize));	
		
	}
	
	private void setupHideTitle()
	{
		// Here setChecked runs before the listener is attached, so restoring the saved value
		// writes nothing.
		hideTitleSwitch = (Switch)getActivity().findViewById(R.id.HideTitle);
		if (settings != null)
		{
			// Checked only when HideTitleByScrolling is "true" in any letter case.
			hideTitleSwitch.setChecked(settings.getString("HideTitleByScrolling").toLowerCase().equals("true"));
			hideTitleSwitch.setText(getActivity().getResources().getString(R.string.HidePrayerPanelTitle));
			hideTitleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			        	if (settings != null)
			        	{
			        		String toSet;
			        		if (isChecked)
			        			toSet = "true";
			        		else
			        			toSet = "false";
			    			settings.putString("HideTitleByScrolling", toSet);
			        	}
			        	
			        }
			 });
		}
		// Font and size are applied even when settings is null.
		hideTitleSwitch.setTypeface(new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT));
		hideTitleSwitch.setTextSize(getActivity().getResources().getDimension(R.dimen.SettingsLinearTitleFontsize));		
	}
	
	private void setupScrollInLeft()
	{
		// Needs to run before setupShowScrollButtons, whose listener enables or disables this
		// switch.
		scrollInLeftSwitch = (Switch)getActivity().findViewById(R.id.ScrollInLeft);
		if (settings != null)
		{
			scrollInLeftSwitch.setChecked(settings.getString("ScrollButtonsLeft").toLowerCase().equals("true"));
			scrollInLeftSwitch.setText(getActivity().getResources().getString(R.string.AutoScrollToLeftTitle));
			scrollInLeftSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			        	if (settings != null)
			        	{
			        		String toSet;
			        		if (isChecked)
			        			toSet = "true";
			        		else
			        			toSet = "false";
			        		// The flag is written as "true" or "false", and a stored value in
			        		// other letter case is read the same on restore.
			        		settings.putString("ScrollButtonsLeft", toSet);
			        	}
			        	
			        }
			 });
			
			scrollInLeftSwitch.setTypeface(new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT));
			scrollInLeftSwitch.setTextSize(getActivity().getResources().getDimension(R.dimen.SettingsLinearTitleFontsize));		
		}
			
	}
	
	private void setupShowScrollButtons()
	{
		// The switch shows the inverse of the stored HideScrollButtons flag: on means "false" is
		// stored.
		showScrollButtonsSwitch = (Switch)getActivity().findViewById(R.id.ShowTheAutoScrollButtons);
		if (settings != null)
		{
			showScrollButtonsSwitch.setText(getActivity().getResources().getString(R.string.HideScrollButtonsTitle));
			showScrollButtonsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			        	if (settings != null)
			        	{
			        		String toSet;
			        		if (!isChecked)
			        			toSet = "true";
			        		else
			        			toSet = "false";
			    			settings.putString("HideScrollButtons", toSet);
			    			// Left-side placement can only be changed while the buttons are shown.
			    			if (scrollInLeftSwitch != null)
			    				scrollInLeftSwitch.setEnabled(isChecked);
			        	}
			        	
			        }
		    });
		
		
			// Set after the listener is attached, so a change here writes the flag back and
			// updates scrollInLeftSwitch. Stored "true" leaves the switch unchecked.
			showScrollButtonsSwitch.setChecked(!settings.getString("HideScrollButtons").toLowerCase().equals("true"));
			
			showScrollButtonsSwitch.setTypeface(new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT));
			showScrollButtonsSwitch.setTextSize(getActivity().getResources().getDimension(R.dimen.SettingsLinearTitleFontsize));		
		}
	}
	
	
	private void setupSlowScroll()
	{
		// The level buttons are found first because the listener below and the enabling at the end
		// use them.
		setupSlowScrollLevels();
		
		slowScrollSwitch = (Switch)getActivity().findViewById(R.id.SlowScroll);
		if (settings != null)
		{
			slowScrollSwitch.setChecked(settings.getString("SlowScrolling").toLowerCase().equals("true"));
			slowScrollSwitch.setText(getActivity().getResources().getString(R.string.SlowAutoScrollingTitle));
			slowScrollSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			        	if (settings != null)
			        	{
			        		String toSet;
			        		if (isChecked)
			        			toSet = "true";
			        		else
			        			toSet = "false";
			        		// Only the level buttons follow this switch; EnableScroll is not
			        		// consulted here.
			        		settings.putString("SlowScrolling", toSet);
							slowLevel1Button.setEnabled(isChecked);
					    	slowLevel15Button.setEnabled(isChecked);
					    	slowLevel2Button.setEnabled(isChecked);
					    	slowLevel25Button.setEnabled(isChecked);
					    	slowLevel3Button.setEnabled(isChecked); 
			        	}
			        }
			 });
			
			slowScrollSwitch.setTypeface(new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT));
			slowScrollSwitch.setTextSize(getActivity().getResources().getDimension(R.dimen.SettingsLinearTitleFontsize));		
			
			// Level buttons follow this switch for now; setupEnableScroll, run later, also
			// requires EnableScroll to be on.
			slowLevel1Button.setEnabled(slowScrollSwitch.isChecked());
	    	slowLevel15Button.setEnabled(slowScrollSwitch.isChecked());
	    	slowLevel2Button.setEnabled(slowScrollSwitch.isChecked());
	    	slowLevel25Button.setEnabled(slowScrollSwitch.isChecked());
	    	slowLevel3Button.setEnabled(slowScrollSwitch.isChecked());
		}
	}
	
	
	/**
	 * Needs settings to be non-null, because the restore below reads it without a check.
	 */
	private void setupSlowScrollLevels()
	{
		slowLevel1Button = (RadioButton)getActivity().findViewById(R.id.SlowScrollLevel1);
		slowLevel15Button = (RadioButton)getActivity().findViewById(R.id.SlowScrollLevel1_5);
		slowLevel2Button = (RadioButton)getActivity().findViewById(R.id.SlowScrollLevel2);
		slowLevel25Button = (RadioButton)getActivity().findViewById(R.id.SlowScrollLevel2_5);
		slowLevel3Button = (RadioButton)getActivity().findViewById(R.id.SlowScrollLevel3);
		
		slowLevel1Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking writes nothing, so only the newly checked button sets the level.
				if (settings != null && isChecked)
					settings.putString("SlowScrollingLevel", "1");
		}});
		
		slowLevel15Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (settings != null && isChecked)
					settings.putString("SlowScrollingLevel", "1.5");
		}});
		
		slowLevel2Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (settings != null && isChecked)
					settings.putString("SlowScrollingLevel", "2");
		}});
		
		slowLevel25Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (settings != null && isChecked)
					settings.putString("SlowScrollingLevel", "2.5");
		}});
		
		slowLevel3Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (settings != null && isChecked)
					settings.putString("SlowScrollingLevel", "3");
		}});
		
		// Listeners are already attached, so the button matching the stored level writes that same
		// level again. The five values differ, so at most one button is checked here, and none if
		// the stored level matches none of them.
		slowLevel3Button.setChecked(settings.getString("SlowScrollingLevel").equals("3"));
		slowLevel25Button.setChecked(settings.getString("SlowScrollingLevel").equals("2.5"));
		slowLevel2Button.setChecked(settings.getString("SlowScrollingLevel").equals("2"));
		slowLevel15Button.setChecked(settings.getString("SlowScrollingLevel").equals("1.5"));
		slowLevel1Button.setChecked(settings.getString("SlowScrollingLevel").equals("1"));
	
		slowLevel1Button.setTypeface(new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT));
		slowLevel1Button.setTextSize(getActivity().getResources().getDimension(R.dimen.SettingsLinearTitleFontsize));	
	
		slowLevel15Button.setTypeface(new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT));
		slowLevel15Button.setTextSize(getActivity().getResources().getDimension(R.dimen.SettingsLinearTitleFontsize));	
	
		slowLevel2Button.setTypeface(new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT));
		slowLevel2Button.setTextSize(getActivity().getResources().getDimension(R.dimen.SettingsLinearTitleFontsize));	
	
		slowLevel25Button.setTypeface(new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT));
		slowLevel25Button.setTextSize(getActivity().getResources().getDimension(R.dimen.SettingsLinearTitleFontsize));	
	
		slowLevel3Button.setTypeface(new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT));
		slowLevel3Button.setTextSize(getActivity().getResources().getDimension(R.dimen.SettingsLinearTitleFontsize));		
	}
	
	
	/**
	 * Throws at attach time if the host activity does not implement the listener interface.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (!(context instanceof OnFragmentInteractionListener)) {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			getArguments().getString("param1");
			getArguments().getString("param2");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Not attached to the container here; the views are later found through the activity in
		// onResume.
		return inflater.inflate(R.layout.fragment_scroll, container, false);
	}

	/**
	 * Has no methods, so onAttach only checks that the host declares it.
	 */
	public interface OnFragmentInteractionListener {
		
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Created once and kept across resumes.
		if (settings == null)
			settings = new SettingsStore(this.getActivity());
		// The order matters: scrollInLeftSwitch must exist before setupShowScrollButtons, and
		// setupEnableScroll comes last because it enables every switch and level button. Each
		// resume finds the views again and replaces their listeners.
		this.findScrollContainers();
		this.setupScrollInLeft();
		this.setupShowScrollButtons();
		this.setupHideTitle();
		this.setupSlowScroll();
		this.setupEnableScroll();
		}

}
