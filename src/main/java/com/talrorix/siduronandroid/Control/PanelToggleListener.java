/*
 * Toggles a collapsible panel on click, choosing show or hide by whether the panel is GONE.
 * Showing hands off to PanelShowListener and hiding to PanelHideListener, which share this
 * object's view fields. The title fades opposite to the panel, and the arrow turns to 180° when
 * open and 0° when closed.
 */
package com.talrorix.siduronandroid.Control;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

class PanelToggleListener implements View.OnClickListener {
		   
	final LinearLayout panel;
	
	final ImageButton closeButton;
		  
	final Button pinButton;
	
	final TextView titleView;
	
	final ImageButton arrowButton;
		   
	PanelToggleListener(PrayerView.PrayerLoadTask task, LinearLayout panel, ImageButton closeButton, Button pinButton, TextView titleView, ImageButton arrowButton)
	{
		this.panel = panel;
		this.closeButton = closeButton;
		this.pinButton = pinButton;
		this.titleView = titleView;
		this.arrowButton = arrowButton;
	}
		   
	@Override
	public void onClick(View v) {
		if (panel.getVisibility() == View.GONE)
		{
			// Made visible before fading in, because a GONE view would not show its alpha change.
			panel.setVisibility(View.VISIBLE);
			panel.animate().alpha(1f).setDuration(200).setListener(new PanelShowListener(this));
			titleView.animate().alpha(0f).setDuration(100);
			arrowButton.animate().setDuration(100).rotation(180);
		}
		else
		{
			// The panel stays VISIBLE while it fades out, and PanelHideListener sets it GONE when
			// the animation ends.
			panel.animate().alpha(0f).setDuration(250).setListener(new PanelHideListener(this));
			titleView.animate().alpha(1f).setDuration(100);
			arrowButton.animate().setDuration(100).rotation(0);
		}
	}
		   
}
