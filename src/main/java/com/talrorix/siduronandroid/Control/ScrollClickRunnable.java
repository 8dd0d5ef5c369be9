/*
 * Runs 500 ms after a tap and acts on how many taps PrayerView counted in that time. One tap
 * nudges the auto-scroll speed up or down through the down or up button, and two taps press the
 * play button. Every run then resets the tap count and swipe start.
 */
package com.talrorix.siduronandroid.Control;

import android.widget.Toast;

class ScrollClickRunnable implements Runnable {
	
	final ScrollClickHandler handler;
	
	ScrollClickRunnable(ScrollClickHandler prayerViewHandler) {
		handler = prayerViewHandler;
	}
	
	@Override
	public void run() {
		PrayerView prayerView = handler.prayerView;
		// Counts above 2 match no case and are only reset below, as is a count of 0.
		switch (prayerView.tapCount) {
		   case 1:
			    // single tap
			   if (!prayerView.autoScrollStopped && prayerView.downFab != null && prayerView.upFab != null)
			   {
				   	if (handler.direction == 1)
				   	{
					   prayerView.downFab.performClick();
				   	}
				   else if (handler.direction == -1)
				   	{
					   prayerView.upFab.performClick();
				   	}
			   }
			   else
				   prayerView.scrollSpeed = 1.0;

			   if ((prayerView.scrollButtonsContainer.getAlpha() == 0f) && !prayerView.autoScrollStopped)
				   Toast.makeText(prayerView.activity,String.valueOf((int)Math.round(prayerView.scrollSpeed /1.5)), Toast.LENGTH_SHORT).show();
		       break;
		   case 2:
			   // double tap
			   if (prayerView.playFab != null) {
				   prayerView.playFab.performClick();
				   // Read after the click, so it reflects the state the play button has switched
				   // to.
				   handler.wasRunning = prayerView.playFab.getTag().toString().equals("running");
			   }
			   break;
		}
		// Resetting here makes taps after this run start a new count.
		prayerView.tapCount = 0;
		prayerView.swipeStartY = -1;
	}

}
