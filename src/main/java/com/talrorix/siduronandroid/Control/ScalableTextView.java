/*
 * A text view that follows two observables. When a PrayerView.TextSizeModel notifies it, the text
 * size becomes sizeFactor times the model's size (1.5 and 20 give 30); when a FontHolder notifies
 * it, it takes that holder's typeface. tagType is only stored and returned here.
 */
package com.talrorix.siduronandroid.Control;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;

import app.obnolix.FontHolder;
import app.obnolix.MarkType;

import java.util.Observable;
import java.util.Observer;

public class ScalableTextView extends AppCompatTextView implements Observer {
	
	MarkType tagType = MarkType.NONE;
	double sizeFactor = 1.0; 
	
	public ScalableTextView(Context context) {
		super(context);
	}

	public double getSizeFactor() {
		return this.sizeFactor;
	}

	public MarkType getTagType() {
		return tagType;
	}
	
	
	public void setSizeFactor(double sizeFactor) {
		this.sizeFactor = sizeFactor;
	}
	
	public void setTagType(MarkType tagType) {
		this.tagType = tagType;
	}

	@Override
	public void update(Observable observable, Object data) {
		
		if (observable != null && observable instanceof PrayerView.TextSizeModel)
		{
			this.setTextSize((float)sizeFactor * ((PrayerView.TextSizeModel)observable).getSize());
		}

		if (observable != null && observable instanceof FontHolder)
		{
			this.setTypeface(((FontHolder)observable).getTypeface());
		}
		
	}
	


}
