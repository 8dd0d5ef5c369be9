/*
 * Finishes hiding the panel once its fade-out ends: it sets the panel GONE, then copies that
 * visibility and the panel's alpha onto the close and pin buttons.
 */
package com.talrorix.siduronandroid.Control;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class PanelHideListener extends AnimatorListenerAdapter {
	
	final PanelToggleListener toggle;
	
	PanelHideListener(PanelToggleListener toggle) {
		this.toggle = toggle;
	}
	
	@Override
	public void onAnimationEnd(Animator animation) {
		super.onAnimationEnd(animation);
		toggle.panel.setVisibility(View.GONE);
		// Read back after the GONE above, so both buttons vanish with the panel and fade to its
		// alpha over 100 ms.
		toggle.closeButton.setVisibility(toggle.panel.getVisibility());
		toggle.closeButton.animate().alpha(toggle.panel.getAlpha()).setDuration(100);
		toggle.pinButton.setVisibility(toggle.panel.getVisibility());
		toggle.pinButton.animate().alpha(toggle.panel.getAlpha()).setDuration(100);
	}
}
