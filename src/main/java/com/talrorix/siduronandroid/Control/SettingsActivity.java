/*
 * Hosts the settings screen: six tabs with icons are paired with a SettingsPagerAdapter in a
 * ViewPager, and listeners in both directions keep the tab and page in step. It implements every
 * settings fragment's listener interface so their attach checks pass. onCreate applies the stored
 * locale and picks the app and button typefaces into static fields that other code reads through
 * static getters. The toolbar's navigation button finishes the activity. onResume reapplies the
 * locale each time the activity returns.
 */
package com.talrorix.siduronandroid.Control;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.obnolix.FontLoader;
import app.obnolix.FontType;
import app.obnolix.SettingsStore;
import app.font.select.FontResolver;

import com.talrorix.siduronandroid.R;

import java.util.Locale;

public class SettingsActivity extends android.support.v7.app.AppCompatActivity implements SettingsFragment.OnFragmentInteractionListener, PrayerFontFragment.FragmentInteractionListener,
        DisplaySettingsFragment.OnFragmentInteractionListener,LocationFragment.OnFragmentInteractionListener,
    AboutFragment.OnFragmentInteractionListener,ScrollSettingsFragment.OnFragmentInteractionListener,PrayerView.LoadCallback {

    SettingsStore prefs;
    /**
     * These fields are static, so the chosen typefaces outlive this activity and are shared with
     * every caller of the getters.
     */
    private static Typeface appTypeface = Typeface.DEFAULT;
    private static Typeface buttonTypeface = Typeface.DEFAULT;


    /**
     * On gaining focus, animates the view's alpha toward 20 over 1000 ms; losing focus does
     * nothing.
     */
    public static final View.OnFocusChangeListener focusFadeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                v.animate().setDuration(1000).alpha(20).start();
            }
        }
    };

    public static Typeface getButtonTypeface(){
        return buttonTypeface;
    }

    public static Typeface getAppTypeface(){
        return appTypeface;
    }

    public static void setButtonTypeface(Typeface tf){
        // A null argument is ignored and the current button typeface is kept.
        if (tf != null){
            buttonTypeface = tf;
        }
    }

    private void applyStoredLocale(){
        try{
            // Any exception is logged under the tag PrayersPage and swallowed, so a locale problem
            // does not stop the screen from opening. String.valueOf handles a null message.
            SplashScreen.applyLocale(SplashScreen.loadLocale(this), this);
        }
        catch (Exception ex){
            Log.e("PrayersPage", String.valueOf(ex.getMessage()));
            ex.printStackTrace();
        }
    }

    @Override
    public void onLoadResult(boolean result, String description) {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
            applyStoredLocale();
            prefs = new SettingsStore(this);
            // The default is BLACKCHNCERY_FONT. Setting "0" follows the device locale and switches
            // to DRAGON_FONT when it is Hebrew, "1" always uses DRAGON_FONT, and any other value
            // keeps the default.
            FontType fontType = FontType.BLACKCHNCERY_FONT;
            String displayLanguage = prefs.getString("DisplayLanguage");
            FontLoader fontLoader = new FontLoader(this);
            String fontName;
            if (displayLanguage.equals("0")) {
                String lang = Locale.getDefault().getDisplayName();
                fontName = prefs.getString("ButtonsFont");
                // The button typeface is only resolved from ButtonsFont when the setting is "0";
                // otherwise the earlier static value remains.
                buttonTypeface = FontResolver.pickFont(this, fontName).getTypeface();
                // Matches either the Hebrew-script language name or "heb" in any case in the
                // default locale's display name.
                if (lang.contains("עברית") || lang.toLowerCase().contains("heb")) {
                    fontType = FontType.DRAGON_FONT;
                }
            } else if (displayLanguage.equals("1")) {
                fontType = FontType.DRAGON_FONT;
            }
            appTypeface = fontLoader.loadFont(fontType);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
            // Get a support ActionBar corresponding to this toolbar
             android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            // Enable the Up button
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

        // set toolbar navigation click listener
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);
        // Every tab and pager step sits inside this try; on an exception, the trace is printed,
        // the message is logged, and setup stops where it failed.
        try{
        TabLayout.Tab firstTab = tabLayout.newTab();
        firstTab.setIcon(R.drawable.tab_general);
        // setTextAlignment exists only from API 17.
        if(Build.VERSION.SDK_INT >= 17)
            tabLayout.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        firstTab.setText(getResources().getString(R.string.general_tab));
        // Tab order sets page positions, because tab 0 selects pager item 0.
        tabLayout.addTab(firstTab);
        TabLayout.Tab secondTab = tabLayout.newTab();
        secondTab.setIcon(R.drawable.tab_font);
        secondTab.setText(getResources().getString(R.string.font_tab));
        tabLayout.addTab(secondTab);
        TabLayout.Tab thirdTab = tabLayout.newTab();
        thirdTab.setIcon(R.drawable.tab_display);
        thirdTab.setText(getResources().getString(R.string.display_tab));
        tabLayout.addTab(thirdTab);
        TabLayout.Tab fourthTab = tabLayout.newTab();
        fourthTab.setIcon(R.drawable.tab_scroll);
        fourthTab.setText(getResources().getString(R.string.scroll_tab));
        tabLayout.addTab(fourthTab);
        TabLayout.Tab fifthTab = tabLayout.newTab();
        fifthTab.setIcon(R.drawable.tab_location);
        fifthTab.setText(getResources().getString(R.string.location_tab));
        tabLayout.addTab(fifthTab);
            TabLayout.Tab sixthTab = tabLayout.newTab();
            sixthTab.setIcon(R.drawable.tab_about);
            sixthTab.setText(getResources().getString(R.string.about_tab));
            tabLayout.addTab(sixthTab);
        // fill gravity
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = (ViewPager)findViewById(R.id.pager);
        // The adapter is given the tab count (six here), so a new tab needs a matching page in the
        // adapter.
        final SettingsPagerAdapter adapter = new SettingsPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);

        // Attach the page change listener inside the activity
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Add click listener to the tab layout and set new page item
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });}
        catch(Exception ex){
            ex.printStackTrace();
            Log.e("Settings activity", ex.getMessage());

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // menu_settings is consumed with no action; other items go to the default handling.
        if (id == R.id.menu_settings) {
            return true;
        }      return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        // Reapplies the stored locale before super.onResume, so a language changed elsewhere is in
        // effect when the activity returns.
        applyStoredLocale();
        super.onResume();
    }
}
