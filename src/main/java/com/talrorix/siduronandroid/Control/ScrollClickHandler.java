/*
 * Tells single taps from double taps on a scrolling view. Each click raises the shared tapCount on
 * PrayerView and posts a ScrollClickRunnable 500 ms later. The first runnable to run acts on the
 * count and resets it, so later runnables from the same burst find 0 and do nothing. A single
 * tap's direction comes from which half of the screen was touched.
 */
package com.talrorix.siduronandroid.Control;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

class ScrollClickHandler implements View.OnClickListener {
	
	/**
	 * Set by ScrollClickRunnable after a double tap, from the play button's tag.
	 */
	boolean wasRunning;
	
	final PrayerView prayerView;
	
	/**
	 * -1 for the upper half, 1 for the lower, 0 until a tap has been placed. If the screen size or
	 * location can't be read, the previous tap's value stays.
	 */
	int direction;
	
	ScrollClickHandler(PrayerView prayerView) {
		   this.prayerView = prayerView;
		   this.direction = 0;
	   }
	   
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		    prayerView.tapCount++;
	   	    int height = 0;
	   	    try
	   	    {
		        @SuppressWarnings("deprecation")
		        WindowManager wm = (WindowManager) prayerView.activity.getSystemService(Context.WINDOW_SERVICE);
		        @SuppressWarnings("deprecation")
				Display display = wm.getDefaultDisplay();
		        Point size = new Point();
		        display.getSize(size);
		        height = size.y;
		        int[] location = new int[2];
		        v.getLocationOnScreen(location);
		        if (height > 0)
		        {
		        	// -1 for the upper half of the screen, 1 for the lower half
			        if (location[1] + prayerView.swipeStartY - 120 < height/(double)2)
			        	direction = -1;
			        else
			        	direction = 1;
		        }
	   	    }
	   	    catch(Exception e){}
	       
	   		// Posted on every click, whether or not the lookup above failed, so tapCount is always
	   		// reset later.
	   		new Handler().postDelayed(new ScrollClickRunnable(this),500);
		   
	   }
	   
	}
