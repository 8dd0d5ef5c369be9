/*
 * Background service that runs two polling loops and keeps the app's notifications and launcher
 * shortcuts current. onCreate marks the service as running, starts a one-shot weather fetch,
 * refills the static list of settings that still need a value and creates the Omer notification
 * channel. Each onStartCommand replaces the main loop, which runs every 125 s. That loop posts a
 * single notification naming the settings still at their unset values, rebuilds the dynamic
 * shortcuts from the visible prayer times, and starts or interrupts a second loop. The second loop
 * runs every 60 s and posts the Omer-count notification once per cutoff period. That period is
 * tracked through the last show time stored in settings and a cutoff taken from cached weather
 * data. onDestroy interrupts both loops and sends a broadcast, and onTaskRemoved schedules a
 * restart.
 */
package com.talrorix.siduronandroid.Model.Services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import app.obnolix.CalcZone;
import app.obnolix.DateMode;
import app.obnolix.GeoLocation;
import app.obnolix.HebrewDate;
import app.obnolix.LabeledValue;
import app.obnolix.Prayer;
import app.obnolix.PrayerList;
import app.obnolix.SettingsStore;
import app.obnolix.WeatherData;
import app.obnolix.WeatherFetcher;
import app.obnolix.ZmanType;
import app.obnolix.ObnolixCalendar;
import app.prayer.util.AppTools;

import com.talrorix.siduronandroid.Control.SettingsActivity;
import com.talrorix.siduronandroid.Control.SplashScreen;
import com.talrorix.siduronandroid.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SiduronService extends Service {

    /**
     * Written by weatherThread. times holds the fetch result, and both flags become true only when
     * that result is non-null.
     */
    protected WeatherData times = null;
    protected boolean timesLoaded;
    protected boolean timesReady;
    /**
     * Set by weatherThread only when "TimesAutoLocation" is enabled and no location is set yet.
     * Otherwise it stays null and is passed to the fetch as null.
     */
    protected GeoLocation location = null;
    /**
     * Static lists outlive any one service instance. onCreate refills pendingChecks each time it
     * runs.
     */
    private static ArrayList<LabeledValue> pendingChecks = new ArrayList<>();
    /**
     * Filled through addListener, which appends without a duplicate check, so the same listener
     * added twice is held twice.
     */
    private static ArrayList<PrayerList> listeners = new ArrayList<>();
    /**
     * True from onCreate until onDestroy; shared by every instance because it is static.
     */
    private static boolean running = false;

    /**
     * Both loop threads are replaced on each onStartCommand, and the interrupt ends the previous
     * loop while it is sleeping.
     */
    Thread omerThread = null;
    Thread loopThread = null;
    private Thread weatherThread;

    /**
     * The service itself, captured so the anonymous Runnables can pass a Context.
     */
    final Context appContext = this;

    public static void addListener(PrayerList listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Returns the live static list, so any change a caller makes is seen by the service loop.
     */
    public static ArrayList<LabeledValue> getPendingChecks() {
        return pendingChecks;
    }

    /**
     * The weather thread is only built here; onCreate starts it. A Thread can be started once, so
     * each service instance fetches weather a single time.
     */
    public SiduronService() {
        super();
        weatherThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        SettingsStore settings = new SettingsStore(appContext);
                        WeatherFetcher weatherFetcher = new WeatherFetcher();
                        String unit = settings.getString("TempUnit");
                        // isSettingEnabled treats a stored "true" in any letter case as enabled.
                        if (isSettingEnabled(appContext, "TimesAutoLocation")) {
                            if (location == null) {
                                try {
                                    Location currentLocation = AppTools.getLocation(appContext);
                                    // If getLocation returns null, a fixed named location with
                                    // altitude 0 is used. If it throws, location stays null.
                                    location = currentLocation != null ? new GeoLocation("", currentLocation.getLatitude(), currentLocation.getLongitude(), currentLocation.getAltitude(), false) : new GeoLocation("Jerusalem", 31.771959, 35.217018, 0, false);
                                }
                                catch (Exception ignore){

                                }
                            }
                        }
                        times = weatherFetcher.fetch(location, unit != "" ? unit : "metric");
                        // Failed fetches leave both flags false rather than raising.
                        timesLoaded = times != null;
                        timesReady = timesLoaded;
                    }
                }
        );
    }

    /**
     * Decides whether the Omer notification is due: 1 when nothing has been shown yet or today's
     * day-of-month is later than the last show's, and -1 when it is earlier. On the same day,
     * compareDates decides using the nightfall cutoff. For example, last shown on the 10th and now
     * the 11th gives 1.
     */
    private int compareOmerDate(Date lastShowTime) {
        if (lastShowTime == null)
            return 1;
        if (lastShowTime != null) {
            Calendar currentCalendar = Calendar.getInstance();
            Calendar timeCalendar = Calendar.getInstance();
            timeCalendar.setTime(lastShowTime);
            WeatherData data = null;
            try {
                // A failed or missing load is ignored, and the fixed cutoff below is kept.
                data = AppTools.loadWeather(this, "TimesWidget");
            }
            catch (Exception ignore){

            }
            // These defaults apply when no weather data is cached. They are then replaced by
            // ObnolixCalendar's getStars() time.
            int cutoffHour = 19, cutoffMinutes = 50;
            if(data != null) {
                // Derives the cutoff from the cached sunrise, sunset, time and place name in the
                // local time zone; getStars() supplies the hour and minute.
                ObnolixCalendar calendar = new ObnolixCalendar(data.sys.sunrise, data.sys.sunset, data.main.time, data.name, TimeZone.getDefault(), CalcZone.NORMAL);
                cutoffHour = calendar.getStars().hours;
                cutoffMinutes = calendar.getStars().minutes;
            }
            if(currentCalendar.get(Calendar.DAY_OF_MONTH) > timeCalendar.get(Calendar.DAY_OF_MONTH))
                return 1;
            else if(currentCalendar.get(Calendar.DAY_OF_MONTH) < timeCalendar.get(Calendar.DAY_OF_MONTH))
                return -1;
            else
            return compareDates(currentCalendar.getTime(), timeCalendar.getTime(), cutoffHour, cutoffMinutes);
        } else
            return 0;
    }

    /**
     * Walks the static pendingChecks and keeps a check pending while its stored setting still
     * equals the check's unset value; the others are dropped from the list. The labels of checks
     * still pending are joined with ", " and posted through buildSettingsNotification. It returns
     * null when none remain, and the main loop then tries again on its next pass.
     */
    private Notification buildPendingSettingsNotification(){
        if(pendingChecks != null) {
            SettingsStore settings = new SettingsStore(getBaseContext());
            ArrayList<LabeledValue> pendingsToRemove = new ArrayList<>();
            String pendings = "";
            for (LabeledValue v : pendingChecks) {
                boolean stillPending = false;
                if(v.getValue() instanceof Boolean){
                    // Boolean checks compare the stored string, parsed as a boolean, with the
                    // check's unset value. A missing or non-"true" string parses as false.
                    stillPending = Boolean.valueOf(Boolean.parseBoolean(settings.getString(v.getName()))) == v.getValue();
                }
                else if(v.getValue() instanceof String) {
                    // String checks stay pending while the stored string equals the unset value,
                    // which is "" for the checks added in onCreate.
                    stillPending = v.getValue().equals(settings.getString(v.getName()));
                }
                if (stillPending)
                    pendings += getApplication().getBaseContext().getResources().getString(v.getCode()) + ", ";
                else
                    pendingsToRemove.add(v);
            }
            // Removals are applied after the loop because removing from pendingChecks inside its
            // for-each would throw ConcurrentModificationException.
            for (LabeledValue v : pendingsToRemove) {
                pendingChecks.remove(v);
            }
            String title = getApplication().getBaseContext().getResources().getString(R.string.NeedToSetSomthing);
            // Strips the trailing separator. Labels "A" and "B" build "A, B, ", which trims to "A,
            // B," and is cut to "A, B".
            if(pendings.trim().endsWith(",")) {
                pendings = pendings.trim();
                pendings = pendings.substring(0, pendings.lastIndexOf(','));
            }
            // If there is something to notify the customer about, continue!
            if (!pendings.isEmpty()) {
                return buildSettingsNotification(title, pendings);
            }
            // I don't have anymore pending settings to set...
            else{
                return null;
            }
        }
        return null;
    }

    /**
     * Posts the notification as well as returning it. It always uses id
     * DateMode.DEFAULT.ordinal(), so a new post replaces the previous settings notification. A tap
     * opens SettingsActivity with "NewSettingToSet" set to true.
     */
    private Notification buildSettingsNotification(String title, String pendings){
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        settingsIntent.setAction("com.talrorix.siduronandroid.default_notification_done");
        settingsIntent.putExtra("NewSettingToSet", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                settingsIntent, PendingIntent.FLAG_ONE_SHOT);
        String settingsLabel = getApplication().getBaseContext().getResources().getString(R.string.action_settings);

        Notification notification = new Notification.Builder(this).setVibrate(new long[]{2000}).setContentTitle(title)
                .setContentText(pendings).setSmallIcon(R.drawable.ic_notification_icon)
                .setContentIntent(pendingIntent).setAutoCancel(true).build();

        // On Android N and later the notification is rebuilt with an extra Settings action button
        // that fires the same PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Notification.Action settingsActivationNotificationAction = new Notification.Action(
                    R.drawable.ic_settings_icon, settingsLabel, pendingIntent);
            notification = new Notification.Builder(this).setVibrate(new long[]{2000}).setContentTitle(title)
                    .setContentText(pendings).setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentIntent(pendingIntent).setActions(settingsActivationNotificationAction).setAutoCancel(true).build();
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(DateMode.DEFAULT.ordinal(), notification);
        // The caller stores this to know that the notification has already been posted.
        return notification;
    }

    /**
     * Maps the nusach setting to the text prefix used by readTextForDate; for example "Sfard"
     * lowercases to "sfard" and gives "Sf", while "edot" and unknown values give "". The
     * notification is posted only when that text is non-blank. It stays in the shade after a tap
     * and offers a remind-later action that broadcasts to MyBroadcastReceiver. After posting, the
     * current time is stored in the format checkOmerNotification parses.
     */
    private void showOmerNotification(HebrewDate today, SettingsStore settings) {
        String startLetters = "";
        switch(settings.getString("TfilotDefaultNosach").toLowerCase()) {
            case ("ashkenaz"):
                startLetters = "Ash";
                break;
            case ("edot"):
                break;
            case ("sfard"):
                startLetters = "Sf";
                break;
            case ("teiman"):
                startLetters = "Tm";
                break;
            default:
                startLetters = "";
        }
        String omerDesc = AppTools.readTextForDate(this, today, startLetters);
        String title = getResources().getString(R.string.app_name) + " - " +  getResources().getString(R.string.omer_notification_title);
        if(!omerDesc.trim().equals("")) {
            Intent intentViewTfila = new Intent(this, SplashScreen.class);
            intentViewTfila.putExtra("NotificationExtra", "ShowOmerExtraData");
            PendingIntent viewOmerTfilaPendingIntent = PendingIntent.getActivity(this, 0,
                    intentViewTfila, PendingIntent.FLAG_ONE_SHOT);

            Intent remindLaterIntent = new Intent( this, MyBroadcastReceiver.class );
            remindLaterIntent.setAction("com.talrorix.siduronandroid.remind_me_omer_later");
            remindLaterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The extra is keyed by the enum name DateMode.OMER.name() with value 0.
            remindLaterIntent.putExtra(DateMode.OMER.name(), 0);
            PendingIntent pendingIntentRemindLater = PendingIntent.getBroadcast( this, 0,
                    remindLaterIntent, 0 );

            Notification omerNotification = new Notification.Builder(this).setVibrate(new long[]{1000}).setContentTitle(title)
                    .setContentText(omerDesc).setSmallIcon(R.drawable.omer_notification_icon)
                    .setContentIntent(viewOmerTfilaPendingIntent).setStyle(new Notification.BigTextStyle().bigText(omerDesc))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .addAction(R.drawable.ic_remind_me_later, getResources().getString(R.string.remind_me_later), pendingIntentRemindLater)
                    .setAutoCancel(false).build();
            // From Android O a notification needs a channel, so the notification is rebuilt on the
            // DateMode.OMER channel that onCreate creates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                omerNotification = new Notification.Builder(this, DateMode.OMER.name()).setVibrate(new long[]{1000}).setContentTitle(title)
                        .setContentText(omerDesc).setSmallIcon(R.drawable.omer_notification_icon)
                        .setContentIntent(viewOmerTfilaPendingIntent).setStyle(new Notification.BigTextStyle().bigText(omerDesc))
                        .setPriority(Notification.PRIORITY_HIGH)
                        .addAction(R.drawable.ic_remind_me_later, getResources().getString(R.string.remind_me_later), pendingIntentRemindLater)
                        .setAutoCancel(false).build();
            }
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(DateMode.OMER.ordinal(), omerNotification);
            if (settings == null)
                settings = new SettingsStore(this);
            try {
                // Writing the time after posting is what makes the next check see this display as
                // the last one and wait for the next cutoff.
                settings.putString("ShowOmerNotificationsLastShowTime", AppTools.formatDate(Calendar.getInstance().getTime(), "HH:mm yyyy-MM-dd"));
            } catch (Exception ex) {
                throw ex;
            }
        }
    }

        /**
         * Runs only on Android N_MR1 and later. It builds two fixed link shortcuts, then adds up
         * to four shortcuts for visible prayer times, each opening SplashScreen with the prayer's
         * description. The whole set is then handed to ShortcutManager. currentList carries the
         * last default prayer list between calls to detect a change.
         */
        private void updateShortcuts(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcuts = new ArrayList<>();
            ShortcutInfo donateShortCutInfo = new ShortcutInfo.Builder(this, "id" + 0)
                    .setShortLabel(getApplicationContext().getResources().getString(R.string.action_donate_short))
                    .setLongLabel(getApplicationContext().getResources().getString(R.string.action_donate))
                    .setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.donate_icon))
                    .setIntent(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_HOSTED_BUTTON_ID")))
                    .build();
            shortcuts.add(donateShortCutInfo);
            ShortcutInfo goToTheStoreShortCutInfo = new ShortcutInfo.Builder(this, "id" + 1)
                    .setShortLabel(getApplicationContext().getResources().getString(R.string.go_to_the_store_short))
                    .setLongLabel(getApplicationContext().getResources().getString(R.string.go_to_the_store))
                    .setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.update_icon))
                    .setIntent(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.talrorix.siduronandroid")))
                    .build();
            shortcuts.add(goToTheStoreShortCutInfo);
            PrayerList list = AppTools.getTfilotDefaultPrayer(this.getApplicationContext());
            boolean needToUpdate = false;
            if (list != null){
                // needToUpdate is true only when an earlier list existed and the new one differs,
                // so the first call never clears the existing shortcuts.
                needToUpdate = currentList != null && list != null && list.equals(currentList) == false;
                currentList = list;
            }
            //If the list is initialized or has items.
            if(currentList != null || (AppTools.getVisibleTimes() != null && AppTools.getVisibleTimes().size() > 0)) {
                //Shortcuts for prayer-times.
                ObnolixCalendar calendar = null;
                try {
                    // Failures while loading weather leave calendar null, and every prayer
                    // shortcut then gets the clock icon.
                    WeatherData data = AppTools.loadWeather(getApplicationContext(), "TimesWidget");
                    if(data != null) {
                        calendar = new ObnolixCalendar(data.sys.sunrise, data.sys.sunset, Calendar.getInstance(), "Location", TimeZone.getDefault(), CalcZone.NORMAL);
                    }
                }
                catch (Exception ignore){

                }
                // Counts the prayer shortcuts added; the loop stops after the fourth one, whose
                // ids are "0" to "3".
                int i = 0;
                for(Prayer p : AppTools.getVisibleTimes()){
                    // Only prayers whose from and until zmanim are both at or after Alot90 in
                    // ZmanType order get a shortcut.
                    if(p != null && p.getVisibleFrom().ordinal() >= ZmanType.Alot90.ordinal() && p.getVisibleUntil().ordinal() >= ZmanType.Alot90.ordinal()) {
                        //Does the prayer exist in the current region?
                        boolean doesTimeExists = calendar != null && p.getVisibleFrom().ordinal() >= ZmanType.Alot90.ordinal() && calendar.getEntry(p.getVisibleFrom()) != null && p.getVisibleUntil().ordinal() >= ZmanType.Alot90.ordinal() && calendar.getEntry(p.getVisibleUntil()) != null;
                        //If time is based on calculated times of the prayer. (If it is not clock image...)
                        boolean isTimeBased = doesTimeExists && (calendar.getEntry(p.getVisibleFrom()).getIcon() != R.mipmap.clock || calendar.getEntry(p.getVisibleUntil()).getIcon() != R.mipmap.clock);
                        // The clock icon is kept when a zman is missing from the calendar or when
                        // both entries themselves use the clock icon; otherwise the icon of the
                        // from entry is used.
                        int iconGenericId = R.mipmap.clock;
                        if (doesTimeExists && isTimeBased) {
                            iconGenericId = calendar.getEntry(isTimeBased ? p.getVisibleFrom() : p.getVisibleUntil()).getIcon();
                        }
                        // The "@@@" extra is the list's nusach and the prayer description joined
                        // by a comma; with no current list the nusach part is empty.
                        ShortcutInfo shortCutInfo = new ShortcutInfo.Builder(getApplicationContext(), "" + i)
                                .setShortLabel(p.getTitle())
                                .setLongLabel(p.getTitle() + " - " + (currentList == null ? "" : currentList.getTitle()))
                                .setIcon(Icon.createWithResource(getApplicationContext(), iconGenericId))
                                .setIntents(new Intent[]{new Intent(Intent.ACTION_MAIN, Uri.EMPTY, getApplicationContext(), SplashScreen.class)
                                        .putExtra("@@@", (currentList == null ? "" : currentList.getNusach()) + "," + p.description)})
                                .build();
                        shortcuts.add(shortCutInfo);
                        i++;
                        if (i >= 4){
                            break;
                        }
                    }
                }
                // Orders the shortcuts by id string. Digits sort before letters, so "0" to "3"
                // come ahead of "id0" and "id1".
                shortcuts.sort(new Comparator<ShortcutInfo>() {
                    @Override
                    public int compare(ShortcutInfo first, ShortcutInfo second) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
                            return first.getId().compareTo(second.getId());
                        }
                        return 0;
                    }
                });
                // Existing dynamic shortcuts are cleared only when the default prayer list has
                // changed.
                if (needToUpdate){
                    shortcutManager.removeAllDynamicShortcuts();
                }
                for (ShortcutInfo info : shortcuts) {
                    // setDynamicShortcuts replaces the app's whole set of dynamic shortcuts with
                    // this list.
                    shortcutManager.setDynamicShortcuts(shortcuts);
                }
            }
        }
    }

    /**
     * An empty stored time leaves lastShowTime null, which compareOmerDate treats as due (1). The
     * notification then shows right away.
     */
    private void checkOmerNotification(SettingsStore settings, HebrewDate today) {
        if (settings == null)
            settings = new SettingsStore(this);
        String lastShowValue = settings.getString("ShowOmerNotificationsLastShowTime");
        Date lastShowTime = null;
        // A parse failure is rethrown; the Omer loop catches it and tries again on the next tick.
        if(!lastShowValue.equals(""))
            try {
                lastShowTime = AppTools.parseDate(lastShowValue, "HH:mm yyyy-MM-dd");
            }
            catch (Exception ex){
                throw ex;
            }
        // Both 1 and -1 mean due. For example, with a 19:50 cutoff, a show at 18:00 today and a
        // check at 20:00 give 1, while a show at 20:00 and a check at 20:05 give 0 and nothing is
        // posted.
        if (compareOmerDate(lastShowTime) != 0) {
            WeatherData data = null;
            // These hour and minute values are the fallback when no weather is cached under
            // "TimesWidget". Otherwise the getStars() time from ObnolixCalendar is used.
            int cutoffHour = 19, cutoffMinutes = 50;
            try {
                // Unlike compareOmerDate, a load failure here is rethrown and ends this check.
                data = AppTools.loadWeather(this, "TimesWidget");
            }
            catch (Exception ex){
                throw  ex;
            }
            if(data != null) {
                ObnolixCalendar calendar = new ObnolixCalendar(data.sys.sunrise, data.sys.sunset, data.main.time, data.name, TimeZone.getDefault(), CalcZone.NORMAL);
                cutoffHour = calendar.getStars().hours;
                cutoffMinutes = calendar.getStars().minutes;
            }
            Calendar currentTime = Calendar.getInstance();
            // From the cutoff minute on the Omer count is taken for tomorrow's date, as compareDates
            // counts that minute as past the cutoff. With a 19:50 cutoff, 19:50 rolls to tomorrow.
            if(currentTime.getTime().getHours() > cutoffHour || (currentTime.getTime().getHours() == cutoffHour && currentTime.getTime().getMinutes() >= cutoffMinutes)){
                currentTime.add(Calendar.DAY_OF_MONTH, 1);
                // The date is rebuilt for tomorrow, so the text shown is the count that begins at
                // nightfall.
                today = new HebrewDate(currentTime, this, SplashScreen.isInIsrael(this));
            }
            showOmerNotification(today, settings);
        }
    }

    /**
     * Because && binds tighter than ||, the first test means "different weekday, or last show
     * before the cutoff and now at or after it", which returns 1. The reverse order returns -1,
     * and anything else returns 0. For example, with a 19:50 cutoff, a last show at 19:00 and a
     * current time of 19:55 give 1, while 19:55 and 20:10 give 0.
     */
    private int compareDates(Date curTime, Date lastShowTime, int cutoffHour, int cutoffMinutes) {
        if (lastShowTime!=null){
            if(curTime.getDay() != lastShowTime.getDay() || (lastShowTime.getHours() < cutoffHour || (lastShowTime.getHours() == cutoffHour && lastShowTime.getMinutes() < cutoffMinutes)) && (curTime.getHours() > cutoffHour || (curTime.getHours() == cutoffHour && curTime.getMinutes() >= cutoffMinutes))){
                return 1;
            }
            else
            if((curTime.getHours() < cutoffHour || (curTime.getHours() == cutoffHour && curTime.getMinutes() < cutoffMinutes)) && (lastShowTime.getHours() > cutoffHour || (lastShowTime.getHours() == cutoffHour && lastShowTime.getMinutes() >= cutoffMinutes))){
                return -1;
            }
        }
        return 0;
    }

    /**
     * Last default prayer list seen by updateShortcuts, kept between loop passes so a change can
     * be detected.
     */
    PrayerList currentList = null;
    private void checkOmerReminder() {
        SettingsStore settings = new SettingsStore(this);
        // Requires the exact string "true"; unlike isSettingEnabled, the letter case matters here.
        boolean settingIsOn = settings.getString("ShowOmerNotifications").equals(String.valueOf(true));
        HebrewDate today = new HebrewDate(Calendar.getInstance(), this, SplashScreen.isInIsrael(this));
        // The Omer check runs only when today.isOmerPeriod() holds.
        if (settingIsOn &&  today.isOmerPeriod())
            checkOmerNotification(settings, today);
    }

    /**
     * Returns true when the stored value equals "true" ignoring case, and also when context is
     * null.
     */
    protected boolean isSettingEnabled(Context context, String settingTitle){
        if (context != null){
            SettingsStore settingsStore = new SettingsStore(context);
            return settingsStore.getString(settingTitle).toLowerCase().equals("true");
        }
        else{
            return true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is meant to be started, not bound, so any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Callers use isRunning() to learn whether an instance is alive.
        running = true;
        weatherThread.start();
        // Clearing first keeps the checks from piling up in the static list when the service is
        // created again within the same process.
        pendingChecks.clear();
        // Two checks share the setting "IsDefaultNosachUsed" and differ only in label and view id.
        // The unset values are false, false, "" and "".
        pendingChecks.add(new LabeledValue("IsDefaultNosachUsed", R.string.DefaultNosachTitle, false, R.id.DefaultNosachSwitch));
        pendingChecks.add(new LabeledValue("IsDefaultNosachUsed", R.string.DefaultNosachListTitle, false, R.id.DefaultNosachTitle));
        pendingChecks.add(new LabeledValue("PrayerTextMarginWidth", R.string.ChoosePrayerTextMarginTitle, "", R.id.PrayerTextMarginTitle));
        pendingChecks.add(new LabeledValue("ImInIsrael", R.string.ImInIsraelTitle, "", R.id.PrayerTextMarginTitle));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String appName = getString(R.string.app_name);
                String fullAppName = getString(R.string.app_fullname);
                // The Omer channel must exist before showOmerNotification posts on it from Android
                // O onward.
                AppTools.createNotificationChannel(this, DateMode.OMER, appName, fullAppName, Color.CYAN, true, NotificationManager.IMPORTANCE_HIGH, false);
            }
        } catch (Exception mayIgnore) {
            // A failure to create the channel is printed and the service keeps running.
            mayIgnore.printStackTrace();
        }
    }

    @Override
    public void onDestroy(){
        running = false;
        // Interrupting the threads makes each loop return from its sleep and end.
        if (loopThread != null) loopThread.interrupt();
        if (omerThread != null) omerThread.interrupt();
        Intent intent = new Intent(this, MyBroadcastReceiver.class);
        // MyBroadcastReceiver receives this action whenever the service is destroyed.
        intent.setAction("com.talrorix.siduronandroid.siduron_service_destroyed");
        sendBroadcast(intent);
        Log.d("Siduron service", " onDestroy service");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checks the Omer reminder every 60 s. An interrupt during sleep ends the loop, which is
        // how the service loop stops it. A new call ends the previous Omer loop.
        if (omerThread != null) omerThread.interrupt();
        // The Omer task is built here but started by the main loop, and only inside the Omer
        // window.
        final Runnable omerTask =
                new Runnable() {
                    @Override
                    public void run() {
                        while (!Thread.interrupted()) {
                            try {
                                checkOmerReminder();
                                Log.w("Omer notifications", "Trying to notify about the Omer");
                            }
                            catch (Exception ex){

                            }
                            try {
                                Thread.sleep(60 * 1000);
                                Log.w("Siduron service", "Omer loop");
                            } catch (InterruptedException e) {
                                // Returning ends the task; the interrupt that cut the sleep is how
                                // the main loop and later calls stop it.
                                return;
                            }
                        }
                        if(Thread.interrupted()){
                            Log.w("Siduron service", "Omer task is now ended - interrupted!");
                        }
                    }
                };
        // Created but not started; the main loop starts it on its first pass when the date falls
        // in the window.
        omerThread = new Thread(omerTask);
        // Runs every 125 s until interrupted. Each onStartCommand call replaces the previous loop,
        // and onDestroy ends it.
        if (loopThread != null) loopThread.interrupt();
        loopThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Notification currentNotification = null;
                        // Ends only when the sleep below is interrupted.
                        while (true) {
                            // After one settings notification has been posted, currentNotification
                            // stays non-null, so this loop thread posts it at most once. A null
                            // result means nothing was pending, and the next pass tries again.
                            if(pendingChecks.size() > 0 && currentNotification == null) {
                                try {
                                    currentNotification = buildPendingSettingsNotification();
                                }
                                catch (Exception ex){

                                }
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                try {
                                    updateShortcuts();
                                }
                                catch (Exception ex){

                                }
                            }
                            HebrewDate today = new HebrewDate(Calendar.getInstance(), appContext);
                            // For example, month 2 on any day is inside the window, and month 3
                            // day 7 is outside it.
                            if(omerThread != null){
                                // Inside this getHebrewMonth()/getHebrewDay() window the Omer loop is
                                // started; outside it a running loop is interrupted.
                                if (((today.getHebrewMonth() == 1 && today.getHebrewDay() >= 15) || today.getHebrewMonth() == 2 || (today.getHebrewMonth() == 3 && today.getHebrewDay() <= 6))) {
                                    if (!omerThread.isAlive()) {
                                        // An ended thread cannot be started again, so a new one runs the task.
                                        if (omerThread.getState() == Thread.State.TERMINATED) omerThread = new Thread(omerTask);
                                        // Starting here, rather than when the thread is created,
                                        // keeps the 60 s Omer polling limited to the window.
                                        omerThread.start();
                                        Log.w("Siduron service", "Omer task started!");
                                    }
                                    else{
                                        Log.w("Siduron service", "Omer task is alive!");
                                    }
                                }
                                else{
                                    Log.w("Siduron service", "Omer not need to be started!");
                                    try {
                                        if (omerThread.isAlive()) {
                                            // The interrupt wakes the Omer loop from its sleep,
                                            // and it returns.
                                            omerThread.interrupt();
                                            Log.w("Siduron service", "Omer task was Interrupted!");
                                        }
                                        else{
                                            Log.w("Siduron service", "Omer task is already not alive!");
                                        }
                                    }
                                    catch (Exception ex){
                                        Log.e("Siduron service", "Error with Omer task starting.");
                                    }
                                }
                            }
                            else{
                                Log.w("Siduron service", "One of the date or the thread is null!");
                            }
                            try {
                                // 125 s between passes; an interrupt from onStartCommand or
                                // onDestroy ends this loop.
                                Thread.sleep(125 * 1000);
                                Log.w("Siduron service", "Service loop");
                            } catch (InterruptedException e) {
                                return;
                            }
                        }

                    }
                }
        );
        loopThread.start();
        AppTools.isXiaomi();
        // START_STICKY asks the system to recreate the service after it kills the process.
        return START_STICKY;
    }

    /**
     * When the app's task is removed, a one-shot alarm starts this service again 1 s later.
     * ELAPSED_REALTIME does not wake a sleeping device, so the restart can wait until the device
     * is awake.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(), SiduronService.class);
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(),1, restartServiceIntent,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
    }
}
