/*
 * A collapsible card that lists the day's time entries, computed from the sunrise and sunset in
 * weather data, under a header showing the place name and the Hebrew date. init first fills the
 * list and header from weather saved for this widget. It then starts a WeatherTask, which fetches
 * fresh data off the UI thread and hands it to showWeather. showWeather rebuilds the
 * ObnolixCalendar and refills the adapter, then buildEntryList relabels shabos entries before a
 * Yom Tov or Kipur and drops disabled ones. The fields today, tomorrow and adapter are shared by
 * these steps, and weatherTask stays non-null while a fetch is pending, which stops a second fetch
 * from starting.
 */
package com.talrorix.siduronandroid.Control;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.prayer.util.AppTools;

import app.obnolix.CalcZone;
import app.obnolix.City;
import app.obnolix.CityList;
import app.obnolix.FontLoader;
import app.obnolix.FontType;
import app.obnolix.GeoLocation;
import app.obnolix.HebrewDate;
import app.obnolix.Holiday;
import app.obnolix.HolidayType;
import app.obnolix.JewishCalendarDay;
import app.obnolix.LocationFinder;
import app.obnolix.Nusach;
import app.obnolix.DateInfo;
import app.obnolix.SettingsStore;
import app.obnolix.TimeOfDay;
import app.obnolix.WeatherData;
import app.obnolix.WeatherFetcher;
import app.obnolix.ZmanEntry;
import app.obnolix.ZmanType;
import app.obnolix.ObnolixCalendar;

import com.talrorix.siduronandroid.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Content and header views such as contentFrame, expanderButton, headerText, progressBar and
 * pinButton come from WidgetBase; this class fills them and wires their listeners.
 */
public class TimesWidget extends WidgetBase {
    /**
     * Backs listView. buildEntryList edits its items in place, and the caller removes the entries
     * it returns.
     */
    ArrayAdapter<ZmanEntry> adapter;
    ListView listView;
    /**
     * Replaced on every init or showWeather with a calendar built from that data's sunrise and
     * sunset.
     */
    ObnolixCalendar schedule;
    /**
     * Set in init and again on each click of the widget body. buildEntryList compares holiday
     * months and days against both, so both must be set before any list is built.
     */
    DateInfo today, tomorrow;
    TextView subtitleView, titleView;
    /**
     * Null means no fetch is pending. It is cleared in onPostExecute's finally block and in
     * onCancelled, so clicks that arrive while a fetch runs start nothing.
     */
    WeatherTask weatherTask = null;
    private NextTimeTask nextTimeTask;
    /**
     * Built once from the first row that getView inflates, then shared by every later row. rtl
     * decides which side each view is anchored to.
     */
    RelativeLayout.LayoutParams iconParams = null, timeParams = null, nameParams = null;
    boolean rtl = false;
    /**
     * Cached from listView after the divider is set, because expandList adds one divider height
     * per row when it sizes the list.
     */
    int dividerHeight = 0;
    /**
     * Makes expandList resize the list only on the first expand. Later expands keep that height.
     */
    boolean heightPending = true;
    /**
     * The alpha of contentFrame, not its visibility, decides whether a click collapses or expands.
     * Collapse fades to 0 and sets GONE only after the fade ends. Expand must set VISIBLE before
     * the fade-in or nothing would show, and it calls expandList once the rows exist. The button
     * turns to 180 degrees when expanded and back to 0 when collapsed.
     */
    View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            float rotation=0;
            if (contentFrame.getAlpha() > 0) {
                //collapse
                contentFrame.animate().alpha(0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        contentFrame.setVisibility(View.GONE);
                    }
                });
            }else{
                //expand
                rotation=180f;
                contentFrame.setVisibility(View.VISIBLE);
                contentFrame.animate().alpha(1f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        contentFrame.setVisibility(View.VISIBLE);
                        expandList();
                    }
                });
            }
            expanderButton.animate().rotation(rotation).setDuration(100);
        }
    };

    /**
     * rtl comes from the language's display name, lowercased. For example, "Hebrew" gives
     * "hebrew", which contains "he". The Hebrew-script check covers a name that is itself shown in
     * Hebrew.
     */
    public TimesWidget(Context context) {
        super(context);
        Locale currentLocale = SplashScreen.loadLocale(context);
        String language= currentLocale.getDisplayLanguage().toLowerCase();
        rtl=language.contains("he") || language.contains("עברית");
        init(context);
    }

    /**
     * With a null context, the card only shows the roaming error and sets a body click that calls
     * init again with the same context.
     */
    private void init(final Context context){
        if(context != null) {
            applyBackground();
            boolean israel=SplashScreen.isInIsrael(activity);
            createTextViews();
            // API 24 and above uses JewishCalendarDay and older versions use HebrewDate. Both are
            // handled only as DateInfo.
            today = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N?new JewishCalendarDay(Calendar.getInstance(),activity,israel): new HebrewDate(Calendar.getInstance(),activity,israel);
            // tomorrow is the same moment one day later, so at a month end it falls in the next
            // Hebrew month. buildEntryList relies on that.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, 1);
            tomorrow = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N?new JewishCalendarDay(cal,activity,israel): new HebrewDate(cal,activity,israel);
            // Stays visible until the WeatherTask finishes. onPostExecute then hides it.
            progressBar.setVisibility(ProgressBar.VISIBLE);
            headerTitle.setText(context.getResources().getString(R.string.DayTimesTitle));
            // If the content is open, the click collapses it through toggleListener. The rotation
            // is reset and the expander disabled until data is available.
            if(contentFrame.getAlpha()>0){
                expanderButton.performClick();
            }
            expanderButton.setRotation(0f);
            expanderButton.setEnabled(false);

            listView = new ListView(context);

            // Saved weather from an earlier run. Any failure leaves it null, and the card then
            // shows the roaming error with an empty list.
            WeatherData wData= null;
            try {
                wData = AppTools.loadWeather(context,"TimesWidget");
            } catch (Exception e) {
            }
            try{
                SettingsStore settingsStore=new SettingsStore(activity);
                String units=settingsStore.getString("TempUnit");
                // Guard against a second task. Any exception while reading settings or starting
                // the task is ignored, and the card keeps the saved data.
                if(weatherTask == null) {
                    weatherTask = new WeatherTask(units,progressBar);
                    weatherTask.execute((Void) null);
                }
            }catch (Exception e){

            }
            final List<ZmanEntry> entries = new ArrayList<>();
            // Only enabled entries from the saved data's schedule are listed here. The later
            // buildEntryList pass may still turn a disabled shabos entry back on.
            if(wData!=null) {
                int sunrise = wData.sys.sunrise;
                int sunset = wData.sys.sunset;
                headerSubTitle.setText("");
                headerText.setText("");
                headerSubTitle.setVisibility(View.VISIBLE);
                schedule = new ObnolixCalendar(sunrise, sunset, Calendar.getInstance(), "Location", TimeZone.getDefault(), CalcZone.NORMAL);
                for (ZmanEntry entry : schedule.getEntries()) {
                    if (entry.isEnabled())
                        entries.add(entry);
                }
                headerSubTitle.setText(wData.name);
                // If building the Hebrew date throws, the header falls back to day/month numbers.
                if (wData.main.time != null) {
                    try {
                        DateInfo hebDate = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N?new JewishCalendarDay(wData.main.time, activity, SplashScreen.isInIsrael(activity)): new HebrewDate(wData.main.time, activity, SplashScreen.isInIsrael(activity));
                        headerText.setText(hebDate.getDayAndMonthText());
                    } catch (Exception e) {
                        // Calendar.MONTH is zero-based, so 1 is added and 5 March shows as "5/3".
                        headerText.setText(wData.main.time.get(Calendar.DAY_OF_MONTH) + "/" + (wData.main.time.get(Calendar.MONTH) + 1));
                    }
                } else {
                    headerText.setTextColor(context.getResources().getColor(R.color.lightRed));
                    headerText.setText(context.getResources().getString(R.string.generic_error_text));
                }
                // Without a date the error text above keeps its light red.
                if (wData.main.time != null) {
                    // The saved date is compared with the current date one field at a time. Saved
                    // 4 March against today 5 March gives day=1, month=0, year=0, so todayMark is
                    // false and the date shows red.
                    int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    int month=Calendar.getInstance().get(Calendar.MONTH);
                    int year=Calendar.getInstance().get(Calendar.YEAR);
                    day -= wData.main.time.get(Calendar.DAY_OF_MONTH);
                    month -= wData.main.time.get(Calendar.MONTH);
                    year -= wData.main.time.get(Calendar.YEAR);
                    boolean todayMark= (day == 0 && month==0 && year==0);
                    wData.main.time.getTime();
                    headerText.setTextColor(todayMark?Color.BLACK:Color.RED);
                }
                // The list can be expanded only once there is data to show.
                expanderButton.setEnabled(true);
            }else{
                // Without saved weather, the subtitle is hidden and the card keeps the expander
                // disabled until a fetch succeeds.
                headerSubTitle.setVisibility(View.GONE);
                headerText.setVisibility(View.VISIBLE);
                headerText.setText(context.getResources().getString(R.string.weather_error_roaming));
                headerText.setTextColor(Color.RED);
                expanderButton.setEnabled(false);
            }
            final Typeface font=new FontLoader(activity).loadFont(FontType.ALEF_FONT);
            // getView reuses convertView when it is given and inflates R.layout.time_display only
            // for new rows. The font_display layout passed here is not used, because getView
            // builds every row itself.
            adapter = new ArrayAdapter<ZmanEntry>(context,
                    R.layout.font_display, entries) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final View row;
                    if (null == convertView) {
                        row = View.inflate(context, R.layout.time_display, null);
                    } else {
                        row = convertView;
                    }
                    ImageView icon = row.findViewById(R.id.TimeIcon);
                    TextView time = row.findViewById(R.id.TimeName);
                    TextView timeText = row.findViewById(R.id.TimeText);
                    time.setTypeface(font);
                    timeText.setTypeface(font);
                    // In rtl the icon sits at the right edge and the time at the left, with the
                    // name between them. Otherwise it is mirrored. Each params object is built and
                    // its rules added once, then reused for every row.
                    if(iconParams==null || nameParams==null || timeParams==null){
                        iconParams=new RelativeLayout.LayoutParams(icon.getLayoutParams());
                        nameParams=new RelativeLayout.LayoutParams(time.getLayoutParams());
                        timeParams=new RelativeLayout.LayoutParams(timeText.getLayoutParams());
                        if(rtl){
                            iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            timeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                            nameParams.addRule(RelativeLayout.RIGHT_OF,R.id.TimeText);
                            nameParams.addRule(RelativeLayout.LEFT_OF,R.id.TimeIcon);
                        }else{
                            iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                            timeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            nameParams.addRule(RelativeLayout.LEFT_OF,R.id.TimeText);
                            nameParams.addRule(RelativeLayout.RIGHT_OF,R.id.TimeIcon);
                        }
                    }
                    time.setLayoutParams(nameParams);
                    icon.setLayoutParams(iconParams);
                    timeText.setLayoutParams(timeParams);
                    // titleId is a string resource id, and getTimeText gives the formatted time.
                    time.setText(context.getResources().getString(entries.get(position).titleId));
                    timeText.setText(entries.get(position).getTimeText());
			    	int iconId=entries.get(position).getIcon();
                    // An icon id of 0 means the entry has none, so the generic clock is shown.
                    icon.setImageResource((iconId==0?R.mipmap.clock:iconId));
			    	return (row);
                }
            };
            // adapter was just assigned, so buildEntryList returns a list here and not null. It
            // relabels shabos entries in place, then the returned disabled ones are removed.
            for(ZmanEntry entry: buildEntryList()){
                adapter.remove(entry);
            }
            // With notify-on-change set, each later add, remove, insert or clear refreshes the
            // list at once.
            listView.setAdapter(adapter);
            adapter.setNotifyOnChange(true);
            Log.w("List measured = ",listView.getMeasuredHeight()+"");
            // A fixed 1450 px height is a starting size only. expandList replaces the params on
            // the first expand.
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight=1.0f;
            params.height=1450;
            params.gravity=Gravity.CENTER;
            listView.setLayoutParams(params);
            listView.requestLayout();
            listView.setPadding(5,5,5,5);
            listView.setItemsCanFocus(false);
            android.graphics.drawable.ColorDrawable color = new android.graphics.drawable.ColorDrawable(context.getResources().getColor(R.color.transparent));
            listView.setDivider(color);

            // Rows are separated by a 15 px transparent gap, read back into dividerHeight.
            listView.setDividerHeight(15);
            dividerHeight = listView.getDividerHeight();

            listView.setClickable(false);
            listView.setVerticalScrollBarEnabled(true);
            baseContent.addView(listView);
            // Clicking the body rebuilds today and tomorrow for the current date, so a card left
            // open past midnight compares holidays against the right days. It then starts a fetch
            // if none is pending.
            widgetBase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsStore settingsStore = new SettingsStore(activity);
                    String units = settingsStore.getString("TempUnit");
                    today = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N?new JewishCalendarDay(Calendar.getInstance(),activity,SplashScreen.isInIsrael(activity)): new HebrewDate(Calendar.getInstance(),activity,SplashScreen.isInIsrael(activity));
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, 1);
                    tomorrow = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N?new JewishCalendarDay(cal,activity,SplashScreen.isInIsrael(activity)): new HebrewDate(cal,activity,SplashScreen.isInIsrael(activity));
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                    if (weatherTask == null) {
                        weatherTask = new WeatherTask(units,progressBar);
                        weatherTask.execute((Void) null);
                    }
                }
            });
            expanderButton.setOnClickListener(toggleListener);
        }else{
            widgetBase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    init(context);
                }
            });
            headerSubTitle.setVisibility(View.GONE);
            headerText.setVisibility(View.VISIBLE);
            headerText.setText(context.getResources().getString(R.string.weather_error_roaming));
            headerText.setTextColor(Color.RED);
        }
        // Runs on both branches, so the body stays clickable and the pin state is restored even
        // without a context.
        widgetBase.setClickable(true);
        setupPinButton();
    }

    private void applyBackground() {
        // display language setting: 1 is Hebrew, 3 follows the system locale
        boolean isHebrew=SplashScreen.getDisplayLanguage()==1 || (SplashScreen.getDisplayLanguage()==3 && Locale.getDefault().getISO3Language().contains("he"));
        // Hebrew display uses the right-to-left variant of the green circle behind the head icon.
        headIconBackground.setBackground(isHebrew?activity.getResources().getDrawable(R.drawable.widget_green_rtl_circle_background):activity.getResources().getDrawable(R.drawable.widget_green_circle_background));
    }

    /**
     * Builds the two lines shown over the head icon, the next entry's name above its time.
     * setNextTime fills them.
     */
    private void createTextViews(){
        subtitleView=new TextView(activity);
        titleView=new TextView(activity);
        subtitleView.setTextSize(9.0f);
        titleView.setTextSize(15.0f);
        subtitleView.setTextColor(Color.BLACK);
        titleView.setTextColor(Color.BLACK);
        subtitleView.setMaxLines(2);
        titleView.setMaxLines(1);
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0,0,0,0);
        subtitleView.setPadding(2, 0, 5, 0);
        subtitleView.setLineSpacing(1, 0.8f);
        subtitleView.setLayoutParams(layoutParams);
        titleView.setPadding(0, 0, 0, 2);
        subtitleView.setGravity(Gravity.CENTER);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTypeface(null,Typeface.BOLD);
        // Without headIconText the views are still created, just not attached, so setNextTime can
        // set their text.
        if(headIconText!=null) {
            headIconText.addView(subtitleView);
            headIconText.addView(titleView);
        }
        // The subtitle size set here, 11, replaces the 9 set above.
        Typeface tf= new FontLoader(activity).loadFont(FontType.ALEF_FONT);
        subtitleView.setTypeface(tf);
        subtitleView.setTextSize(11.0f);
        titleView.setTypeface(tf,Typeface.BOLD);
    }

    /**
     * doInBackground runs on a worker thread. onPreExecute, onPostExecute and onCancelled run on
     * the UI thread, so only they and showWeather touch views.
     */
    public class WeatherTask extends AsyncTask<Void, Void, Boolean> {
        private String tag="Weather Task";
        WeatherData weatherResult=null;
        String units="";
        /**
         * Set during the background work and read by showWeather. Black header text needs it to be
         * true.
         */
        boolean succeeded=false;
        ProgressBar progressBar;
        public WeatherTask(String units, ProgressBar progressBar){
            this.units=units;
            this.progressBar=progressBar;
        }

        /**
         * The result depends only on the GPS provider. An exception while checking a provider
         * counts as disabled.
         */
        private boolean isGpsEnabled() {
            android.location.LocationManager lm = (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = false;
            boolean networkEnabled = false;

            try {
                gpsEnabled = lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }

            try {
                networkEnabled = lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }

            return gpsEnabled;
        }

        /**
         * With auto location on, a disabled GPS throws so that doInBackground falls back to the
         * saved location. Otherwise the city named in the TimesWidgetLocation setting is used. A
         * null location returns false without throwing, which skips that fallback, and
         * onPostExecute then shows the saved weather. Empty units default to "metric".
         */
        private boolean fetchWeather() throws Exception {
            SettingsStore localStore = new SettingsStore(activity);
            GeoLocation location = null;
            WeatherFetcher weatherFetcher = new WeatherFetcher();
            if(readBooleanSetting("TimesAutoLocation")){
                if(!isGpsEnabled()){
                    succeeded=false;
                    throw new Exception("Location permissions error");
                }
                location = LocationFinder.findLocation(activity);
            }else if(!readBooleanSetting("TimesAutoLocation")) {
                City city=AppTools.findCity(localStore.getString("TimesWidgetLocation"));
                location = new GeoLocation(city.getName(), city.getLatitude(), city.getLongitude(),0.0,true);
            }
            if(location==null)
                return false;
            if ("".equals(units)) {
                units="metric";
            }
            weatherResult = weatherFetcher.fetch(location, units);
            // succeeded is set before the null check and reset to false if the fetch returned
            // nothing.
            succeeded=true;
            if(weatherResult == null) {
                succeeded=false;
                throw new Exception("Location error");
            }
            return true;
        }

        /**
         * Returns null instead of throwing, so onPostExecute can just skip showing anything.
         */
        private WeatherData loadSavedWeather(){
            try {
                return AppTools.loadWeather(activity,"TimesWidget");
            } catch (Exception e) {
                return null;
            }
        }

        private void saveWeather(WeatherData weatherData){
            try {
                AppTools.saveWeather(activity, weatherData,"TimesWidget");
            }catch (Exception e){
            }
        }

        public void showWeather(WeatherData wData){
            // Without a date the schedule is built for today, as the constructor does.
            schedule = new ObnolixCalendar(wData.sys.sunrise, wData.sys.sunset, wData.main.time != null ? wData.main.time : Calendar.getInstance(), wData.name, TimeZone.getDefault(), CalcZone.NORMAL);
            // The current entry found here is shown over the head icon. With none, the head keeps
            // its previous text.
            schedule.findCurrentEntry();
            ZmanEntry entry=schedule.getCurrentEntry();
            if(entry!=null)
                setNextTime(entry);
            // Every schedule entry is added, disabled ones too. buildEntryList at the end decides
            // which of them stay.
            adapter.clear();
            for (ZmanEntry timeEntry: schedule.getEntries()) {
                adapter.add(timeEntry);
            }
            headerSubTitle.setText("");
            headerText.setText("");
            headerSubTitle.setVisibility(View.VISIBLE);
            String cityDisplay = wData.name;
            City displayCity=null;
            // Finds a city whose alternate name matches the weather's place name, and the last
            // match wins. In a Hebrew locale that city's main name is shown instead.
            for(City city:CityList.getCities()){
                if(city.getAltName().equals(cityDisplay))
                    displayCity=city;
            }
            if(displayCity!=null && SplashScreen.loadLocale(activity).getISO3Language().contains("he")){
                cityDisplay=displayCity.getName();
            }
            headerSubTitle.setText(cityDisplay);
            if (wData.main.time != null) {
                try {
                    DateInfo hebDate=android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N? new JewishCalendarDay(wData.main.time,activity, SplashScreen.isInIsrael(activity)):new HebrewDate(wData.main.time,activity, SplashScreen.isInIsrael(activity));
                    // The nusach comes from a stored setting. An unknown or missing value makes
                    // valueOf throw, and the header then falls back to day/month numbers.
                    ArrayList<TorahPortion> portions=hebDate.getWeeklyParashiot(Nusach.valueOf(new SettingsStore(activity).getString("HumashDefaultNosach")), "");
                    String portionsNames="", portionName="";
                    if(portions!=null){
                        String[] portionTexts=activity.getResources().getStringArray(R.array.ParashotNames);
                        for(TorahPortion portion:portions){
                            // Portion ordinal n maps to string array index n-1. Names are joined
                            // with "-", so two portions show as "A-B".
                            portionName=portionTexts[portion.ordinal()-1];
                            portionsNames=String.format("%s%s%s",portionsNames, portions.indexOf(portion)>0?"-":"" ,portionName);
                        }
                    }
                    // Shows the date text, then " | " and the portion names only when there are
                    // any.
                    headerText.setText(String.format("%s%s",hebDate.getDayAndMonthText(),portionsNames.isEmpty()?"":String.format(" | %s",portionsNames)));

                } catch (Exception e) {
                    headerText.setText(wData.main.time.get(Calendar.DAY_OF_MONTH) + "/" + (wData.main.time.get(Calendar.MONTH) + 1));
                }
            }else{
                headerText.setTextColor(activity.getResources().getColor(R.color.lightRed));
                headerText.setText(activity.getResources().getString(R.string.generic_error_text));
            }

            if (wData.main.time != null) {
                int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                int month=Calendar.getInstance().get(Calendar.MONTH);
                int year=Calendar.getInstance().get(Calendar.YEAR);
                day -= wData.main.time.get(Calendar.DAY_OF_MONTH);
                month -= wData.main.time.get(Calendar.MONTH);
                year -= wData.main.time.get(Calendar.YEAR);
                boolean todayMark= (day == 0 && month==0 && year==0);
                wData.main.time.getTime();
                // Black only when the data is dated today and a fetch succeeded. Saved weather from
                // an earlier day, or a failed fetch, shows red; data without a date keeps light red.
                headerText.setTextColor(todayMark && succeeded ?Color.BLACK: Color.RED);
            }
            // Enabled here, after any exception above would have skipped it, so a failed refresh
            // leaves the expander as it was.
            expanderButton.setEnabled(true);
            List<ZmanEntry> entriesToRemove = buildEntryList();
            for (ZmanEntry entryToRemove: entriesToRemove) {
                adapter.remove(entryToRemove);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                return fetchWeather();
            } catch (Exception e) {
                try{
                    SettingsStore localStore = new SettingsStore(activity);
                    WeatherData loadedLocation = AppTools.loadWeather(activity,"TimesWidget");
                    WeatherFetcher weatherFetcher = new WeatherFetcher();

                    GeoLocation location =new GeoLocation(loadedLocation.name,loadedLocation.coord.lat,loadedLocation.coord.lon,loadedLocation.coord.altitude,false);
                    weatherResult=weatherFetcher.fetch(location,localStore.getString("TempUnit"));
                    if (weatherResult != null) {
                        succeeded = true;
                        saveWeather(weatherResult);
                        return true;
                    } else {
                        throw new Exception("No weather result found check your intenet connection");
                    }
                }catch (Exception e2) {
                    Log.i(tag, "Do in background - Finished in error" +e.getMessage());
                    succeeded = false;
                    return false;
                }

            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {

            try {
                if (result) {
                    saveWeather(weatherResult);
                    if(weatherResult!=null)
                        showWeather(weatherResult);
                } else {
                    weatherResult=loadSavedWeather();
                    if(weatherResult!=null)
                        showWeather(weatherResult);
                }
            } catch (final Exception e) {
                headerSubTitle.setVisibility(View.GONE);
                headerText.setText(activity.getResources().getString(R.string.weather_error_gps));
                headerText.setTextColor(Color.RED);
            } finally {
                // Both places that create the task pass the widget's own progressBar, so this
                // VISIBLE is followed by GONE on the same bar, which ends hidden.
                if(progressBar!=null) progressBar.setVisibility(ProgressBar.VISIBLE);
                weatherTask = null;
                Log.w(tag,"Finished");
                if(TimesWidget.this.progressBar!=null) TimesWidget.this.progressBar.setVisibility(ProgressBar.GONE);
            }
        }

        @Override
        protected void onCancelled() {
            if(progressBar!=null) progressBar.setVisibility(ProgressBar.GONE);
            weatherTask = null;
        }

        @Override
        protected void onPreExecute() {
            Log.i(tag,"Starting pre progress");
            if(TimesWidget.this.progressBar!=null) {
                TimesWidget.this.progressBar.setIndeterminate(true);
                TimesWidget.this.progressBar.setVisibility(ProgressBar.VISIBLE);
            }
        }
    }

    /**
     * Looks among tomorrow's holidays for a Yom Tov or Kipur that falls today or tomorrow. Each
     * adapter entry is then kept as it is, relabeled, enabled, or listed for removal. It returns
     * null only when adapter is null. A month is matched first against today's month, then against
     * tomorrow's, so a holiday on day 1 still matches when today is the last day of the previous
     * month.
     */
    private List<ZmanEntry> buildEntryList(){
        if(adapter!=null){
            final List<ZmanEntry> entriesToRemove=new ArrayList<>();
            boolean enable=false;
            ArrayList<Holiday> shabosHolidays=new ArrayList<>();
            for(Holiday holiday:tomorrow.getHolidays()){
                if (holiday.getType()== HolidayType.YOMTOV || holiday.getType()==HolidayType.KIPUR) {
                    shabosHolidays.add(holiday);
                }
            }
            Holiday shabosHoliday=null;
            for(Holiday holiday:shabosHolidays) {
                // enable becomes true only when a holiday pairs with tomorrow's getHebrewDay().
                // A match on today's type alone sets shabosHoliday but leaves enable false, so
                // disabled shabos entries are still dropped and no label changes.
                if (holiday.getMonth() == today.getHebrewMonth()) {
                    // For example, a Kipur holiday in today's month whose day equals tomorrow's
                    // day sets enable, while one whose day equals today's day does not.
                    if (holiday.getDay() == today.getHebrewDay()) {
                        shabosHoliday=holiday;
                    } else if (holiday.getDay() == tomorrow.getHebrewDay()) {
                        shabosHoliday=holiday;
                        enable=true;
                    }
                }else if(holiday.getMonth()==tomorrow.getHebrewMonth()){
                    if(holiday.getDay()==tomorrow.getHebrewDay()){
                        shabosHoliday=holiday;
                        enable=true;
                    }
                }
            }
            // Items are replaced by a remove and an insert at the same index, so the count and the
            // loop bounds stay the same. Disabled entries are only collected here, and the caller
            // removes them after the loop.
            for (int i = 0; i < adapter.getCount(); i++) {
                ZmanEntry timeEntry = adapter.getItem(i);
                if(!timeEntry.isEnabled()){
                    // A disabled entry whose key contains "shabosentry", in any case, is kept only
                    // when a holiday starts tomorrow. It is relabeled as a Kipur or Yom Tov entry
                    // with the same time, date, subtitle, icon and note.
                    if(timeEntry.key.toLowerCase().contains("shabosentry") && enable){
                        if(shabosHoliday!=null){
                            if(shabosHoliday.getType()==HolidayType.KIPUR){
                                timeEntry=new ZmanEntry(R.string.KipurEntery, ZmanType.ShabosEntery,timeEntry.key, new TimeOfDay(timeEntry.getHours(), timeEntry.getMinutes(), timeEntry.getSeconds()), timeEntry.getDate(), timeEntry.subtitle, timeEntry.getIcon(), timeEntry.note);
                            }else if(shabosHoliday.getType()==HolidayType.YOMTOV){
                                timeEntry= new ZmanEntry(R.string.YomTovEntery, ZmanType.ShabosEntery,timeEntry.key, new TimeOfDay(timeEntry.getHours(), timeEntry.getMinutes(), timeEntry.getSeconds()), timeEntry.getDate(), timeEntry.subtitle, timeEntry.getIcon(), timeEntry.note);
                            }
                        }
                        timeEntry.setEnabled(true);
                    }else{
                        // Nothing is replaced for a collected entry, and continue skips the remove
                        // and insert below.
                        entriesToRemove.add(adapter.getItem(i));
                        continue;
                    }
                }else if(timeEntry.key.toLowerCase().contains("shabosentry") && enable){
                    if(shabosHoliday!=null){
                        if(shabosHoliday.getType()==HolidayType.KIPUR){
                            timeEntry=new ZmanEntry(R.string.KipurEntery, ZmanType.ShabosEntery,timeEntry.key, new TimeOfDay(timeEntry.getHours(), timeEntry.getMinutes(), timeEntry.getSeconds()), timeEntry.getDate(), timeEntry.subtitle, timeEntry.getIcon(), timeEntry.note);
                        }else if(shabosHoliday.getType()==HolidayType.YOMTOV){
                            timeEntry= new ZmanEntry(R.string.ShabosYomTovEntery, ZmanType.ShabosEntery,timeEntry.key, new TimeOfDay(timeEntry.getHours(), timeEntry.getMinutes(), timeEntry.getSeconds()), timeEntry.getDate(), timeEntry.subtitle, timeEntry.getIcon(), timeEntry.note);
                        }
                    }
                    timeEntry.setEnabled(true);
                }
                // The rewritten entry, or the unchanged one, goes back at index i, keeping the
                // list order.
                adapter.remove(adapter.getItem(i));
                adapter.insert(timeEntry,i);
            }
            return entriesToRemove;
        }
        return null;
    }

    /**
     * The height is the sum of (5 + minimum height) for each child row now laid out, plus the
     * list's max scroll amount. That total is scaled by 2.06, and dividers are added for the child
     * count plus 4. For example, 6 children of 60 give 390, and a scroll amount of 200 makes 590.
     * 2.06 × 590 truncates to 1215, and adding 15 × (6 + 4) gives 1365.
     */
    private void expandList(){
        if(heightPending) {
            int height = 0;
            for (int i = 0; i < listView.getChildCount(); i++) {
                height += (5+listView.getChildAt(i).getMinimumHeight());
            }
            int measuredHeight=height+listView.getMaxScrollAmount();
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            int numOfDividers=4;
            params.height= (int) (2.06 * measuredHeight) + (dividerHeight * (listView.getChildCount() + numOfDividers));
            params.setMargins(2, 2, 2, 2);
            params.weight=1.0f;
            listView.setLayoutParams(params);
            heightPending=false;
        }
    }

    public class NextTimeTask extends AsyncTask<Void, ZmanEntry, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return null;
        }
    }

    /**
     * Does nothing until createTextViews has run. The head icon is dimmed so the next entry's name
     * and time read over it.
     */
    private void setNextTime(ZmanEntry timeEntry){
        if (timeEntry!=null && subtitleView != null && titleView != null) {
            subtitleView.setText(activity.getResources().getString(timeEntry.titleId));
            titleView.setText(timeEntry.getTimeText());
            headIcon.setAlpha(0.5f);
        }
    }

    /**
     * The stored "TimesWidgetPinned" string holds the pin state. Each click reads it again and
     * flips it, updates the glyph, and sets the inherited pinned flag so the stored and in-memory
     * states agree.
     */
    private void setupPinButton(){
        final SettingsStore settingsStore=new SettingsStore(activity);
        final boolean isPinned = settingsStore.getString("TimesWidgetPinned").equals("true");
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isPinned = settingsStore.getString("TimesWidgetPinned").equals("true");
                if(isPinned){
                    settingsStore.putString("TimesWidgetPinned","false");
                    pinButton.setText(Character.toString((char)0xE718));
                    pinned=false;
                }else{
                    settingsStore.putString("TimesWidgetPinned","true");
                    pinButton.setText(Character.toString((char)0xE77A));
                    pinned=true;
                }
            }
        });
        // Shows one of two glyph code points matching the stored state, and copies that state into
        // pinned.
        pinButton.setText(Character.toString((isPinned?(char)0xE77A:(char)0xE718)));
        pinned=isPinned;
    }

    /**
     * Only tasks that are RUNNING are cancelled, with interruption. A failure in one cancel is
     * logged and does not stop the other.
     */
    public void cancelTasks(){
        try{
            if(weatherTask!=null && weatherTask.getStatus()== AsyncTask.Status.RUNNING)
                weatherTask.cancel(true);
        }catch (Exception e){
            Log.e("Times widget","Failed to stop Times's weather task");
            Log.e("Times widget",e.getMessage());
        }
        try{
            if(nextTimeTask!=null && nextTimeTask.getStatus()== AsyncTask.Status.RUNNING)
                nextTimeTask.cancel(true);
        }catch (Exception e){
            Log.e("Times widget","Failed to stop Times's next time task");
            Log.e("Times widget",e.getMessage());
        }
    }

    /**
     * Both collapse and expand go through the expander's click so the fade, rotation and
     * first-expand sizing run as they do for a user tap. They check visibility, which
     * toggleListener sets at the end of the collapse fade or at the start of expand.
     */
    public void collapse(){
        if(contentFrame!=null && expanderButton!=null && contentFrame.getVisibility()== View.VISIBLE)
            expanderButton.performClick();
    }

    public void expand(){
        if(contentFrame!=null && expanderButton!=null && contentFrame.getVisibility()== View.GONE)
            expanderButton.performClick();
    }

}
