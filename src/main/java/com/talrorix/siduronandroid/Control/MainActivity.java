/*
 * Runs the app's main screen. It builds prayer-book lists for each nusach, plus the Tehilim,
 * additional and Humash collections, into the static list behind AppTools.getPrayers() and shows
 * them in one tab; a second tab shows the prayers that AppTools.refreshVisibleTimes picks for the
 * current time. Seasonal prayers carry Prayer.Toggle listeners that rebuild today's (and sometimes
 * tomorrow's) Hebrew date on each check, and the now list hides any row whose toggle is inactive.
 * A background thread redoes the now list every 20 seconds and posts the result to the UI thread;
 * the refreshing flag pauses it in onPause and resumes it in onResume, and an interrupt in
 * onDestroy stops it. onCreate must find nosachimList and nowList before buildPrayerLists and
 * startRefreshThread attach adapters to them, and those adapters must exist before the
 * default-nosach and launch-intent handling that click or read them.
 */
package com.talrorix.siduronandroid.Control;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import app.prayer.util.AppTools;
import app.obnolix.CalcZone;
import app.obnolix.DateMode;
import app.obnolix.FontLoader;
import app.obnolix.FontType;
import app.obnolix.HebrewDate;
import app.obnolix.Holiday;
import app.obnolix.JewishCalendarDay;
import app.obnolix.Nusach;
import app.obnolix.Prayer;
import app.obnolix.PrayerBookType;
import app.obnolix.PrayerList;
import app.obnolix.DateInfo;
import app.obnolix.SettingsStore;
import app.obnolix.WeatherData;
import app.obnolix.ZmanType;
import app.obnolix.ObnolixCalendar;

import com.talrorix.siduronandroid.Model.Services.SiduronService;
import com.talrorix.siduronandroid.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Main activity; besides the lifecycle callbacks it is the navigation drawer's item listener,
 * registered in onCreate through setNavigationItemSelectedListener(this).
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Its text is a single icon glyph drawn with segoeFont; updateExitIcon picks the glyph and a
     * click opens showExitDialog.
     */
    Button exitButton;
    TextView mainPageTitle;
    /**
     * Assigned to this at the start of onCreate; every toggle, the refresh thread and the click
     * handlers read it, so none of them may run before onCreate has set it.
     */
    Context context;
    /**
     * The three drawer widgets stay null when their constructor throws in onCreate, which is why
     * each later use (drawer slide, onPause) checks for null first.
     */
    WeatherWidget weatherWidget;
    TimesWidget timesWidget;
    CompassWidget compassWidget;

    //Settings store
    SettingsStore settings;

    //Items lists
    ListView nosachimList;  //Contains all nosach buttons
    ListView nowList;  //Contains the prayers for the current time
    ArrayAdapter<PrayerList> nosachimAdapter; //Adapter for nosach list
    /**
     * Created once in setupNowList over nowItems; updateNowItems and onCreate's tab check both
     * need it to be set already.
     */
    ArrayAdapter<Prayer> nowAdapter; //Adapter for now list
    /**
     * Tab 0 holds the nosach list and tab 1 the now list, in the order setupMainTabs adds them;
     * onCreate selects the now list by index 1.
     */
    TabHost mainTabHost;
    TextView nowListTitle = null; //Text view for nosach title

    //Font objects
    Typeface stamFont;
    /**
     * Loaded in onCreate: stamFont for the toolbar date lines, segoeFont for the exit glyph and
     * dragonFont for the page title.
     */
    Typeface segoeFont;
    Typeface dragonFont;
    FontLoader fontLoader;

    /**
     * Header views of the navigation drawer, found through getHeaderView(0) in onCreate;
     * showAppVersion writes the two text views and the three widgets are added to navContainer.
     */
    TextView versionText;
    TextView appFullNameText;
    LinearLayout navContainer;

    //Prayers
    PrayerList currentNosach = null;
    /**
     * Created and started once by startRefreshThread; onResume starts it again only when isAlive()
     * reports false.
     */
    Thread refreshThread = null;
    /**
     * Read by the refresh thread on every pass: while false the thread still wakes every 20
     * seconds but skips all work. onPause clears it and onResume sets it.
     */
    boolean refreshing = true;

    /**
     * One instance serves both prayers that reference it. It is active when today's date reports
     * isYomHaatzmaut.
     */
    Prayer.Toggle atzmautCondition = new Prayer.Toggle() {
        @Override
        public boolean isActive() {
            // Every toggle picks its date class this way: JewishCalendarDay on API 24 (N) and
            // later, HebrewDate below it, both built from the device clock and SplashScreen's
            // in-Israel flag. The date is rebuilt on each isActive call, so the answer follows the
            // clock with no caching.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                JewishCalendarDay hebDate = new JewishCalendarDay(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
                return hebDate.isYomHaatzmaut();
            }
            else {
                HebrewDate hebDate = new HebrewDate(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
                return hebDate.isYomHaatzmaut();
            }
        }
    };

    /**
     * Active on the day before the date that isYomYerushalayim reports, because the result tests
     * only tomorrow's date; it is shared by the one prayer that uses it.
     */
    Prayer.Toggle yerushalayimCondition = new Prayer.Toggle() {
        @Override
        public boolean isActive() {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                JewishCalendarDay hebDate = new JewishCalendarDay(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
            }
            else {
                HebrewDate hebDate = new HebrewDate(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
            }

            // add() on DAY_OF_MONTH carries into the month and year, so on 31 December this gives
            // 1 January of the next year.
            Calendar tomorrowDate = Calendar.getInstance();
            tomorrowDate.add(Calendar.DAY_OF_MONTH, 1);

            DateInfo hebDate;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                hebDate = new JewishCalendarDay(tomorrowDate, context, SplashScreen.isInIsrael(context));
            }
            else {
                hebDate = new HebrewDate(tomorrowDate, context, SplashScreen.isInIsrael(context));
            }
            return hebDate.isYomYerushalayim();
        }
    };

    /**
     * Active on two days: the day isTishaBav reports and the day before it, found by testing both
     * today's and tomorrow's date.
     */
    Prayer.Toggle eichaCondition = new Prayer.Toggle() {
        @Override
        public boolean isActive() {

            DateInfo todayHebDate = null;
            DateInfo tomorrowHebDate = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                todayHebDate = new JewishCalendarDay(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
            }
            else {
                todayHebDate = new HebrewDate(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
            }

            // Same one-day step as in yerushalayimCondition; for example 28 February in a common
            // year becomes 1 March.
            Calendar tomorrowDate = Calendar.getInstance();
            tomorrowDate.add(Calendar.DAY_OF_MONTH, 1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tomorrowHebDate = new JewishCalendarDay(tomorrowDate, context, SplashScreen.isInIsrael(context));
            }
            else {
                tomorrowHebDate = new HebrewDate(tomorrowDate, context, SplashScreen.isInIsrael(context));
            }
            return todayHebDate.isTishaBav() || tomorrowHebDate.isTishaBav();
        }
    };

    /**
     * A new instance is made for each prayer that uses it; it keeps no state, and all its input
     * comes from the clock and context.
     */
    class KiddushLevanaCondition implements Prayer.Toggle {
        @Override
        public boolean isActive() {
            try {
                DateInfo hebDate = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    hebDate = new JewishCalendarDay(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
                }
                else {
                    hebDate = new HebrewDate(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
                }
                // Active for getHebrewDay() 3 through 15 inclusive; 2 and 16 are not active.
                return hebDate.getHebrewDay() > 2 && hebDate.getHebrewDay() <= 15;
            }
            catch (Exception e) {
                e.printStackTrace();
                // When building or reading the date throws, the prayer is shown rather than
                // hidden; every named toggle class below returns true from its catch in the same
                // way.
                return true;
            }
        }
    }

    /**
     * Active over a span that starts on day 15 of one month, covers all of the next month and ends
     * on day 5 of the month after, with the month numbers depending on the date class.
     */
    class OmerCondition implements Prayer.Toggle {
        @Override
        public boolean isActive() {
            try {
                DateInfo hebDate = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    hebDate = new JewishCalendarDay(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
                }
                else {
                    hebDate = new HebrewDate(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
                }

                // getHebrewMonth numbers months differently in the two date classes. HebrewDate uses 1,
                // 2 and 3 where JewishCalendarDay uses 7, 8 and 9. The getHebrewDay() limits
                // are the same in both: 15 or more in the first month, any value in the second,
                // under 6 in the third.
                if (hebDate instanceof HebrewDate) {
                    // Example with HebrewDate: month 1 day 14 gives false, month 1 day 15 true,
                    // month 2 any day true, month 3 day 5 true and month 3 day 6 false.
                    return (hebDate.getHebrewMonth() == 1 && hebDate.getHebrewDay() >= 15) ||
                            (hebDate.getHebrewMonth() == 2) ||
                            (hebDate.getHebrewMonth() == 3 && hebDate.getHebrewDay() < 6);
                }
                else {
                    return (hebDate.getHebrewMonth() == 7 && hebDate.getHebrewDay() >= 15) || hebDate.getHebrewMonth() == 8 || (hebDate.getHebrewMonth() == 9 && hebDate.getHebrewDay() < 6);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
    }

    /**
     * Leaves the whole test to isSelichotSeason of the chosen date class; only the exception
     * fallback is added here.
     */
    class SlihotCondition implements Prayer.Toggle {
        @Override
        public boolean isActive() {
            try {
                DateInfo hebDate = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    hebDate = new JewishCalendarDay(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
                }
                else {
                    hebDate = new HebrewDate(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
                }
                return hebDate.isSelichotSeason() ;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
    }

    /**
     * Used by the Edot Hamizrach, Sfard and Teiman lists; active on a single day, day 29 of the
     * month count given in the comment below.
     */
    class HataratNedarimCondition implements Prayer.Toggle {
        @Override
        public boolean isActive() {
            try {
                DateInfo hebDate = null;
                // isNougatOrLater picks both the date class and the month count compared. Example:
                // on API 24 and later month 12 day 29 is active and month 12 day 28 is not; below
                // API 24 month 6 day 29 is active.
                boolean isNougatOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);

                if (isNougatOrLater) {
                    hebDate = new JewishCalendarDay(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
                }
                else {
                    hebDate = new HebrewDate(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
                }
                // && binds tighter than ||, so this reads (N or later and count 12) or (below N
                // and count 6). Either way getHebrewDay() must be 29.
                return (isNougatOrLater && hebDate.getHebrewMonth() == 12 || !isNougatOrLater && hebDate.getHebrewMonth() == 6) && hebDate.getHebrewDay() == 29;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
    }

    /**
     * Active on every day checkChanukah reports and on the day before the first of them, since
     * tomorrow's date is tested as well as today's.
     */
    class HanukaCondition implements Prayer.Toggle {
        @Override
        public boolean isActive() {
            try {
                DateInfo todayDay = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    todayDay = new JewishCalendarDay(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
                }
                else {
                    todayDay = new HebrewDate(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
                }

                Calendar tempCalendar = Calendar.getInstance();
                tempCalendar.getTime();
                // set(DATE, date + 1) relies on the Calendar being lenient, which is its default:
                // on 31 January the value 32 normalises to 1 February when the fields are next
                // computed.
                tempCalendar.set(Calendar.DATE, tempCalendar.get(Calendar.DATE) + 1);

                DateInfo tomorrowDay = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tomorrowDay = new JewishCalendarDay(tempCalendar, context, SplashScreen.isInIsrael(context));
                }
                else {
                    tomorrowDay = new HebrewDate(tempCalendar, context, SplashScreen.isInIsrael(context));
                }


                return todayDay.checkChanukah() || tomorrowDay.checkChanukah();
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
    }

    /**
     * Active on a range of days in one month, chosen by the PurimReferenceName setting; the
     * comments below give the month and the ranges.
     */
    class PurimCondition implements Prayer.Toggle {
        @Override
        public boolean isActive() {
            try {
                DateInfo hebDate = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    hebDate = new JewishCalendarDay(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
                }
                else {
                    hebDate = new HebrewDate(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
                }

                // A local store built from getBaseContext() that shadows the activity's settings
                // field. An empty PurimReferenceName is replaced by "14" and written back, so the
                // first check also seeds the setting for every later read.
                SettingsStore settings = new SettingsStore(getBaseContext());
                if (settings.getString("PurimReferenceName").isEmpty()) {
                    settings.putString("PurimReferenceName", "14");
                }

                // purimMonth is the getHebrewMonth() value the month must match. It is 6 on N and later;
                // below N it is 13 when isLeapYear() is true and 12 otherwise.
                int purimMonth = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 6 : (hebDate.isLeapYear() ? 13 : 12);
                // Maps the stored text to an indicator: "14" gives 1, "15" gives 2 and any other
                // text gives 3. Example: "15", below API 24, a non-leap year and month 12 day 15
                // give purimMonth 12 and indicator 2, and 14 <= 15 <= 15 makes the prayer active.
                int purimReference = settings.getString("PurimReferenceName").equals("14") ? 1 : (settings.getString("PurimReferenceName").equals("15") ? 2 : 3);

                // Indicator 1 accepts getHebrewDay() 13–14, indicator 2 accepts 14–15 and
                // indicator 3 accepts 13–15, each only in the month given by purimMonth.
                return (purimReference == 1 && hebDate.getHebrewMonth() == purimMonth && hebDate.getHebrewDay() >= 13 && hebDate.getHebrewDay() <= 14) ||
                        (purimReference == 2 && hebDate.getHebrewMonth() == purimMonth && hebDate.getHebrewDay() >= 14 && hebDate.getHebrewDay() <= 15) ||
                        (purimReference == 3 && hebDate.getHebrewMonth() == purimMonth && hebDate.getHebrewDay() >= 13 && hebDate.getHebrewDay() <= 15);

            }
            catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
    }

    /**
     * Shows the Havdala entry from an evening hour on one weekday until an early-morning hour on
     * the next, using the sunrise and sunset saved for the times widget.
     */
    class ShabbatHavdalaCondition implements Prayer.Toggle {
        @Override
        public boolean isActive() {
            try {
                DateInfo hebDate = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    hebDate = new JewishCalendarDay(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
                }
                else {
                    hebDate = new HebrewDate(Calendar.getInstance(), context, SplashScreen.isInIsrael(context));
                }

                WeatherData map;
                ObnolixCalendar todayTimes;
                // Morning limit used when no weather is stored or its times cannot be computed;
                // with 4 the second clause holds while the clock hour is 0 through 4, i.e. until
                // 4:59.
                int hour = 4;

                try {
                    // Reads the data saved under the "TimesWidget" key; map.sys carries the
                    // sunrise and sunset the ObnolixCalendar is built from.
                    map = AppTools.loadWeather(context, "TimesWidget");
                    if (map != null) {
                        todayTimes = new ObnolixCalendar(map.sys.sunrise, map.sys.sunset, Calendar.getInstance() , "Location", TimeZone.getDefault(), CalcZone.NORMAL);
                        // setEveningHour receives the day-end hour for the stored location, or 16 when
                        // there is no map. An exception in this block leaves both setEveningHour and hour
                        // untouched.
                        hebDate.setEveningHour(todayTimes.getDayEnd().hours);
                        // The morning limit becomes the hour part of getAlot72 for the stored
                        // location.
                        hour = todayTimes.getAlot72().hours;
                    }
                    else {
                        hebDate.setEveningHour(16);
                    }
                }
                catch (Exception e) {

                }

                // getHours() on the Date gives the local clock hour, 0 to 23. Example: with an
                // evening hour of 18 the first clause holds from 18:00 to 23:59 on the day named
                // by the first literal; with hour 5 the second holds from midnight to 5:59 on the
                // day named by the second literal.
                return (hebDate.getWeekdayName() == "שבת" && hebDate.getEveningHour() <= Calendar.getInstance().getTime().getHours()) || (hebDate.getWeekdayName() == "ראשון" && Calendar.getInstance().getTime().getHours() <= hour);
            }
            catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
    }

    /**
     * Opens the nosach named by the MyDefaultNosach intent extra by clicking its row. Any
     * exception, including a name that is not a Nusach constant, ends the method silently. It
     * needs nosachimList's adapter, so it runs only after buildPrayerLists.
     */
    private void applyDefaultNosach() {
        try {
            Intent intent = getIntent();

            String defaultNosachStr = intent.getStringExtra("MyDefaultNosach");
            // A missing extra is null, so isEmpty throws and the outer catch returns; an empty
            // string returns here.
            if (defaultNosachStr.isEmpty()) return;

            Nusach myDefaultNosach = Enum.valueOf(Nusach.class, defaultNosachStr);
            if (myDefaultNosach == null || myDefaultNosach == Nusach.NONE) return;

            // The extra is overwritten with NONE before clicking, so a later call reading this
            // same intent returns at the NONE check instead of opening the page again.
            getIntent().putExtra("MyDefaultNosach", Nusach.NONE.name());

            // Every row whose PrayerList has the chosen nusach is clicked; performItemClick runs
            // the listener set in setupNosachimList, which opens PrayersPage. getView with a null
            // convertView inflates a fresh row just for this call.
            for (int i=0; i<nosachimList.getAdapter().getCount();i++) {
                if (!(nosachimList.getAdapter().getItem(i) instanceof PrayerList)) continue;

                if (((PrayerList)nosachimList.getAdapter().getItem(i)).getNusach() == myDefaultNosach) {
                    nosachimList.performItemClick(nosachimList.getAdapter().getView(i, null, null),
                            i,
                            nosachimList.getAdapter().getItemId(i));
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Only touches SiduronService's pending-check list when it exists; no field of this screen
     * changes.
     */
    private void initSiduronService() {
        if (SiduronService.getPendingChecks() != null) SiduronService.getPendingChecks().size();
    }

    /**
     * Refills nowItems in place instead of assigning a new list, because nowAdapter holds this
     * same list object; notifyDataSetChanged then rebinds the rows, which reruns each toggle. It
     * touches views, so it is called only through runOnUiThread.
     */
    private void updateNowItems(List<Prayer> items) {

        nowItems.clear();

        for (Prayer item : items) {
            nowItems.add(item);
        }
        nowAdapter.notifyDataSetChanged();
    }

    private void updateExitIcon(Button btn) {
        // More than two running tasks picks the first glyph, otherwise the second; onBackPressed
        // uses the same count to choose between a plain back and the exit dialog, so the icon and
        // the back behaviour follow one test.
        btn.setText(Character.toString((((ActivityManager) context.getSystemService(ACTIVITY_SERVICE)).getRunningTasks(Integer.MAX_VALUE).size() > 2) ? '\ue830' : '\ue7e8'));
    }

    /**
     * Writes the full app name and "V" plus the package's versionName into the drawer header;
     * onCreate ignores the NameNotFoundException this may throw.
     */
    private void showAppVersion() throws PackageManager.NameNotFoundException {
        String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        appFullNameText.setText(getResources().getString(R.string.app_fullname));
        versionText.setText("V" + versionName);
    }

    /**
     * Rebuilds seven PrayerLists into AppTools' static list in a fixed order: Edot Hamizrach,
     * Ashkenaz, Sfard, Teiman, Tehilim, Additional and Humash. The list is cleared first so a
     * second onCreate in the same process does not append duplicates. Seasonal prayers get a
     * Prayer.Toggle in their listener field; rows for prayers without one are never hidden by the
     * now list.
     */
    private void buildPrayerLists() {

        if (AppTools.getPrayers().size() > 0) {
            AppTools.getPrayers().clear();
        }
        List<Prayer> edotHamizrach = new ArrayList<>();
        List<Prayer> ashkenazim = new ArrayList<>();
        List<Prayer> general = new ArrayList<>();

        Prayer slihot;
        // The second constructor argument is the description that handleLaunchIntent compares with
        // the text of a launch intent.
        slihot = new Prayer("סליחות", "Slihot#slihot", 0, "", "");
        slihot.listener = new SlihotCondition();

        edotHamizrach.add(slihot);
        Prayer hataratNedarim = new Prayer("התרת נדרים", "HataratNedarim", 0, "", "");
        hataratNedarim.listener = new HataratNedarimCondition();
        edotHamizrach.add(hataratNedarim);
        Prayer omerPrayer = new Prayer("ספירת העומר", "Omer", 0, "", "");
        omerPrayer.listener = new OmerCondition();
        edotHamizrach.add(omerPrayer);
        // Unlike the toggled entries, the three services carry two ZmanType values and
        // PrayerGroup.BASE_PRAYERS; they have no listener, so the now list never hides their rows.
        edotHamizrach.add(new Prayer("שחרית", "Shaharit", 1, "", "", ZmanType.Alot90, ZmanType.Hatzot, Prayer.PrayerGroup.BASE_PRAYERS));
        edotHamizrach.add(new Prayer("מנחה", "Minha", 2, "", "", ZmanType.MinhaGdola, ZmanType.Kochavim, Prayer.PrayerGroup.BASE_PRAYERS));
        edotHamizrach.add(new Prayer("ערבית", "Arvit", 3, "", "", ZmanType.Shkiya, ZmanType.Alot90, Prayer.PrayerGroup.BASE_PRAYERS));
        Prayer kidush =  new Prayer("ברכת לבנה", "Levana", 5, "", "", ZmanType.Kochavim, ZmanType.Alot90);
        kidush.listener = new KiddushLevanaCondition();
        edotHamizrach.add(kidush);
        Prayer havdala = new Prayer("הבדלה", "Havdala", 6, "", "");
        havdala.listener = new ShabbatHavdalaCondition();
        edotHamizrach.add(havdala);
        edotHamizrach.add(new Prayer("אשר יצר", "AsherYatzar", 7, "", ""));
        edotHamizrach.add(new Prayer("ברכת המזון", "\u200f\u200fBirkatMazon", 8, "", ""));
        edotHamizrach.add(new Prayer("מעין שלוש", "MeenShalosh", 9, "", ""));
        edotHamizrach.add(new Prayer("בורא נפשות", "Nefashot", 10, "", ""));
        edotHamizrach.add(new Prayer("שבע ברכות", "ShevaBrachot", 11, "", "", ZmanType.NoneDisplay, ZmanType.NoneDisplay));
        edotHamizrach.add(new Prayer("ברכת הגומל", "Hagomel", 12, "", "", ZmanType.NoneDisplay, ZmanType.NoneDisplay));
        Prayer megilat = new Prayer("מגילת אסתר", "MegilatEster", 13, "", "");
        megilat.listener = new PurimCondition();
        edotHamizrach.add(megilat);
        Prayer neroHanuka = new Prayer("הדלקת נרות חנוכה", "NerotHanuka#hanuka", 14, "Special_Prayers", "", ZmanType.PlagMinha, ZmanType.Alot90);
        neroHanuka.listener = new HanukaCondition();
        edotHamizrach.add(neroHanuka);
        edotHamizrach.add(new Prayer("קריאת שמע על המיטה", "ShmaOnBed", 15, "Special_Prayers", "", ZmanType.Kochavim, ZmanType.Alot90));
        edotHamizrach.add(new Prayer("תפילת הדרך", "Derech", 17, "", ""));
        edotHamizrach.add(new Prayer("נשמת כל חי", "Nishmat", 18, "", "", ZmanType.NoneDisplay, ZmanType.NoneDisplay));
        edotHamizrach.add(new Prayer("פיטום הקטורת", "Ketoret", 19, "", "", ZmanType.NoneDisplay, ZmanType.NoneDisplay));
        PrayerList edotHamizrachList = new PrayerList("עדות המזרח", "Edot Hamizrach", "ע\"מ", Nusach.EDOT);
        edotHamizrachList.setCategory(PrayerBookType.Tfila);
        edotHamizrachList.addItems(edotHamizrach);
        // Added through the PrayerList copy constructor; every later list is added the same way,
        // so the order of addPrayer calls is the list order before sorting.
        AppTools.addPrayer(new PrayerList(edotHamizrachList));

        Prayer slihoth = new Prayer("סליחות", "SlihotAsh#slihot", 0, "", "");
        slihoth.listener = new SlihotCondition();
        ashkenazim.add(slihoth);
        Prayer omerPrayerAsh = new Prayer("ספירת העומר", "OmerAsh", 0, "", "");
        omerPrayerAsh.listener = new OmerCondition();
        ashkenazim.add(omerPrayerAsh);
        ashkenazim.add(new Prayer("שחרית", "\u200f\u200fShaharitAsh", 1, "", "", ZmanType.Alot90, ZmanType.Hatzot, Prayer.PrayerGroup.BASE_PRAYERS));
        ashkenazim.add(new Prayer("מנחה", "\u200f\u200fMinhaAsh", 2, "", "", ZmanType.MinhaGdola, ZmanType.Kochavim, Prayer.PrayerGroup.BASE_PRAYERS));
        ashkenazim.add(new Prayer("ערבית", "ArvitAsh", 3, "", "", ZmanType.Shkiya, ZmanType.Alot90, Prayer.PrayerGroup.BASE_PRAYERS));
        Prayer kidushLevana = new Prayer("קידוש לבנה", "LevanaAsh", 5, "", "", ZmanType.Kochavim, ZmanType.Alot90);
        kidushLevana.listener = new KiddushLevanaCondition();
        ashkenazim.add(kidushLevana);
        Prayer shabatHavdala = new Prayer("הבדלה", "HavdalaSf", 6, "", "");
        shabatHavdala.listener = new ShabbatHavdalaCondition();
        ashkenazim.add(shabatHavdala);
        ashkenazim.add(new Prayer("אשר יצר", "AsherYatzarAsh", 7, "", ""));
        ashkenazim.add(new Prayer("ברכת המזון", "BirkatMazonAsh", 8, "", ""));
        ashkenazim.add(new Prayer("מעין שלוש", "MeenShaloshAsh", 9, "", ""));
        ashkenazim.add(new Prayer("בורא נפשות", "NefashotAsh", 10, "", ""));
        ashkenazim.add(new Prayer("שבע ברכות", "ShevaBrachotAsh", 11, "", "", ZmanType.NoneDisplay, ZmanType.NoneDisplay));
        ashkenazim.add(new Prayer("ברכת הגומל", "\u200f\u200fHagomelAsh", 12, "", "", ZmanType.NoneDisplay, ZmanType.NoneDisplay));
        Prayer megilatEsterAsh = new Prayer("מגילת אסתר", "MegilatEsterSf", 13, "", "");
        megilatEsterAsh.listener = new PurimCondition();
        ashkenazim.add(megilatEsterAsh);
        Prayer hanukaPrayerAsh = new Prayer("הדלקת נרות חנוכה", "NerotHanukaAsh#hanuka", 14, "Special_Prayers", "", ZmanType.PlagMinha, ZmanType.Alot90);
        hanukaPrayerAsh.listener = new HanukaCondition();
        ashkenazim.add(hanukaPrayerAsh);
        ashkenazim.add(new Prayer("קריאת שמע על המיטה", "ShmaOnBedAsh", 15, "Special_Prayers", "", ZmanType.Kochavim, ZmanType.Alot90));
        ashkenazim.add(new Prayer("תפילת הדרך", "DerechAsh", 16, "", ""));
        ashkenazim.add(new Prayer("נשמת כל חי", "NishmatAsh", 17, "", "", ZmanType.NoneDisplay, ZmanType.NoneDisplay));
        PrayerList ashkenazimList = new PrayerList("אשכנז", "Ashkenaz", "אשכנז", Nusach.ASHKENAZ);
        ashkenazimList.setCategory(PrayerBookType.Tfila);
        ashkenazimList.addItems(ashkenazim);
        AppTools.addPrayer(new PrayerList(ashkenazimList));

        List<Prayer> sfardim = new ArrayList<>();
        Prayer slihotSf = new Prayer("סליחות (אשכנז)", "SlihotAsh#slihot", 0, "", "");
        slihotSf.listener = new SlihotCondition();
        sfardim.add(slihotSf);
        Prayer hataratNedarimSf = new Prayer("התרת נדרים", "HataratNedarimSf", 0, "", "");
        hataratNedarimSf.listener = new HataratNedarimCondition();
        sfardim.add(hataratNedarimSf);
        Prayer omerPrayerSf = new Prayer("ספירת העומר", "OmerSf", 0, "", "");
        omerPrayerSf.listener = new OmerCondition();
        sfardim.add(omerPrayerSf);
        sfardim.add(new Prayer("שחרית", "ShaharitSf", 1, "", "", ZmanType.Alot90, ZmanType.Hatzot, Prayer.PrayerGroup.BASE_PRAYERS));
        sfardim.add(new Prayer("מנחה", "MinhaSf", 2, "", "", ZmanType.MinhaGdola, ZmanType.Kochavim, Prayer.PrayerGroup.BASE_PRAYERS));
        sfardim.add(new Prayer("ערבית", "ArvitSf", 3, "", "", ZmanType.Shkiya, ZmanType.Alot90, Prayer.PrayerGroup.BASE_PRAYERS));
        Prayer kidushLevanaSf = new Prayer("קידוש לבנה", "LevanaSf", 5, "", "", ZmanType.Kochavim, ZmanType.Alot90);
        kidushLevanaSf.listener = new KiddushLevanaCondition();
        sfardim.add(kidushLevanaSf);
        // The same Prayer object built for the Ashkenaz list is added here, together with its
        // ShabbatHavdalaCondition listener.
        sfardim.add(shabatHavdala);
        sfardim.add(new Prayer("אשר יצר", "AsherYatzarSf", 7, "", ""));
        sfardim.add(new Prayer("ברכת המזון", "\u200f\u200f\u200f\u200fBirkatMazonSf", 8, "", ""));
        sfardim.add(new Prayer("מעין שלוש", "MeenShaloshSf", 9, "", ""));
        sfardim.add(new Prayer("בורא נפשות", "NefashotSf", 10, "", ""));
        sfardim.add(new Prayer("שבע ברכות", "ShevaBrachotAsh", 11, "", "", ZmanType.NoneDisplay, ZmanType.NoneDisplay));
        sfardim.add(new Prayer("ברכת הגומל", "HagomelSf", 12, "", "", ZmanType.NoneDisplay, ZmanType.NoneDisplay));
        Prayer megilatEsterSf = new Prayer("מגילת אסתר", "MegilatEsterSf", 13, "", "");
        megilatEsterSf.listener = new PurimCondition();
        sfardim.add(megilatEsterSf);
        Prayer hanukaPrayerSf = new Prayer("הדלקת נרות חנוכה", "NerotHanukaSf#hanuka", 14, "Special_Prayers", "", ZmanType.PlagMinha, ZmanType.Alot90);
        hanukaPrayerSf.listener = new HanukaCondition();
        sfardim.add(hanukaPrayerSf);
        sfardim.add(new Prayer("קריאת שמע על המיטה", "ShmaOnBedSf", 15, "Special_Prayers", "", ZmanType.Kochavim, ZmanType.Alot90));
        sfardim.add(new Prayer("קריאת שמע על המיטה (גרסה)", "ShmaOnBedSfAdditional", 16, "Special_Prayers", "", ZmanType.Kochavim, ZmanType.Alot90));
        sfardim.add(new Prayer("תפילת הדרך", "DerechSf", 17, "", ""));
        sfardim.add(new Prayer("נשמת כל חי", "NishmatSf", 18, "", "", ZmanType.NoneDisplay, ZmanType.NoneDisplay));

        PrayerList sfardimList = new PrayerList("ספרד", "Sfard", "ספרד", Nusach.SFARD);
        sfardimList.setCategory(PrayerBookType.Tfila);
        sfardimList.addItems(sfardim);
        AppTools.addPrayer(new PrayerList(sfardimList));


        List<Prayer> teimani = new ArrayList<>();
        Prayer slihotTm = new Prayer("אשמורות", "SlihotTm#slihot", 0, "", "");
        slihotTm.listener = new SlihotCondition();
        teimani.add(slihotTm);
        Prayer hataratNedarimTm = new Prayer("התרת נדרים", "HataratNedarimTm", 0, "", "");
        hataratNedarimTm.listener = new HataratNedarimCondition();
        teimani.add(hataratNedarimTm);

        teimani.add(new Prayer("שחרית", "ShaharitTm", 1, "", "", ZmanType.Alot90, ZmanType.Hatzot, Prayer.PrayerGroup.BASE_PRAYERS));
        teimani.add(new Prayer("מנחה", "MinhaTm", 2, "", "", ZmanType.MinhaGdola, ZmanType.Kochavim, Prayer.PrayerGroup.BASE_PRAYERS));
        teimani.add(new Prayer("ערבית", "ArvitTm", 3, "", "", ZmanType.Shkiya, ZmanType.Alot90, Prayer.PrayerGroup.BASE_PRAYERS));
        // In this list the Omer entry comes after the three services, not before them as in the
        // other nusach lists.
        Prayer omerPrayerTm = new Prayer("ספירת העומר", "OmerTm", 0, "", "");
        omerPrayerTm.listener = new OmerCondition();
        teimani.add(omerPrayerTm);
        Prayer kidushLevanaTm = new Prayer("ברכת לבנה", "LevanaTm", 5, "", "", ZmanType.Kochavim, ZmanType.Alot90);
        kidushLevanaTm.listener = new KiddushLevanaCondition();
        teimani.add(kidushLevanaTm);
        teimani.add(new Prayer("אשר יצר", "AsherYatzarTm", 6, "", ""));
        teimani.add(new Prayer("ברכת המזון", "BirkatMazonTm", 7, "", ""));
        teimani.add(new Prayer("מעין שלוש", "MeenShaloshTm", 8, "", ""));
        teimani.add(new Prayer("בורא נפשות", "NefashotTm", 9, "", ""));
        teimani.add(new Prayer("שבע ברכות", "ShevaBrachotTm", 10, "", "", ZmanType.NoneDisplay, ZmanType.NoneDisplay));
        teimani.add(new Prayer("ברכת הגומל", "HagomelTm", 11, "", "", ZmanType.NoneDisplay, ZmanType.NoneDisplay));
        Prayer megilatEsterTm = new Prayer("מגילת אסתר", "MegilatEsterTm", 12, "", "");
        megilatEsterTm.listener = new PurimCondition();
        teimani.add(megilatEsterTm);
        Prayer hanukaPrayerTm = new Prayer("הדלקת נרות חנוכה", "NerotHanukaTm#hanuka", 13, "Special_Prayers", "", ZmanType.PlagMinha, ZmanType.Alot90);
        hanukaPrayerTm.listener = new HanukaCondition();
        teimani.add(hanukaPrayerTm);
        teimani.add(new Prayer("קריאת שמע על המיטה", "ShmaOnBedTm", 14, "Special_Prayers", "", ZmanType.Kochavim, ZmanType.Alot90));
        teimani.add(new Prayer("תפילת הדרך", "DerechTm", 15, "", ""));
        teimani.add(new Prayer("נשמת כל חי", "NishmatTm", 16, "", "", ZmanType.NoneDisplay, ZmanType.NoneDisplay));
        teimani.add(new Prayer("פיטום הקטורת", "KetoretTm", 17, "", "", ZmanType.NoneDisplay, ZmanType.NoneDisplay));
        PrayerList teimaniList = new PrayerList("תימן בלדי", "Teiman Baladi", "תימן", Nusach.TEIMAN);
        teimaniList.setCategory(PrayerBookType.Tfila);
        teimaniList.addItems(teimani);
        AppTools.addPrayer(new PrayerList(teimaniList));

        //Tehilim
        List<Prayer> tehilim = new ArrayList<>();
        tehilim.add(new Prayer("תהילים השלם", "FullTehilim", 1, "", ""));
        tehilim.add(new Prayer("תהילים ליום בחודש", "TehilimDayOfMonth", 2, "", ""));
        tehilim.add(new Prayer("תהילים ליום בשבוע", "TehilimDayOfWeek", 3, "", ""));
        // TikunKlali also appears in the Additional list built below.
        tehilim.add(new Prayer("תיקון הכללי", "TikunKlali", 3, "", ""));
        PrayerList tehilimList = new PrayerList("תהילים", "Tehilim", "תהילים", Nusach.TEHILIM);
        tehilimList.setCategory(PrayerBookType.TEHILIM);
        tehilimList.addItems(tehilim);
        AppTools.addPrayer(new PrayerList(tehilimList));

        // Both Atzmaut prayers share the single atzmautCondition instance; yerushalayimCondition
        // and eichaCondition are likewise shared field instances, unlike the per-prayer toggle
        // classes.
        Prayer atzmautPrayer = new Prayer("ערבית ליום העצמאות", "ArvitAtzmaut", 0, "", "");
        atzmautPrayer.listener = atzmautCondition;
        general.add(atzmautPrayer);

        Prayer atzmautPrayerMor = new Prayer("שחרית ליום העצמאות", "ShaharitAtzmaut", 1, "", "");
        atzmautPrayerMor.listener = atzmautCondition;
        general.add(atzmautPrayerMor);

        Prayer yerushalayimPrayer = new Prayer("ערבית ליום ירושלים", "ArvitYomYerushalaim", 0, "", "");
        yerushalayimPrayer.listener = yerushalayimCondition;
        general.add(yerushalayimPrayer);

        general.add(new Prayer("תיקון חצות", "TikunHatzot", 2, "", ""));
        general.add(new Prayer("תיקון הכללי", "TikunKlali", 3, "", ""));
        general.add(new Prayer("מי שבירך לחיילי צה\"ל", "Tzahal", 4, "", ""));
        general.add(new Prayer("אגרת הרמב\"ן", "RambanLetter", 5, "", ""));
        general.add(new Prayer("פרק שירה", "PerekShira", 6, "", ""));
        general.add(new Prayer("פרשת המן", "ParashatHaMan", 7, "", ""));
        general.add(new Prayer("תפילת השל\"ה", "ShlahPrayer", 8, "", ""));
        general.add(new Prayer("בראשית תמן לאר\"י הקדוש", "BereshitTaman", 9, "", ""));
        general.add(new Prayer("בכל דרכיך דעהו לחיד\"א", "BecholDerachecha", 10, "", ""));
        general.add(new Prayer("הפרשת חלה", "HafrashatHalah", 11, "", ""));
        general.add(new Prayer("תפילה לפני הלימוד", "PreLimud", 12, "", ""));
        general.add(new Prayer("תפילה אחרי הלימוד", "AfterLimud", 13, "", ""));

        Prayer eichaPrayer = new Prayer("מגילת איכה", "Eicha", 0, "", "");
        eichaPrayer.listener = eichaCondition;
        general.add(eichaPrayer);

        PrayerList additionalList = new PrayerList("תוספות", "Additional", "תוספות", Nusach.ADDITIONAL);
        additionalList.setCategory(PrayerBookType.Additional);
        additionalList.addItems(general);
        AppTools.addPrayer(new PrayerList(additionalList));
        List<Prayer> humash = new ArrayList<>();
        // Humash entries use the constructor with the extra "HumashFiles" argument and
        // PrayerGroup.HUMASH; the now list draws that group with brown buttons and opens it
        // through the Humash PrayerList.
        humash.add(new Prayer("שניים מקרא ואחד תרגום", "HumashFiles", "ShnaimMikra", 0, "", "", ZmanType.None, ZmanType.None, Prayer.PrayerGroup.HUMASH));
        humash.add(new Prayer("ספר בראשית", "HumashFiles", "ShnaimMikraSefer1", 1, "", "", ZmanType.NoneDisplay, ZmanType.NoneDisplay, Prayer.PrayerGroup.HUMASH));
        humash.add(new Prayer("ספר שמות", "HumashFiles", "ShnaimMikraSefer2", 2, "", "", ZmanType.NoneDisplay, ZmanType.NoneDisplay, Prayer.PrayerGroup.HUMASH));
        humash.add(new Prayer("ספר ויקרא", "HumashFiles", "ShnaimMikraSefer3", 3, "", "", ZmanType.NoneDisplay, ZmanType.NoneDisplay, Prayer.PrayerGroup.HUMASH));
        humash.add(new Prayer("ספר במדבר", "HumashFiles", "ShnaimMikraSefer4", 4, "", "", ZmanType.NoneDisplay, ZmanType.NoneDisplay, Prayer.PrayerGroup.HUMASH));
        humash.add(new Prayer("ספר דברים", "HumashFiles", "ShnaimMikraSefer5", 5, "", "", ZmanType.NoneDisplay, ZmanType.NoneDisplay, Prayer.PrayerGroup.HUMASH));
        PrayerList humashList = new PrayerList("חומש", "Humash", "חומש", Nusach.HUMASH);
        humashList.setCategory(PrayerBookType.HUMASH);
        humashList.addItems(humash);
        AppTools.addPrayer(new PrayerList(humashList));

        //Set up the noscim list
        setupNosachimList();
    }

    /**
     * Shows the title when SplashScreen's display language is 1 and the code otherwise; a null
     * list or a title view not yet looked up leaves the text unchanged.
     */
    private void updateNowTitle(PrayerList thisItem) {
        if (thisItem == null || nowListTitle == null) {
            return;
        }
        if (SplashScreen.getDisplayLanguage() == 1) {
            nowListTitle.setText(thisItem.getTitle());
        }
        else {
            nowListTitle.setText(thisItem.getCode());
        }
    }

    /**
     * Backing list of nowAdapter. It is changed only on the UI thread (setupNowList from onCreate,
     * updateNowItems through runOnUiThread), so the worker thread never touches it directly.
     */
    final List<Prayer> nowItems = new ArrayList<>();

    private void setupMainTabs() {
        mainTabHost = findViewById(R.id.MainTabHost);
        mainTabHost.setup();

        // Tabs are added only when the widget has none, so a repeated call leaves the existing
        // tabs as they are.
        if (mainTabHost.getTabWidget().getTabCount() == 0) {
            TabHost.TabSpec spec = mainTabHost.newTabSpec("Tab1");
            spec.setContent(R.id.NosachimView);
            spec.setIndicator(getResources().getString(R.string.Choose_Nosach));

            mainTabHost.addTab(spec);

            spec = mainTabHost.newTabSpec("Tab2");
            spec.setContent(R.id.NowListContainer);
            spec.setIndicator(getResources().getString(R.string.NowTitle), getResources().getDrawable(R.mipmap.clock));
            mainTabHost.addTab(spec);

            if (currentNosach != null) {
                updateNowTitle(currentNosach);
            }
        }
    }

    /**
     * The adapter wraps the static AppTools.getPrayers() list itself, so sorting the adapter
     * reorders that list in place and getView can read the same list by position. onResume calls
     * this again, replacing the adapter and the click listener.
     */
    private void setupNosachimList() {

        nosachimAdapter = new ArrayAdapter<PrayerList>(this, R.layout.nosachim_prayers_button, AppTools.getPrayers()) {
            @SuppressLint("NewApi")
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Reuse the recycled view if there is one
                View view = convertView;
                if (view == null) {
                    view = View.inflate(MainActivity.this, R.layout.nosachim_prayers_button, null);
                }

                TextView tv = view.findViewById(R.id.ButtonText);

                LinearLayout softButton = view.findViewById(R.id.ButtonContainer);
                tv.setTypeface(SettingsActivity.getButtonTypeface());
                // Reads the static list directly; it is the adapter's own backing list, so
                // position matches the sorted order.
                tv.setText(AppTools.getPrayers().get(position).getTitle());


                // On API 17 and later the background follows the category: Additional red, TEHILIM
                // orange, HUMASH brown. Any other non-Tfila category returns with the recycled or
                // inflated background left as it is, and if setting a coloured drawable throws,
                // control falls through to the default drawable below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (AppTools.getPrayers().get(position).getCategory() != PrayerBookType.Tfila) {
                        if (AppTools.getPrayers().get(position).getCategory() == PrayerBookType.Additional) {
                            try {
                                softButton.setBackground(getResources().getDrawable(R.drawable.siduron_red_buttons));
                                return view;
                            } catch (Exception e) {
                            }
                        } else if (AppTools.getPrayers().get(position).getCategory() == PrayerBookType.TEHILIM) {
                            try {
                                softButton.setBackground(getResources().getDrawable(R.drawable.siduron_orange_buttons));
                                return view;
                            } catch (Exception e) {
                            }
                        } else if (AppTools.getPrayers().get(position).getCategory() == PrayerBookType.HUMASH) {
                            try {
                                softButton.setBackground(getResources().getDrawable(R.drawable.siduron_brown_buttons));
                                return view;
                            } catch (Exception e) {
                            }
                        }
                        else {
                            return view;
                        }
                    }
                    // Prayer books, or when the colored background could not be set
                    softButton.setBackground(getResources().getDrawable(R.drawable.siduron_buttons));
                }
                else {
                    // Below API 17 every row gets the default drawable through the older
                    // setBackgroundDrawable, whatever its category.
                    try {
                        softButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.siduron_buttons));
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                return view;
            }
        };
        nosachimList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position indexes the static list, which is the adapter's backing list, so it
                    // names the tapped row even after sorting.
                    PrayerList result = AppTools.getPrayers().get(position);
                    // Counts the opening in the list's in-memory offset before PrayersPage starts;
                    // loadNosachimOrder later reloads offsets from the store and re-sorts.
                    result.setOffset(result.getOffset() + 1);
                    Intent intent = new Intent(context, PrayersPage.class);
                    intent.putExtra("SelectedNosach", result.getCode());
                    startActivity(intent);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        nosachimList.setAdapter(nosachimAdapter);

        // Applies stored offsets and sorts only after the adapter is set, since the sort goes
        // through nosachimAdapter.
        loadNosachimOrder();
    }

    /**
     * Appends the current AppTools.getVisibleTimes() to nowItems and, when rebuild is false,
     * creates nowAdapter with its row view and click handler. Items are appended, not replaced;
     * later refreshes go through updateNowItems, which clears first.
     */
    private void setupNowList(boolean rebuild) {

        List<Prayer> items = AppTools.getVisibleTimes();

        for (Prayer item : items) {
           nowItems.add(item);
        }

        if (!rebuild) {
            nowAdapter = new ArrayAdapter<Prayer>(this, R.layout.nosachim_prayers_button, nowItems) {
                @SuppressLint("NewApi")
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View view = convertView;
                    if (view == null) {
                        view = View.inflate(MainActivity.this, R.layout.nosachim_prayers_button, null);
                    }
                    TextView tv = view.findViewById(R.id.ButtonText);
                    LinearLayout softButton = view.findViewById(R.id.ButtonContainer);
                    tv.setTypeface(SettingsActivity.getButtonTypeface());
                    tv.setText(nowItems.get(position).getTitle());
                    // A row is hidden with GONE only when its prayer has a listener whose
                    // isActive() is false; the toggle runs on every bind, so the visible set
                    // follows the clock each time the list redraws.
                    view.setVisibility(nowItems.get(position).listener == null || nowItems.get(position).listener.isActive() ? View.VISIBLE : View.GONE);
                    // HUMASH-group prayers get brown buttons and all others the default drawable.
                    softButton.setBackground(nowItems.get(position).getCategory() == Prayer.PrayerGroup.HUMASH ? getResources().getDrawable(R.drawable.siduron_buttons_brown) : getResources().getDrawable(R.drawable.siduron_buttons));
                    return view;
                }
            };
            nowList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Humash entries bump the last PrayerList of category HUMASH; others bump
                    // currentNosach, which the refresh thread keeps equal to
                    // AppTools.getTfilotDefaultPrayer. The offset is saved under the list code,
                    // the key loadNosachimOrder reads back, and PrayerContainer receives the list
                    // code and the prayer title.
                    Prayer result = nowItems.get(position);

                    if (result != null) {

                        Intent intent = new Intent(context, PrayerContainer.class);
                        PrayerList prayerList;

                        if (result.getCategory().equals(Prayer.PrayerGroup.HUMASH)) {
                            prayerList = null;
                            // With no break, the last list of category HUMASH wins;
                            // buildPrayerLists adds one such list.
                            for (PrayerList item : AppTools.getPrayers()) {
                                if (item.getCategory() == PrayerBookType.HUMASH) {
                                    prayerList = item;
                                }
                            }
                            // When no Humash list is found, the intent still starts, without a
                            // selectedNosach extra.
                            if (prayerList != null) {
                                prayerList.setOffset(prayerList.getOffset() + 1);
                                SettingsStore settings = new SettingsStore(context);
                                settings.putString(prayerList.getCode(), String.valueOf(prayerList.getOffset()));

                                intent.putExtra("selectedNosach", prayerList.getCode());
                            }
                        }
                        else {
                            currentNosach.setOffset(currentNosach.getOffset() + 1);
                            SettingsStore settings = new SettingsStore(context);
                            settings.putString(currentNosach.getCode(), String.valueOf(currentNosach.getOffset()));
                            intent.putExtra("selectedNosach", currentNosach.getCode());
                        }
                        intent.putExtra("selectedPrayer", result.getTitle());
                        startActivity(intent);
                    }
                }
            });
            nowAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    // The observer only forwards to super; the change notices from updateNowItems
                    // reach it with no further effect.
                    super.onChanged();
                }
            });
            nowList.setAdapter(nowAdapter);
        }
    }

    /**
     * Writes the Hebrew date and the holiday names into the toolbar; called from onCreate and
     * again on every onResume, so the date is redrawn each time the screen returns.
     */
    private void updateToolbarDates() {
        TextView toolBarText = findViewById(R.id.toolbar_text);
        TextView toolbarSubText = findViewById(R.id.toolbar_subtext);

        try {
            toolBarText.setTypeface(stamFont);
            toolbarSubText.setTypeface(stamFont);

            DateInfo hebDate = null;

            // JewishCalendarDay needs android.icu (API 24), so this switches at N like the toggles.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                hebDate = new HebrewDate(Calendar.getInstance(), this, SplashScreen.isInIsrael(context));
            }
            else {
                hebDate = new JewishCalendarDay(Calendar.getInstance(), this, SplashScreen.isInIsrael(context));
            }

            toolBarText.setText(hebDate.toString());

            String tag = "";

            // The sub-line is shown only when there is at least one holiday, so a day without
            // holidays leaves just the date line.
            if (hebDate.getHolidays().size() > 0) {
                toolbarSubText.setVisibility(View.VISIBLE);
            }
            else {
                toolbarSubText.setVisibility(View.GONE);
            }

            // Holiday names are joined with no separator, so two holidays named A and B give AB.
            for (Holiday item : hebDate.getHolidays()) {
                tag += item.getName();
            }
            toolbarSubText.setText(tag);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startRefreshThread() {

        HebrewDate hebDate;
        PrayerList defaultList;

        // The first refresh runs here so the now list has content before the worker starts. If
        // anything below throws, setupNowList still runs, so nowAdapter is always set.
        defaultList = AppTools.getTfilotDefaultPrayer(this);
        // defaultList becomes currentNosach, which the now list's click handler bumps and passes
        // on.
        currentNosach = defaultList;

        ObnolixCalendar todayTimes = null;
        try {
            WeatherData map = AppTools.loadWeather(context, "TimesWidget");
            if (map != null) {
                todayTimes = new ObnolixCalendar(map.sys.sunrise, map.sys.sunset, Calendar.getInstance() , "Location", TimeZone.getDefault(), CalcZone.NORMAL);
            }
            // Unlike the toggles, this and the worker thread always use HebrewDate, whatever the
            // API level.
            hebDate = new HebrewDate(Calendar.getInstance(), this, SplashScreen.isInIsrael(this));
            // refreshVisibleTimes fills the list that AppTools.getVisibleTimes then returns;
            // todayTimes stays null when no weather is stored.
            AppTools.refreshVisibleTimes(defaultList, hebDate, todayTimes);
        }
        catch (Exception ex) {

        }
        setupNowList(false);

        // The anonymous Thread can capture only final locals; tempTimes then keeps the last
        // computed calendar, so a pass without stored weather reuses the previous times.
        final ObnolixCalendar finalTodayTimes = todayTimes;

        refreshThread = new Thread() {
            @Override
            public void run() {
                ObnolixCalendar tempTimes = finalTodayTimes;
                // onPause only clears refreshing, so the thread keeps waking every 20000 ms (20 s)
                // and skips the work until onResume sets the flag again. onDestroy interrupts it,
                // which ends the loop.
                while (true) {
                    if (refreshing) {
                        // currentNosach is written here on the worker thread and read by the now
                        // list's click handler on the UI thread.
                        currentNosach = AppTools.getTfilotDefaultPrayer(getApplicationContext());
                        // The ObnolixCalendar is rebuilt from the saved day on every pass, so a
                        // newer saved day and today's date reach the list; the visible times are
                        // recomputed on every pass.
                        try {
                            WeatherData map = AppTools.loadWeather(context, "TimesWidget");
                            if (map != null) {
                                tempTimes = new ObnolixCalendar(map.sys.sunrise, map.sys.sunset, Calendar.getInstance() , "Location", TimeZone.getDefault(), CalcZone.NORMAL);
                            }
                            AppTools.refreshVisibleTimes(currentNosach, new HebrewDate(Calendar.getInstance(), context, SplashScreen.isInIsrael(context)), tempTimes);
                        }
                        catch (Exception ex) {
                        }
                        // View work is posted to the UI thread; the title uses a fresh
                        // getTfilotDefaultPrayer call rather than currentNosach.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateNowItems(AppTools.getVisibleTimes());
                                updateNowTitle(AppTools.getTfilotDefaultPrayer(context));
                            }
                        });
                    }
                    try {
                        // interrupt() during sleep throws InterruptedException and the return ends
                        // run(); if the interrupt arrives during the work, the interrupted status
                        // makes the next sleep throw at once.
                        Thread.sleep(20000);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        };
        refreshThread.start();
    }

    /**
     * Handles three intent extras: "@@@" opens a named prayer, a NotificationExtra containing
     * ShowOmerExtraData opens the Omer entry of the default tfilot nusach, and a third extra
     * carries text shown in a dialog. The first two are exclusive. Each opened prayer has its list
     * offset bumped and saved before PrayerContainer starts.
     */
    private void handleLaunchIntent() {
        Intent originalIntent = getIntent();
        SettingsStore store = new SettingsStore(context);

        String message = "";
        try {
            message = originalIntent.getStringExtra("@@@");
        } catch (Exception ex) {

        }
        // The format is NUSACH,description. Example: "EDOT,Omer" gives Nusach.EDOT and "Omer"; the
        // last list with that nusach and, inside it, the last prayer whose description equals
        // "Omer" are chosen. A nusach text that is not a constant makes valueOf throw, which
        // escapes to onCreate's catch.
        if (message != null && !message.isEmpty() && message.contains(",")) {
            Nusach targetNosach = Enum.valueOf(Nusach.class, message.substring(0, message.indexOf(',')));
            message = message.substring(message.indexOf(',') + 1);
            PrayerList prayerList = null;
            for (PrayerList item : AppTools.getPrayers()) {
                if (item.getNusach() == targetNosach) {
                    prayerList = item;
                }
            }
            if (prayerList != null) {
                Prayer targetPrayer = null;
                for (Prayer item : prayerList.getItems()) {
                    if (item.description.equals(message)) {
                        targetPrayer = item;
                    }
                }
                if (targetPrayer != null) {
                    // The offset is bumped and saved under the list code, the same bookkeeping as
                    // a tap in the now list.
                    prayerList.setOffset(prayerList.getOffset() + 1);
                    SettingsStore settings = new SettingsStore(context);
                    settings.putString(prayerList.getCode(), String.valueOf(prayerList.getOffset()));

                    Intent intent = new Intent(this, PrayerContainer.class);
                    intent.putExtra("selectedNosach", prayerList.getCode());
                    intent.putExtra("selectedPrayer", targetPrayer.getTitle());
                    startActivity(intent);
                }
            }
        }
        else if ((message = originalIntent.getStringExtra("NotificationExtra")) != null && !message.isEmpty() && message.contains("ShowOmerExtraData")) {

            // The nusach comes from the TfilotDefaultNosach setting, with NONE mapped to EDOT; an
            // empty or unknown value makes valueOf throw and the method ends in onCreate's catch.
            Nusach targetNosach = Enum.valueOf(Nusach.class, store.getString("TfilotDefaultNosach"));
            if (targetNosach == Nusach.NONE) targetNosach = Nusach.EDOT;

            PrayerList prayerList = null;
            for (PrayerList item : AppTools.getPrayers()) {
                if (item.getNusach() == targetNosach) {
                    prayerList = item;
                }
            }
            if (prayerList != null) {
                Prayer targetPrayer = null;
                for (Prayer item : prayerList.getItems()) {
                    // The first description containing "omer" in any letter case is taken, for
                    // example "OmerSf" in the Sfard list.
                    if (item.description.toLowerCase().contains("omer")) {
                        targetPrayer = item;
                        break;
                    }
                }
                if (targetPrayer != null) {
                    prayerList.setOffset(prayerList.getOffset() + 1);
                    SettingsStore settings = new SettingsStore(context);
                    settings.putString(prayerList.getCode(), String.valueOf(prayerList.getOffset()));

                    Intent intent = new Intent(this, PrayerContainer.class);
                    intent.putExtra("selectedNosach", prayerList.getCode());
                    intent.putExtra("selectedPrayer", targetPrayer.getTitle());
                    // Removes the posted notification by id DateMode.OMER.ordinal(), which must
                    // equal the id it was posted with; failures are ignored and the page still
                    // opens.
                    try {
                        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(DateMode.OMER.ordinal());
                    }
                    catch (Exception ex) {

                    }
                    startActivity(intent);
                }
            }
        }

        // Checked after both branches, so a non-empty message is shown whether or not a prayer was
        // opened, unless an earlier step threw.
        String firebaseMessage = originalIntent.getStringExtra("FirebaseExtra");
        if (firebaseMessage != null && !firebaseMessage.isEmpty()) {
            AppTools.showReleaseInfo(this, getResources().getString(R.string.AdminMessageTitle), firebaseMessage);
        }
    }

    /**
     * Reapplies the locale that SplashScreen saved; called from onCreate and onResume. Failures
     * are logged and the screen keeps its current locale.
     */
    private void applyStoredLocale() {
        try {
            SplashScreen.applyLocale(SplashScreen.loadLocale(this), this);
        }
        catch (Exception e) {
            Log.e("Main", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Starts as typeThenTimeComparator; onResume swaps it according to the SortAllNosachim
     * setting, and loadNosachimOrder sorts with whichever it holds.
     */
    Comparator<PrayerList> nosachimComparator = AppTools.typeThenTimeComparator;

    /**
     * Loads each list's offset from the store key equal to its code and sorts the adapter. A
     * missing value gives 0; text that is not a number throws inside the per-list try, so that
     * list keeps its current offset and the rest still load. nosachimAdapter must be set.
     */
    private void loadNosachimOrder() {
        SettingsStore store = new SettingsStore(this);
        int offset;

        for (PrayerList prayerList : AppTools.getPrayers()) {
            try {
                String storedOffset = store.getString(prayerList.getCode());
                offset = storedOffset.isEmpty() ? 0 : Integer.parseInt(storedOffset);
                prayerList.setOffset(offset);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        nosachimAdapter.sort(nosachimComparator);
    }

    /**
     * The negative button has no listener and only closes the dialog; the positive one finishes
     * this activity. The dialog is cancelable, so back or an outside tap also dismisses it.
     */
    protected void showExitDialog()
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setNegativeButton(getResources().getString(R.string.Stay),
                null);
        builder.setPositiveButton(getResources().getString(R.string.Exit),
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which)
                    {
                        finish();
                    }
                });

        builder.setCancelable(true);
        builder.setIcon(getResources().getDrawable(R.drawable.ic_exit_icon));
        builder.setTitle(getResources().getString(R.string.ExitDialogTitle));
        builder.setMessage(getResources().getString(R.string.ExitDialogMessage));

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Every id, known or not, closes the drawer and returns true, so the item counts as
        // handled.
        int id = item.getItemId();

        String title = "";
        String message = "";
        String link = "";

        switch (id) {
            case R.id.menu_donate:
                AppTools.openLink(this, Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=PAYPAL_BUTTON_ID"));
                break;

            case R.id.menu_contact_us:
                AppTools.sendEmail(this);
                break;

            case R.id.menu_facebook:
                AppTools.openLink(this, Uri.parse("https://www.facebook.com/examplepage"));
                break;

            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;

            case R.id.nav_share:
                title = getResources().getString(R.string.share_the_app);
                message = getResources().getString(R.string.shre_the_app_subject_short);
                // subject is declared in this case; the two store cases below assign it before
                // use, which compiles because all cases share the switch's single block scope.
                String subject = getResources().getString(R.string.shre_the_app_subject);
                link = "https://play.google.com/store/apps/details?id=com.talrorix.siduronandroid";
                AppTools.shareText(this, title, message, subject, Uri.parse(link));
                break;

            case R.id.nav_apps_store:
                AppTools.openPlayStore(this);
                break;

            case R.id.nav_windows_apps_store:
                title = getResources().getString(R.string.share_the_app);
                message = getResources().getString(R.string.share_the_windows_app_subject);
                subject = getResources().getString(R.string.share_the_windows_app_subject);
                link = "https://www.microsoft.com/store/apps/WINDOWS_APP_ID";
                AppTools.shareText(this, title, message, subject, Uri.parse(link));
                break;

            case R.id.nav_windows_apps_store_DayTimes:
                title = getResources().getString(R.string.share_the_app);
                message = getResources().getString(R.string.share_the_windows_dayTimes_app_subject);
                subject = getResources().getString(R.string.share_the_windows_dayTimes_app_subject);
                link = "https://www.microsoft.com/store/apps/WINDOWS_DAYTIMES_APP_ID";
                AppTools.shareText(this, title, message, subject, Uri.parse(link));
                break;

            case R.id.nav_forum:
                link = "https://community.example/forum";
                AppTools.openLink(this, Uri.parse(link));
                break;

            default:
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise more than two running tasks means a normal
        // back, and two or fewer means asking through showExitDialog; the exit icon is refreshed
        // after either path.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }
        else
        {
            if (((ActivityManager) context.getSystemService(ACTIVITY_SERVICE)).getRunningTasks(Integer.MAX_VALUE).size() > 2) {
                super.onBackPressed();
            }
            else {
                showExitDialog();
            }
        }
        updateExitIcon(exitButton);
    }

    /**
     * Builds the screen in dependency order: context and locale, fonts and settings, the drawer
     * and its widgets, toolbar text, tabs, the two list views, then the prayer lists and the
     * refresh thread, and last the default-nosach and intent handling that rely on the adapters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Set before any call that reads context, including the AppTools helpers below and the
        // toggles used later.
        context = this;

        applyStoredLocale();

        try{
            // Shows the autostart dialog when AppTools' device check passes; a failure is logged
            // with its message and does not stop onCreate.
            if (AppTools.isXiaomi() && context != null) {
                AppTools.showAutoStartDialog(context);
            }

        } catch (Exception e) {
            Log.w("Xiaomi check=====::", e.getMessage());
            e.printStackTrace();
        }

        // Only a first value; startRefreshThread replaces it with the tfilot default list.
        currentNosach = AppTools.getMyDefaultPrayer(context);

        try {
            // A TEXT extra of "update" opens the app store page; any other non-empty text is shown
            // in an info dialog. Errors here are ignored.
            String releaseText = getIntent().getStringExtra("TEXT");
            if (releaseText != null && !releaseText.isEmpty()) {
                switch(releaseText) {
                    case "update":
                        AppTools.openPlayStore(context);
                        break;
                    default: //Show info dialog
                        AppTools.showInfoDialog(context, "", releaseText);
                }
            }
        }
        catch (Exception ex) {

        }

        // Fonts are loaded before the title, toolbar and exit button below use them.
        fontLoader = new FontLoader(this);
        stamFont = fontLoader.loadFont(FontType.STAM_FONT);
        segoeFont = fontLoader.loadFont(FontType.SEGOE_FONT);
        dragonFont = fontLoader.loadFont(FontType.DRAGON_FONT);
        fontLoader.loadFont(FontType.SHOFAR_FONT);

        settings = new SettingsStore(context);
        // The setting stores booleans as text, so only the exact string "true" brings up the
        // notification-policy prompt.
        if (settings.getString("PrayerInSilent").equals(String.valueOf(true))) {
            SplashScreen.showNotificationPolicyPrompt(this);
        }
        SplashScreen.showReleaseInfo(this, settings, false);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);

        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                try {
                    // slideOffset is 0 only when the drawer is fully closed, so closing collapses
                    // all widgets and any opening movement expands the pinned ones; this runs on
                    // every slide step, so expand is called repeatedly while dragging.
                    if (slideOffset == 0) {
                        //Collapse all panels

                        if (timesWidget != null) timesWidget.collapse();
                        if (weatherWidget != null) weatherWidget.collapse();
                        if (compassWidget != null) compassWidget.collapse();
                    }
                    else if (slideOffset != 0) {

                        boolean timesPinned = timesWidget != null ? timesWidget.getIsPinned() : false;
                        boolean weatherPinned = weatherWidget != null ? weatherWidget.getIsPinned() : false;
                        boolean compassPinned = compassWidget != null ? compassWidget.getIsPinned() : false;

                        if (timesWidget != null && timesPinned) timesWidget.expand();
                        if (weatherWidget != null && weatherPinned ) weatherWidget.expand();
                        if (compassWidget != null && compassPinned) compassWidget.expand();
                    }
                    // Passing the call on keeps the toggle's indicator animation in step;
                    // exceptions from the widgets are swallowed so the drawer still moves.
                    super.onDrawerSlide(drawerView, slideOffset);
                }
                catch (Exception e) {

                }

            }
        };

        // syncState aligns the toggle's indicator with the drawer's current open state.
        toggle.syncState();
        drawer.setVerticalScrollBarEnabled(false);
        // The toggle must receive drawer events for its onDrawerSlide override to run.
        drawer.setDrawerListener(toggle);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        appFullNameText = navigationView.getHeaderView(0).findViewById(R.id.navHeaderAppFullame);
        versionText = navigationView.getHeaderView(0).findViewById(R.id.navHeaderAppVersion);
        navContainer = navigationView.getHeaderView(0).findViewById(R.id.navMainContainer);

        navigationView.setVerticalScrollBarEnabled(false);

        // One LayoutParams object is shared by all three widgets, so the margins set before the
        // weather widget apply to the other two as well.
        LinearLayout.LayoutParams widgetParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        try {
            weatherWidget = new WeatherWidget(this);
            widgetParams.setMargins(0,2,0,2);
            weatherWidget.setLayoutParams(widgetParams);
            navContainer.addView(weatherWidget);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            timesWidget = new TimesWidget(this);
            timesWidget.setLayoutParams(widgetParams);
            navContainer.addView(timesWidget);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            compassWidget = new CompassWidget(this);
            compassWidget.setLayoutParams(widgetParams);
            navContainer.addView(compassWidget);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            HebrewDate hebDate = new HebrewDate(Calendar.getInstance(), this, SplashScreen.isInIsrael(context));
        }
        catch (Exception ignored) {

        }
        try {
            showAppVersion();
        }
        catch (Exception ignored) {
        }
        setTitle("");

        mainPageTitle = findViewById(R.id.MainPageTitle);
        mainPageTitle.setTypeface(dragonFont);

        updateToolbarDates();

        toolbar.setTitle(getResources().getString(R.string.app_name));

        exitButton = findViewById(R.id.ExitButton);
        exitButton.setTypeface(segoeFont);
        updateExitIcon(exitButton);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });

        // Tabs are set up before the list views are looked up; the lists sit inside the tab
        // contents.
        setupMainTabs();

        // These views must be found before buildPrayerLists and startRefreshThread, which attach
        // adapters to them.
        nosachimList = findViewById(R.id.NosachimView);
        nowList = findViewById(R.id.NowView);
        nowListTitle = findViewById(R.id.NowListTitle);

        buildPrayerLists();
        // Does the first refresh and creates nowAdapter on this thread, then starts the 20-second
        // refresh worker.
        startRefreshThread();

        try {
            initSiduronService();
        }
        catch (Exception ex) {
            Log.e("Missed settings error", ex.getMessage());
        }

        // Both settings are booleans read from text. UseMyDefaultNosach alone opens the default
        // nosach page; with IsNowDefaultNosachUsed also true, tab 1 (the now list) is selected
        // when it has at least one item; with UseMyDefaultNosach false nothing changes.
        boolean showNusachFromDefault = Boolean.parseBoolean(settings.getString("UseMyDefaultNosach"));
        boolean showNowFromDefault = Boolean.parseBoolean(settings.getString("IsNowDefaultNosachUsed"));
        if (showNusachFromDefault && !showNowFromDefault) {
            applyDefaultNosach();
        }
        else if (showNusachFromDefault && showNowFromDefault) {
            if (mainTabHost != null && nowList.getAdapter().getCount() > 0) {
                mainTabHost.setCurrentTab(1);
            }
        }
        try {
            // Runs last so the prayer lists exist; any exception, such as an unknown nusach name,
            // is ignored.
            handleLaunchIntent();
        }
        catch (Exception ignored) { }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu_settings is consumed here without action; action_exit reuses the exit button's
        // click, so both paths show the same dialog.
        int id = item.getItemId();

        switch (id) {

            case R.id.menu_settings:
                return true;

            case R.id.action_exit:
                if (exitButton != null) {
                    exitButton.performClick();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the widgets' background tasks and hides the compass, then pauses the refresh
        // thread by clearing refreshing; the thread itself keeps running.
        if (timesWidget != null) {
            timesWidget.cancelTasks();
        }
        if (weatherWidget != null) {
            weatherWidget.cancelTask();
        }

        if (compassWidget != null) {
            compassWidget.hideCompassView();
        }

        if (refreshThread != null) {
            refreshing = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends the refresh thread, so it no longer holds this screen.
        if (refreshThread != null) {
            refreshThread.interrupt();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        try {
            if (settings == null) {
                settings = new SettingsStore(this);
            }

            // Setting text "true" picks typeThenTimeComparator; anything else, including an unset
            // value, picks timeDescComparator.
            nosachimComparator = settings.getString("SortAllNosachim").equals("true") ?
                    AppTools.typeThenTimeComparator : AppTools.timeDescComparator;

            if (nosachimAdapter != null) {
                nosachimAdapter.sort(nosachimComparator);
            }
            updateToolbarDates();
            refreshing = true;
            // After onCreate the thread is still alive, so this branch is skipped and setting
            // refreshing resumes it; the whole block sits in a try that swallows exceptions.
            if (refreshThread != null && !refreshThread.isAlive()) {
                refreshThread.start(); //resuming for refresh thread
            }
        }
        catch (Exception ex) {
        }

        applyStoredLocale();
        loadNosachimOrder();
        // Rebuilds the nosach adapter and click listener over the same static list;
        // setupNosachimList calls loadNosachimOrder again, so offsets are reread and the list is
        // re-sorted with the current comparator.
        setupNosachimList();
    }
}
