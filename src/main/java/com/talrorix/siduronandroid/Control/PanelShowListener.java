/*
 * Once the panel's fade-in ends, copies the panel's visibility and alpha onto the close and pin
 * buttons, so they appear only after the panel is shown.
 */
package com.talrorix.siduronandroid.Control;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class PanelShowListener extends AnimatorListenerAdapter {
	
	final PanelToggleListener toggle;
	
	PanelShowListener(PanelToggleListener toggle) {
		this.toggle = toggle;
	}
	
	@Override
	public void onAnimationEnd(Animator animation) {
		super.onAnimationEnd(animation);
		toggle.closeButton.setVisibility(toggle.panel.getVisibility());
		// When the 200 ms fade-in to 1 completes, this fades the button to alpha 1 over 100 ms.
		toggle.closeButton.animate().alpha(toggle.panel.getAlpha()).setDuration(100);
		toggle.pinButton.setVisibility(toggle.panel.getVisibility());
		toggle.pinButton.animate().alpha(toggle.panel.getAlpha()).setDuration(100);
	}
}
