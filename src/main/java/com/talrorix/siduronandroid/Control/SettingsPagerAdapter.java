/*
 * Feeds the settings ViewPager: getCount gives the count passed in, and getItem builds the
 * fragment for each position when the pager asks for one.
 */
package com.talrorix.siduronandroid.Control;

import android.support.v4.app.FragmentPagerAdapter;

/**
 * Settings pager. The page count comes from the constructor and is not checked against the
 * positions handled in getItem.
 */
public class SettingsPagerAdapter extends FragmentPagerAdapter {
	
	/**
	 * Set once by the constructor; getItem never reads it.
	 */
	int pageCount;
	
	public SettingsPagerAdapter(android.support.v4.app.FragmentManager fm, int pageCount) {
		super(fm);
		this.pageCount = pageCount;
	}
	
	@Override
	public android.support.v4.app.Fragment getItem(int position) {
		// Positions 0 to 6 each get a new fragment. Any other position gets a bare fragment.
		switch(position)
		{
			case 0:
				return new SettingsFragment();
			case 1:
				return new PrayerFontFragment();
			case 2:
				return new DisplaySettingsFragment();
			case 3:
				return new ScrollSettingsFragment();
			case 4:
				return new LocationFragment();
			case 5:
				return new AboutFragment();
			// Positions 5 and 6 both show the About page.
			case 6 :
				return new AboutFragment();
			default:
				return new android.support.v4.app.Fragment();
		}
	}
	
	@Override
	public int getCount() {
		return pageCount;
	}
	
}
