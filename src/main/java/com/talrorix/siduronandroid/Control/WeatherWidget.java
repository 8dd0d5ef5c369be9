/*
 * Shows current weather in a collapsible widget card. On construction it builds a compact
 * temperature header, shows any weather cached under WEATHER_WIDGET_NAME and starts a WeatherTask.
 * The task resolves a location, either automatically when the weatherAutoLocation setting and GPS
 * allow it or from the configured city, and fetches with WeatherFetcher in the TempUnit setting.
 * If that fails, it refetches at the cached result's coordinates. On the main thread it saves the
 * result and hands it to showWeather, which fills the header, detail views, icon and day/night
 * backgrounds. The weatherTask field is non-null while a task is pending, and both start sites
 * check it.
 */
package com.talrorix.siduronandroid.Control;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.LayoutDirection;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.prayer.util.AppTools;
import app.obnolix.City;
import app.obnolix.CityList;
import app.obnolix.FontLoader;
import app.obnolix.FontType;
import app.obnolix.GeoLocation;
import app.obnolix.HebrewDate;
import app.obnolix.JewishCalendarDay;
import app.obnolix.LocationFinder;
import app.obnolix.DateInfo;
import app.obnolix.SettingsStore;
import app.obnolix.WeatherData;
import app.obnolix.WeatherFetcher;

import com.talrorix.siduronandroid.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WeatherWidget extends WidgetBase {

    /**
     * Key under which AppTools saves and loads this widget's cached WeatherData; the constructor
     * path and the task use the same key.
     */
    public static String WEATHER_WIDGET_NAME = "WeatherWidget";

    /**
     * Background fetch that is pending, or null when none is. initWeatherViews and the widget tap
     * only start a task when this is null; onPostExecute and onCancelled reset it so the next tap
     * can fetch again.
     */
    WeatherTask weatherTask = null;
    /**
     * Built in code inside headIconText: headerTemp is cleared by showWeather, and
     * temperatureValue plus unitLabel form the compact reading shown even while the card is
     * collapsed.
     */
    TextView headerTemp;
    TextView temperatureValue;
    TextView unitLabel;

    /**
     * Views from the inflated weather_content_template; they stay null unless the context is an
     * Activity, so showWeather is only called from initWeatherViews after they are found, or later
     * by the task.
     */
    TextView topTemp;
    TextView topTempUnit;
    TextView skyDescription;
    TextView windSpeed;
    TextView humidity;
    ImageView windDirectionView;
    ImageView descriptionImage;

    /**
     * super builds the shared card views first, because initWeatherViews writes into them straight
     * away.
     */
    public WeatherWidget(Context context)
    {
        super(context);
        initWeatherViews(context);
    }

    /**
     * Fills every part of the card from one WeatherData; it expects at least one entry in
     * result.weather and non-null main and wind. isDay only affects the header date colour: black
     * only when the weather date is today and isDay is true, otherwise red.
     */
    private void showWeather(WeatherData result, boolean isDay) {

        //Top view
        topTemp.setText(String.valueOf((int)result.main.temp));
        // TempUnit is read here and again for the wind below, so the labels and the wind unit use
        // different tests on the same value.
        String setting = new SettingsStore(activity).getString("TempUnit");
        // An empty setting is fetched as "metric", so it is labelled as metric too.
        if (setting.isEmpty()) setting = "metric";
        // Any TempUnit value containing "metric" selects the Celsius labels. Anything else gets
        // Fahrenheit.
        if (setting.toLowerCase().contains("metric")) {
            topTempUnit.setText(activity.getResources().getString(R.string.WeatherAreaUnitC));
        } else {
            topTempUnit.setText(activity.getResources().getString(R.string.WeatherAreaUnitF));
        }
        skyDescription.setText(result.weather.get(0).description);

        // Same contains-"metric" test as above, so the compact label is "c" exactly when the
        // detail label uses the Celsius string.
        unitLabel.setText(setting.toLowerCase().contains("metric") ? "c" : "f");
        headerTemp.setText("");
        temperatureValue.setText(String.valueOf((int)result.main.temp));

        humidity.setText(result.main.humidity + "%");
        String wSpeedText;
        // Only a value equal to "imperial", ignoring case, gets the miles unit, and the speed is
        // truncated by the int cast. Every other value, including empty, is rounded: 3.6 gives "3"
        // under imperial and "4" otherwise.
        if (new SettingsStore(activity).getString("TempUnit").toLowerCase().equals("imperial")) {
            wSpeedText = (int)result.wind.speed + " " + getResources().getString(R.string.WeatherAreaWindSpeedUnitMiles);
        } else {
            wSpeedText = Math.round(result.wind.speed) + " " + getResources().getString(R.string.WeatherAreaWindSpeedUnit);
        }
        SpannableString speedSpan = new SpannableString(wSpeedText);
        String wSpeedUnit;
        // Finds which unit string the text ends with so only the number before it is enlarged.
        if (wSpeedText.contains(getResources().getString(R.string.WeatherAreaWindSpeedUnit))) {
            wSpeedUnit = getResources().getString(R.string.WeatherAreaWindSpeedUnit);
        } else {
            wSpeedUnit = getResources().getString(R.string.WeatherAreaWindSpeedUnitMiles);
        }
        // The span runs from the start to where the unit begins, so it covers the number and the
        // following space: for "12 " plus the unit, the unit starts at index 3 and "12 " is drawn
        // at 1.4 times the size.
        int spaceIndex = wSpeedText.indexOf(wSpeedUnit);
        speedSpan.setSpan(new RelativeSizeSpan(1.4f), 0, spaceIndex, 0); // set size
        windSpeed.setText(speedSpan);
        // wind.deg is used directly as a rotation in degrees for the direction arrow.
        windDirectionView.setRotation((float) result.wind.deg);

        try {
            activity.getAssets().list("Weather");
            int iconIndex = -1;
            // Maps the icon code to an index 0 to 16; codes ending in "d" and "n" map to separate
            // indices. An unlisted code leaves -1, and the second switch then keeps the w01d
            // default.
            switch (result.weather.get(0).icon) {
                case "01d":
                    iconIndex = 0;
                    break;
                case "01n":
                    iconIndex = 1;
                    break;
                case "02d":
                    iconIndex = 2;
                    break;
                case "02n":
                    iconIndex = 3;
                    break;
                case "03d":
                    iconIndex = 4;
                    break;
                case "03n":
                    iconIndex = 5;
                    break;
                case "04d":
                    iconIndex = 6;
                    break;
                case "04n":
                    iconIndex = 7;
                    break;
                case "09d":
                    iconIndex = 8;
                    break;
                case "09n":
                    iconIndex = 9;
                    break;
                case "10d":
                    iconIndex = 10;
                    break;
                case "10n":
                    iconIndex = 11;
                    break;
                case "11d":
                    iconIndex = 12;
                    break;
                case "11n":
                    iconIndex = 13;
                    break;
                case "13d":
                    iconIndex = 14;
                    break;
                case "50d":
                    iconIndex = 15;
                    break;
                case "50n":
                    iconIndex = 16;
                    break;
            }
            // Default drawable, kept when iconIndex matches no case below.
            int resId =  R.drawable.w01d;
            switch (iconIndex)
            {
                case 0:
                    resId = R.drawable.w01d;
                    break;
                case 1:
                    resId = R.drawable.w01n;
                    break;
                case 2:
                    resId =  R.drawable.w02d;
                    break;
                case 3:
                    resId = R.drawable.w02n;
                    break;
                case 4:
                    resId = R.drawable.w03d;
                    break;
                case 5:
                    resId = R.drawable.w03n;
                    break;
                case 6:
                    resId = R.drawable.w04d;
                    break;
                case 7:
                    resId = R.drawable.w04n;
                    break;
                case 8:
                    resId = R.drawable.w09d;
                    break;
                case 9:
                    resId = R.drawable.w09n;
                    break;
                case 10:
                    resId = R.drawable.w10d;
                    break;
                case 11:
                    resId = R.drawable.w10n;
                    break;
                case 12:
                    resId = R.drawable.w11d;
                    break;
                case 13:
                    resId = R.drawable.w11n;
                    break;
                case 14:
                    resId = R.drawable.w13d;
                    break;
                case 15:
                    resId = R.drawable.w50d;
                    break;
                case 16:
                    resId = R.drawable.w50n;
                    break;
            }
            // The same drawable goes to the detail image and to the header icon.
            descriptionImage.setImageDrawable(activity.getResources().getDrawable(resId));
            headIcon.setImageDrawable(activity.getResources().getDrawable(resId));
            // The icon suffix decides day or night: "d" picks the light blue card and the blue
            // circle (0), anything else the purple card and circle (1). Any exception in this
            // block is printed and the rest of the method still runs.
            if (result.weather.get(0).icon.endsWith("d"))
            {
                //day
                widgetBase.setBackground(activity.getResources().getDrawable(R.drawable.widget_lightblue_circle_background));
                setCircleBackground(0);
            }
            else
            {
                widgetBase.setBackground(activity.getResources().getDrawable(R.drawable.widget_purple_circle_background));
                setCircleBackground(1);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Clears the header before refilling it, so text left from the cached-weather path in
        // initWeatherViews is replaced.
        baseContent.setMinimumHeight(0);
        headerSubTitle.setText("");
        headerText.setText("");
        headerSubTitle.setVisibility(View.VISIBLE);
        // The loop has no break, so if several cities share the alt name, the last match is kept.
        City matchedCity = null;
        for (City city: CityList.getCities()) {
            if (city.getAltName().equals(result.name)) {
                matchedCity = city;
            }
        }
        String cityName = result.name;
        // The localised city name replaces the API name only when a city matched and the loaded
        // locale's ISO3 language contains "he"; otherwise result.name is shown.
        if (matchedCity != null && SplashScreen.loadLocale(activity).getISO3Language().contains("he")) {
            cityName =matchedCity.getName();
        }
        headerSubTitle.setText(cityName);

        if (result.main.time != null) {
            try {
                DateInfo hebDate;
                // API 24 and up uses JewishCalendarDay, older devices HebrewDate. Both are read
                // through DateInfo.getDayAndMonthText() for the header text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    hebDate = new JewishCalendarDay(result.main.time, activity, SplashScreen.isInIsrael(activity));
                } else {
                    hebDate = new HebrewDate(result.main.time, activity, SplashScreen.isInIsrael(activity));
                }
                headerText.setText(hebDate.getDayAndMonthText());
            } catch (Exception dte) {
                // Calendar.MONTH is zero-based, so 1 is added and 5 March prints as 5/3.
                headerText.setText(result.main.time.get(Calendar.DAY_OF_MONTH) + "/" + (result.main.time.get(Calendar.MONTH) + 1));
            }
        } else {
            headerText.setTextColor(activity.getResources().getColor(R.color.lightRed));
            headerText.setText(activity.getResources().getString(R.string.generic_error_text));
        }


        //check if should paint red; without a date the error text keeps its light red
        if (result.main.time != null) {
            // Compares day, month and year of the local calendar with result.main.time, so a
            // cached result from an earlier date is not treated as today.
            boolean isToday = false;
            int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);

            int weatherDay = result.main.time.get(Calendar.DAY_OF_MONTH);
            int weatherMonth = result.main.time.get(Calendar.MONTH);
            int weatherYear = result.main.time.get(Calendar.YEAR);
            if (weatherDay == currentDay && weatherMonth == currentMonth && weatherYear == currentYear)
                isToday = true;
            result.main.time.getTime();

            // A fresh result that is dated today and passed with isDay true turns black. A cached
            // one shown after a failed fetch is passed false and stays red.
            headerText.setTextColor(isToday && isDay ? Color.BLACK : Color.RED);
        }
        // Enabling the expander here means the content can only be opened once weather has been
        // shown.
        this.expanderButton.setEnabled(true);
    }

    /**
     * Uses contentFrame's alpha as the open or closed state. Closing fades to 0 in 100 ms and sets
     * GONE only when the fade ends, then turns the arrow back to 0 degrees. Opening sets VISIBLE
     * first so the fade-in can be seen, then turns the arrow to 180.
     */
    View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (contentFrame.getAlpha() > 0.0f)
            {
                contentFrame.animate().alpha(0).setDuration(100).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        contentFrame.setVisibility(View.GONE);
                    }
                });
                expanderButton.animate().rotation(0.0f).setDuration(100);
            }
            else
            {
                contentFrame.setVisibility(View.VISIBLE);
                contentFrame.animate().alpha(1).setDuration(100).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        contentFrame.setVisibility(View.VISIBLE);
                    }
                });
                expanderButton.animate().rotation(180.0f).setDuration(100);

            }
        }
    };

    /**
     * Builds the header views, shows cached weather, starts a fetch, inflates the detail template
     * and wires the click handlers, in that order. showWeather needs the template views, so it
     * runs only after the inflation.
     */
    private void initWeatherViews(final Context context) {

        if (context != null) {
            // -1 matches neither 0 nor 1 in setCircleBackground, so the header circle starts black
            // until weather sets day or night.
            setCircleBackground(-1);
            this.bottomNoteText.setText("");

            //=============================
            headerTemp = new TextView(context);
            headerTemp.setTextSize(19);
            temperatureValue = new TextView(context);
            temperatureValue.setTextSize(17);
            temperatureValue.setTypeface(null, Typeface.BOLD);
            temperatureValue.setTextColor(Color.BLACK);
            unitLabel = new TextView(context);
            unitLabel.setTextSize(10);
            unitLabel.setGravity(Gravity.TOP);
            unitLabel.setTypeface(null, Typeface.BOLD);
            unitLabel.setMinimumHeight(0);
            unitLabel.setGravity(Gravity.FILL);
            unitLabel.setTextColor(Color.BLACK);
            try {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.TOP;
                unitLabel.setLayoutParams(lp);
            } catch (Exception ignore) {
            }

            // Groups the temperature and its unit in one row on a white transparent circle, inside
            // headIconText next to headerTemp.
            LinearLayout tempValue = new LinearLayout(context);
            tempValue.addView(temperatureValue);
            tempValue.addView(unitLabel);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The layout direction is forced to LTR, behind the version check, so the number stays
            // left of its unit in RTL locales.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                p.setLayoutDirection(LayoutDirection.LTR);
            }
            p.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            tempValue.setLayoutParams(p);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                tempValue.setLayoutDirection(LayoutDirection.LTR);
            }
            tempValue.setPadding(10,0,10,0);
            tempValue.setBackground(context.getResources().getDrawable(R.drawable.widget_white_transparent_circle_background));
            tempValue.setGravity(Gravity.BOTTOM);
            //================================

            headIconText.addView(headerTemp);
            headIconText.addView(tempValue);
            progressBar.setVisibility(View.VISIBLE);

            headerTitle.setText(context.getResources().getString(R.string.WeatherAreaTitle));


            //HIDE CONTENT
            if (contentFrame.getAlpha() > 0.0f)
            {
               expanderButton.performClick();
            }

            // The expander starts unrotated and disabled; it is enabled only once weather from the
            // cache or from showWeather is on screen.
            expanderButton.setRotation(0.0f);
            expanderButton.setEnabled(false);

            WeatherData result = null;

            try {
               // The cache is read first so something is shown before the network answers; any
               // exception leaves result null and leads to the error text below.
               result = AppTools.loadWeather(context, WEATHER_WIDGET_NAME);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A fetch is started only if none is pending. Exceptions while starting it are
            // ignored, so the cached view still stands.
            try {
                String setting = new SettingsStore(activity).getString("TempUnit");
                if (weatherTask == null) {
                    weatherTask = new WeatherTask(setting,progressBar);
                    weatherTask.execute((Void) null);
                }
            } catch (Exception e) {
            }

            // Cached weather shows its name and a dd/MM/yyyy date. If formatting throws, the
            // fallback prints the day and the zero-based month plus 1. showWeather later replaces
            // this text when the template is inflated.
            if (result != null){
                headerSubTitle.setText(result.name);
                if (result.main.time != null) {
                    try {
                        Date weatherDate = result.main.time.getTime();
                        headerText.setText(AppTools.formatDate(weatherDate, "dd/MM/yyyy"));
                    } catch (Exception dte) {
                        headerText.setText(result.main.time.get(Calendar.DAY_OF_MONTH) + "/" + (result.main.time.get(Calendar.MONTH) + 1));
                    }
                } else {
                    headerText.setTextColor(context.getResources().getColor(R.color.lightRed));
                    headerText.setText(context.getResources().getString(R.string.generic_error_text));
                }


                //check if should paint red; without a date the error text keeps its light red
                if (result.main.time != null) {
                    boolean isToday = false;
                    int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
                    int currentYear = Calendar.getInstance().get(Calendar.YEAR);

                    int weatherDay = result.main.time.get(Calendar.DAY_OF_MONTH);
                    int weatherMonth = result.main.time.get(Calendar.MONTH);
                    int weatherYear = result.main.time.get(Calendar.YEAR);
                    if (weatherDay == currentDay && weatherMonth == currentMonth && weatherYear == currentYear)
                        isToday = true;
                    result.main.time.getTime();

                    // Unlike showWeather, there is no day flag here, so a cached result dated
                    // today is always black.
                    headerText.setTextColor(isToday ? Color.BLACK : Color.RED);
                }
                this.expanderButton.setEnabled(true);

            } else {
                //fail try load weather or location
                headerSubTitle.setVisibility(View.GONE);
                headerText.setVisibility(View.VISIBLE);
                headerText.setText(context.getResources().getString(R.string.weather_error_roaming));
                headerText.setTextColor(Color.RED);


                this.expanderButton.setEnabled(false);
            }

            if (context instanceof Activity) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                // inflate with a non-null root attaches the template to baseContent and returns
                // that root, so the lookups below search baseContent.
                View containerView = inflater.inflate(R.layout.weather_content_template, this.baseContent);

                // The Alef font is applied to the text views from the template and to the two
                // compact header views built above.
                Typeface alefFont = new FontLoader(activity).loadFont(FontType.ALEF_FONT);

                topTemp = containerView.findViewById(R.id.WeatherTopTemp);
                topTempUnit = containerView.findViewById(R.id.WeatherTopTempUnit);
                skyDescription = containerView.findViewById(R.id.WeatherSkyDescription);
                windSpeed = containerView.findViewById(R.id.WeatherWindSpeed);
                humidity = containerView.findViewById(R.id.WeatherTopHumidity);

                topTemp.setTypeface(alefFont);
                topTempUnit.setTypeface(alefFont);
                skyDescription.setTypeface(alefFont);
                windSpeed.setTypeface(alefFont);
                temperatureValue.setTypeface(alefFont);
                unitLabel.setTypeface(alefFont);

                windDirectionView = containerView.findViewById(R.id.WeatherWindDirection);
                descriptionImage =  containerView.findViewById(R.id.WeatherDescriptionImage);
                // Cached weather is shown with isDay true, so its date colour depends only on
                // whether it is today.
                if (result != null)
                showWeather(result, true);
            }

            // Tapping the card refreshes. The progress bar is shown on every tap, but a task is
            // only started when none is pending.
            widgetBase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String setting = new SettingsStore(activity).getString("TempUnit");
                    progressBar.setVisibility(View.VISIBLE);
                    if (weatherTask == null) {
                        weatherTask =new WeatherTask(setting,progressBar);
                        weatherTask.execute((Void) null);
                    }
                }
            });


            expanderButton.setOnClickListener(toggleListener);

        } else {
            widgetBase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    initWeatherViews(context);
                }
            });
            headerSubTitle.setVisibility(View.GONE);
            headerText.setVisibility(View.VISIBLE);
            headerText.setText(context.getResources().getString(R.string.weather_error_roaming));
            headerText.setTextColor(Color.RED);
        }

        // Both branches leave the card clickable and set up the pin button.
        widgetBase.setClickable(true);
        setupPinButton();
    }


    /**
     * Pin state is stored as the string "true" or "false" under WeatherWidgetPinned; any other
     * value, including empty, counts as unpinned. Each click reads the stored value again, flips
     * it, swaps the button glyph between the two characters and updates the inherited pinned
     * field.
     */
    private void setupPinButton()
    {
        final SettingsStore settings = new SettingsStore(activity);

        boolean isPinned = settings.getString("WeatherWidgetPinned").equals("true");

        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settings.getString("WeatherWidgetPinned").equals("true"))
                {
                    settings.putString("WeatherWidgetPinned","false");
                    pinButton.setText(Character.toString((char) 0xe718));
                    pinned = false;
                }
                else
                {
                    settings.putString("WeatherWidgetPinned","true");
                    pinButton.setText(Character.toString((char) 0xe77a));
                    pinned = true;
                }
            }
        });

        pinButton.setText(Character.toString((char) (isPinned?0xe77a : 0xe718)));
        pinned = isPinned;
    }


    /**
     * Sets the header icon circle: 0 gives blue, 1 gives purple and any other value black. The rtl
     * drawable variants are used when SplashScreen.getDisplayLanguage() is 1, or when it is 3 and
     * the default locale's ISO3 language contains "he".
     */
    private void setCircleBackground(int color)
    {
        boolean isRTL = SplashScreen.getDisplayLanguage() == 1 || (SplashScreen.getDisplayLanguage() == 3 && Locale.getDefault().getISO3Language().contains("he"));
        if (!isRTL)
        {
            if (color == 0) //blue
            {
                headIconBackground.setBackground(activity.getResources().getDrawable(R.drawable.widget_blue_transparent_circle_background));
            } else if (color == 1) //purple
            {
                headIconBackground.setBackground(activity.getResources().getDrawable(R.drawable.widget_purple_transparent_circle_background));
            } else //black
            {
                headIconBackground.setBackground(activity.getResources().getDrawable(R.drawable.widget_black_transparent_circle_background));
            }
        }
        else //RTL
        {
            if (color == 0) //blue
            {
                headIconBackground.setBackground(activity.getResources().getDrawable(R.drawable.widget_blue_transparent_rtl_circle_background));
            } else if (color == 1) //purple
            {
                headIconBackground.setBackground(activity.getResources().getDrawable(R.drawable.widget_purple_transparent_rtl_circle_background));
            } else //black
            {
                headIconBackground.setBackground(activity.getResources().getDrawable(R.drawable.widget_black_transparent_rtl_circle_background));
            }
        }
    }

    /**
     * Only a task in RUNNING state is cancelled, with interruption. onCancelled then hides the
     * progress bar and clears weatherTask. Failures are logged rather than thrown.
     */
    public void cancelTask()
    {
        try {
            if (weatherTask != null && weatherTask.getStatus() == AsyncTask.Status.RUNNING) {
                weatherTask.cancel(true);
            }
        } catch (Exception e) {
            Log.e("Weather widget","Failed to stop Weather widget task");
            Log.e("Weather widget",e.getMessage());
        }
    }

    /**
     * Goes through performClick so the fade and arrow rotation of toggleListener stay in step with
     * the content state; it acts only when the content is VISIBLE.
     */
    public void collapse()
    {
        if (contentFrame != null && expanderButton != null && contentFrame.getVisibility() == View.VISIBLE)
        {
            expanderButton.performClick();
        }
    }

    /**
     * Mirror of collapse: it clicks only when the content is GONE, so calling it on an open card
     * does nothing.
     */
    public void expand()
    {
        if (contentFrame != null && expanderButton != null && contentFrame.getVisibility() == View.GONE)
        {
            expanderButton.performClick();
        }
    }



    /**
     * Fetches weather off the main thread in doInBackground; onPostExecute then updates the widget
     * on the main thread. success records whether a fresh result was fetched and is passed to
     * showWeather as isDay.
     */
    public class WeatherTask extends AsyncTask<Void, Void, Boolean> {

        private String logTag = "Weather Task";
        WeatherData weatherResult = null;
        String unit = "";
        boolean success = false;
        ProgressBar progressBar;

        /**
         * Returns only the GPS provider state. An exception from the provider check leaves it
         * false, so auto location then fails.
         */
        private boolean isGpsEnabled()
        {
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;

            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ex) {}

            try {
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch(Exception ex) {}

            return gps_enabled;
        }

        public WeatherTask(String unit, ProgressBar progressBar) {
            this.unit = unit;
            this.progressBar = progressBar;
        }

        /**
         * With auto location on, it needs GPS: otherwise it throws, and doInBackground moves to
         * its fallback. Otherwise it looks up the city stored in WeatherWidgetLocation and builds
         * a location at altitude 0. A null location from LocationFinder returns false with no
         * fallback, while a null fetch result throws.
         */
        private boolean loadLocationWeather() throws Exception {
               SettingsStore settings = new SettingsStore(activity);
                WeatherFetcher weatherFetcher = new WeatherFetcher();
                GeoLocation location = null;
                if (readBooleanSetting("weatherAutoLocation")) {
                    if (isGpsEnabled())
                    {
                        //auto detect
                        location = LocationFinder.findLocation(activity);
                    }
                    else
                    {
                        success = false;
                        throw new Exception("Location permissions error");

                    }
                } else if (!readBooleanSetting("weatherAutoLocation")) {
                    City city = AppTools.findCity(settings.getString("WeatherWidgetLocation"));
                    location = new GeoLocation(city.getName(), city.getLatitude(), city.getLongitude(), 0, true);
                }

            if (location == null) {
                return false;
            }

            // An empty unit is sent as "metric", which matches how showWeather labels an empty
            // setting.
            if ("".equals(unit)) {
                unit = "metric";
            }

            this.weatherResult = weatherFetcher.fetch(location, unit);

            if (weatherResult == null) {
                success = false;
                throw new Exception("Location error");
            }

            success = true;
           return true;
        }

        /**
         * Any read error is turned into null, so callers only need a null check.
         */
        private WeatherData loadCachedWeather(){
            WeatherData cachedWeather = null;
            try {
                cachedWeather  = AppTools.loadWeather(activity,WEATHER_WIDGET_NAME);
            } catch (Exception ie) {
                cachedWeather = null;
            }

            return cachedWeather;
        }

        /**
         * Save failures are swallowed so a fresh result is still shown when caching fails.
         */
        private void saveWeather(WeatherData weather){
            try {
                AppTools.saveWeather(activity,weather,WEATHER_WIDGET_NAME);
            } catch (Exception e) {

            }
        }

        /**
         * On any exception from the primary load, it refetches at the cached result's name and
         * coordinates, passing the raw TempUnit setting. With no cache, oldWeather is null, the
         * call throws, and the method returns false. The log line reports the first exception's
         * message.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            try
            {
                return loadLocationWeather();
            } catch (Exception e1){
                try {
                    SettingsStore settings = new SettingsStore(activity);

                    WeatherData oldWeather = AppTools.loadWeather(activity,WEATHER_WIDGET_NAME);
                    WeatherFetcher weatherFetcher = new WeatherFetcher();
                    weatherResult = weatherFetcher.fetch(new GeoLocation(oldWeather.name, oldWeather.coord.lat,oldWeather.coord.lon,oldWeather.coord.altitude,false), settings.getString("TempUnit"));

                    if (weatherResult != null) {
                        success = true;
                    } else {
                        throw new Exception("No weather result found check your intenet connection");
                    }

                    saveWeather(weatherResult);
                    return true;
                } catch (Exception e) {
                    Log.i(logTag, "Do in background - Finished in error" + e1.getMessage());
                    success = false;
                    return false;
                }
            }
        }

        /**
         * true saves and shows the fresh result. false shows the cache, if any, with success
         * false, so its date is drawn red. An exception from showWeather replaces the header with
         * the GPS error in red.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            try
            {
                if (result)
                {
                    saveWeather(weatherResult);
                    showWeather(weatherResult,success);
                } else {
                    WeatherData oldWeather = loadCachedWeather();
                    if (oldWeather != null)
                        showWeather(oldWeather,success);
                }
            } catch (Exception e) {
                headerSubTitle.setVisibility(View.GONE);
                headerText.setText(activity.getResources().getString(R.string.weather_error_gps));
                headerText.setTextColor(Color.RED);
            }finally {
                if (progressBar != null)
                {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // Cleared in finally so a later tap or init can start a new task whatever the
                // outcome.
                weatherTask = null;
                Log.w(logTag, "Finished");
                // Runs after the VISIBLE call above. Both start sites pass the widget's own bar,
                // so it ends hidden.
                if (WeatherWidget.this.progressBar != null) {
                    WeatherWidget.this.progressBar.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Called instead of onPostExecute after cancellation, so it must hide the bar and clear
         * weatherTask itself.
         */
        @Override
        protected void onCancelled(){
            if (progressBar != null)
            {
                progressBar.setVisibility(View.GONE);
            }

            weatherTask = null;
        }

        /**
         * Runs on the main thread before doInBackground and shows an indeterminate spinner for the
         * duration of the fetch.
         */
        @Override
        protected void onPreExecute() {
            Log.i(logTag, "Starting pre progress");
            if (WeatherWidget.this.progressBar != null) {
                WeatherWidget.this.progressBar.setIndeterminate(true);
                WeatherWidget.this.progressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
