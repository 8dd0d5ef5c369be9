/*
 * A button whose text size follows a shared text-size model: each Observer update sets the text to
 * the model's size scaled by this button's own sizeFactor.
 */
package com.talrorix.siduronandroid.Control;

import android.content.Context;

import app.obnolix.MarkType;

import java.util.Observable;
import java.util.Observer;

public class ScalableButton extends android.support.v7.widget.AppCompatButton implements Observer{
	
	/**
	 * Carried for callers; the sizing code ignores it.
	 */
	MarkType tagType=MarkType.NONE;


	
	public ScalableButton(Context context) {
		super(context);
		
	}
	double sizeFactor=1.0;
	
	public double getSizeFactor() {
		return sizeFactor;
	}
	
	public MarkType getTagType() {
		return tagType;
	}

	/**
	 * Takes effect only at the next notification; the current text size is left as it is.
	 */
	public void setSizeFactor(double sizeFactor) {
		this.sizeFactor = sizeFactor;
	}
	
	public void setTagType(MarkType tagType) {
		this.tagType = tagType;
	}

	@Override
	public void update(Observable observable, Object data) {
		if(observable!=null)
		{
			// Only TextSizeModel notifications resize the text. The new size is the model's size
			// times sizeFactor, e.g. 12 × 1.5 = 18.
			if(observable instanceof PrayerView.TextSizeModel){
				setTextSize((float)sizeFactor*((PrayerView.TextSizeModel)observable).getSize());
			}
		}
		
	}

	
}
