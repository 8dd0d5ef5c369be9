/*
 * Runs in the background and keeps an ongoing notification showing today's Hebrew date and the
 * current time entry from a day calendar. It uses three threads. The weather thread fetches
 * weather data every 10 minutes and saves it under "TimesWidget". The date thread creates the
 * notification and then refreshes it every 10 seconds from that saved data. A watchdog wakes every
 * 5 minutes and restarts the date thread when it is missing or has ended. A static running flag
 * gates all three loops and is cleared in onDestroy. Removing the app's task schedules a restart
 * of the service one second later.
 */
package com.talrorix.siduronandroid.Model.Services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;

import app.obnolix.CalcZone;
import app.obnolix.DateMode;
import app.obnolix.GeoLocation;
import app.obnolix.HebrewDate;
import app.obnolix.DateInfo;
import app.obnolix.SettingsStore;
import app.obnolix.WeatherData;
import app.obnolix.WeatherFetcher;
import app.obnolix.ZmanEntry;
import app.obnolix.ObnolixCalendar;
import app.prayer.util.AppTools;

import com.talrorix.siduronandroid.Control.SettingsActivity;
import com.talrorix.siduronandroid.R;

import java.util.Calendar;
import java.util.TimeZone;

public class DateNotificationService extends Service {

    public DateNotificationService()
    {
        // Weather refresh thread; it is built here and started in onCreate
        weatherThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends when the running flag is cleared or the thread is interrupted.
                while(!Thread.interrupted() && running)
                {
                    // Settings are read again on each pass, so a changed unit or location choice
                    // applies on the next fetch.
                    SettingsStore settings = new SettingsStore(serviceContext);
                    WeatherFetcher fetch = new WeatherFetcher();
                    String units = settings.getString("TempUnit");

                    // When automatic location is off, this pass does not touch timesLocation, and
                    // the fetch uses whatever value it already holds, which may be null.
                    if (isSettingEnabled(serviceContext, "TimesAutoLocation")) {
                        // The location is resolved only once. Later passes reuse timesLocation
                        // even if the device moves.
                        if (timesLocation == null) {
                            try {
                                // The device location is used when it is available. If it is not,
                                // a fixed fallback location named Jerusalem is used. If this
                                // throws, timesLocation stays null and the next pass tries again.
                                Location location = AppTools.getLocation(serviceContext);
                                if (location != null) {
                                    timesLocation = new GeoLocation("", location.getLatitude(), location.getLongitude(), location.getAltitude(), false);
                                } else {
                                    timesLocation = new GeoLocation("Jerusalem", 31.771959, 35.217018, 0, false);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }

                    if (units == "") {
                        units = "metric";
                    }

                    // Each fetch replaces the previous data; a null result clears both ready
                    // flags.
                    timesData = fetch.fetch(timesLocation, units);

                    if (timesData != null) {
                        timesReady = true;
                        timesLoaded = true;
                        try {
                            // The data is saved under "TimesWidget", and updateRemoteViews reloads
                            // it from there rather than reading the field.
                            AppTools.saveWeather(serviceContext, timesData, "TimesWidget");
                        } catch (Exception ex) {
                        }
                    } else {
                        timesReady = false;
                        timesLoaded = false;
                    }

                try
                {
                    // 600000 ms is 10 minutes between fetches.
                    Thread.sleep(600000);
                } catch (InterruptedException e) {
                    Log.w("DateNotify service", "Update weather interrupted :)");
                    // An interrupt during the sleep ends the weather thread for good; onCreate
                    // only starts it once.
                    return;
                } catch (Exception exx) {
                    exx.printStackTrace();
                }
                }
            }
        });
    }

    //region Properties

    private final LocalBinder binder = new LocalBinder();
    /**
     * Set in onCreate and cleared in onDestroy.
     */
    private static DateNotificationService instance;
    NotificationCompat.Builder builder;
    Notification notification;
    /**
     * Static flag shared by the weather loop, the date loop, the watchdog check and getInstance.
     * Both onCreate and startDateThread set it.
     */
    private static boolean running = false;

    /**
     * Returns null unless the running flag is set, even if an instance still exists.
     */
    public static DateNotificationService getInstance() {
        if (isRunning())
            return instance;
        else
            return null;
    }

    public static boolean isRunning() {
        return running;
    }

    private WeatherData timesData = null;
    private GeoLocation timesLocation = null;
    /**
     * Set together with timesLoaded by the weather thread after each fetch.
     */
    protected boolean timesReady;
    protected boolean timesLoaded;
    /**
     * The service itself, used as the Context from the worker threads.
     */
    final Context serviceContext = this;
    private Thread notifyThread = null;
    private Thread weatherThread;
    private Thread watchdogThread = null;
    /**
     * Created lazily on first use and then reused, with their contents rewritten on every update.
     */
    RemoteViews smallView;
    RemoteViews largeView;
    DateInfo dateInfo;
    ObnolixCalendar zmanCalendar = null;

    //endregion

//region Semi properties

    public class LocalBinder extends Binder {

    }

    //endregion

    //region Life cycle overrides

    @Override
    public IBinder onBind(Intent intent) {
        // LocalBinder declares no members, so a bound client gets nothing beyond the binder object
        // itself.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The flag is set before the weather thread starts, because its loop checks the flag and
        // would otherwise exit at once.
        running = true;
        instance = this;
        weatherThread.start();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = getString(R.string.app_name) + " " + getString(R.string.DayTimesTitle);
                String description = getString(R.string.app_fullname);

                // On Android 8 and later, this registers the low-importance channel keyed by
                // FIXED_DATE that the notification is posted under.
                AppTools.createNotificationChannel(this, DateMode.FIXED_DATE, name, description, 0, true, NotificationManager.IMPORTANCE_LOW, true);
            }
        }
        catch (Exception ex)
        {

        }

    }

    @Override
    public void onDestroy() {
        Log.w("DateNotify service", "date notification serv destroy");
        // Clearing running lets the update loops exit and makes getInstance return null. The
        // watchdog is interrupted, so it cannot start the date thread again.
        running = false;
        instance = null;
        if (watchdogThread != null) watchdogThread.interrupt();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Keeps (re)starting the date thread whenever it is missing or has stopped. Each call
        // replaces the previous watchdog, and an interrupt ends it.
        if (watchdogThread != null) watchdogThread.interrupt();
        watchdogThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {

                        Log.w("Date notification:==>>>", "initializing...");

                        // The date thread is restarted when there is none, when it has ended, or
                        // when the running flag is clear; startDateThread then sets the flag
                        // again.
                        if (notifyThread == null || !running || (notifyThread != null && !notifyThread.isAlive()))
                        {
                            startDateThread(serviceContext);
                        }

                        // 300000 ms is 5 minutes between checks.
                        Thread.sleep(300000);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    catch (Exception ex1)
                    {

                    }
                }
            }
        });
        watchdogThread.start();

        AppTools.isXiaomi();

        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, a one-shot alarm on the elapsed-realtime clock starts
        // the service again 1000 ms later. That clock type does not wake a sleeping device.
        Intent restartServiceIntent = new Intent(getApplicationContext(), DateNotificationService.class);
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }

    //endregion

    //region Notifications

    private void createNotification() {
        // Tapping the notification opens SettingsActivity with the NewSettingToSet extra.
        Intent resultIntent = new Intent (getApplicationContext(), SettingsActivity.class);
        resultIntent.setAction("com.talrorix.siduronandroid.default_notification_done");
        resultIntent.putExtra("NewSettingToSet", true);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);

        dateInfo = new HebrewDate(Calendar.getInstance(), this);
        // The status bar image is drawn from the Hebrew day and month text.
        Bitmap bm = AppTools.createTextImage(this, dateInfo.getHebrewDayText() + " " + dateInfo.getHebrewMonthText(), "BarDateIcon");
        int dayIcon = AppTools.getDayDrawable(dateInfo);

        updateRemoteViews(bm, resultPendingIntent, dateInfo);

        NotificationCompat.Builder plainBuilder = new NotificationCompat.Builder(this, DateMode.FIXED_DATE.name());
        plainBuilder.setSmallIcon(dayIcon);
        plainBuilder.setShowWhen(true);
        plainBuilder.setContentIntent(resultPendingIntent);
        plainBuilder.setCustomContentView(smallView);
        plainBuilder.setCustomBigContentView(largeView);
        plainBuilder.setOngoing(true);
        plainBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        plainBuilder.setAutoCancel(false);

        // The plain builder is kept on older versions. On Android 8 and later it is replaced by a
        // decorated custom-view builder with minimum priority, and builder keeps whichever one is
        // chosen so updateNotification can reuse it.
        builder = plainBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder decoratedBuilder = new NotificationCompat.Builder(this, DateMode.FIXED_DATE.name());
            decoratedBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            decoratedBuilder.setSmallIcon(dayIcon);
            decoratedBuilder.setContentIntent(resultPendingIntent);
            decoratedBuilder.setCustomContentView(smallView);
            decoratedBuilder.setCustomBigContentView(largeView);
            decoratedBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            decoratedBuilder.setOngoing(true);
            decoratedBuilder.setAutoCancel(false);

            builder = decoratedBuilder;
        }

        try {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notification = builder.build();
            AppTools.setMiuiCustomizedIcon(builder, notification);

            // Plain assignment replaces every flag that build() set, so FLAG_NO_CLEAR is the only
            // flag left on the notification.
            notification.flags = Notification.FLAG_NO_CLEAR;
            // The FIXED_DATE ordinal is used as the id everywhere in this class, so each later
            // post replaces this notification and stopDateThread cancels it.
            NotificationManagerCompat.from(serviceContext).notify(DateMode.FIXED_DATE.ordinal(), notification);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // On failure dateInfo is cleared, and the notification field may still be null, so the
            // next update calls createNotification again.
            dateInfo = null;
        }
    }

    /**
     * The date is rebuilt from the clock on every call, so with the 10-second loop a new day
     * appears within about 10 seconds.
     */
    private void updateNotification() {

        if (notification == null) createNotification();

        Intent resultIntent = new Intent(getApplicationContext(), SettingsActivity.class);
        resultIntent.setAction("com.talrorix.siduronandroid.default_notification_done");
        resultIntent.putExtra("NewSettingToSet", true);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);

        HebrewDate date = new HebrewDate(Calendar.getInstance(), this);
        dateInfo = date;
        Bitmap bm = AppTools.createTextImage(this, date.getHebrewDayText() + " " + date.getHebrewMonthText(), "BarDateIcon");
        int dayIcon = AppTools.getDayDrawable(date);

        updateRemoteViews(bm, resultPendingIntent, date);

        // Setting the icon on the stored notification only matters for the pre-Honeycomb path,
        // which posts that object itself.
        notification.icon = dayIcon;
        builder.setSmallIcon(dayIcon);
        builder.setCustomContentView(smallView);
        builder.setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setCustomBigContentView(largeView);
        }

        try {
            NotificationManagerCompat nm = NotificationManagerCompat.from(serviceContext);

            AppTools.setMiuiCustomizedIcon(builder, notification);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            {
                nm.notify(DateMode.FIXED_DATE.ordinal(), notification);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                // On API 11 and later, a fresh notification is built from the updated builder and
                // posted under the same id.
                nm.notify(DateMode.FIXED_DATE.ordinal(), builder.build());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            dateInfo = null;
        }
    }

    /**
     * Loads the saved weather data and builds an ObnolixCalendar from its sunrise, sunset and time
     * to find the current entry. It then writes the same date, entry and last-updated texts into
     * both the small and the large view.
     */
    private void updateRemoteViews(Bitmap bm, PendingIntent resultPendingIntent, DateInfo date) {
        if (smallView == null)
        {
            smallView = new RemoteViews(getPackageName(), R.layout.date_notification_small);
        }
        if (largeView == null)
        {
            largeView = new RemoteViews(getPackageName(), R.layout.date_notification_large);
        }

        try
        {
            // If loading throws, timesData keeps the value it had before.
            timesData = AppTools.loadWeather(this, "TimesWidget");
        } catch (Exception ex) {
        }

        ZmanEntry currentEntry = null;
        HebrewDate timesDate = null;
        if (timesData != null) {
            this.zmanCalendar = new ObnolixCalendar(timesData.sys.sunrise, timesData.sys.sunset, timesData.main.time, timesData.name, TimeZone.getDefault(), CalcZone.NORMAL);
            if (this.zmanCalendar != null) {
                this.zmanCalendar.findCurrentEntry();
                currentEntry = this.zmanCalendar.getCurrentEntry();
            }

            timesDate = new HebrewDate(timesData.main.time, serviceContext);
        }

        String currentEntryText;
        String lastUpdatedText = "";

        if (currentEntry != null) {
            currentEntryText = currentEntry.getTimeText();
        }
        else {
            // Without a current entry, the entry line shows an error string and the title stays
            // empty.
            currentEntryText = serviceContext.getResources().getString(R.string.date_notification_times_error_gps);
        }

        String currentEntryTitle = "";
        if (currentEntry != null) {
            currentEntryTitle = serviceContext.getResources().getString(currentEntry.titleId) + ": ";
        }
        if (timesDate != null) {
            lastUpdatedText = serviceContext.getResources().getString(R.string.LastUpdatedText) + ": " + timesDate.getHebrewDayText() + " " + timesDate.getHebrewMonthText();
        }

        // Green only when the saved data's Hebrew day and month both match today's and a current
        // entry was found. For example, data saved on the previous Hebrew day turns the entry line
        // and the updated line red, and the updated line names that earlier day.
        final int statusColor = (timesDate != null && timesDate.getHebrewDay() == date.getHebrewDay() && timesDate.getHebrewMonth() == date.getHebrewMonth() && currentEntry != null) ?
                serviceContext.getResources().getColor(R.color.darkGreen) : serviceContext.getResources().getColor(R.color.darkRed);

        largeView.setImageViewBitmap(R.id.large_notification_image, bm);
        largeView.setTextViewText(R.id.large_notification_dayofweek_text, "\u05d9\u05d5\u05dd " + date.getWeekdayName());
        largeView.setTextViewText(R.id.large_notification_year_text, date.getHebrewYearText());
        largeView.setTextViewText(R.id.large_notification_text_title, currentEntryTitle);
        largeView.setTextViewText(R.id.large_notification_text, currentEntryText);
        largeView.setTextViewText(R.id.large_notification_text_updated, lastUpdatedText);
        largeView.setTextColor(R.id.large_notification_text_updated, statusColor);
        largeView.setTextColor(R.id.large_notification_text, statusColor);


        smallView.setImageViewBitmap(R.id.small_notification_image, bm);
        smallView.setTextViewText(R.id.small_notification_dayofweek_text, "\u05d9\u05d5\u05dd " + date.getWeekdayName());
        smallView.setTextViewText(R.id.small_notification_year_text, date.getHebrewYearText());
        smallView.setTextViewText(R.id.small_notification_text_title, currentEntryTitle);
        smallView.setTextViewText(R.id.small_notification_text, currentEntryText);
        smallView.setTextViewText(R.id.small_notification_text_updated, lastUpdatedText);
        smallView.setTextColor(R.id.small_notification_text_updated, statusColor);
        smallView.setTextColor(R.id.small_notification_text, statusColor);

        // Both layouts' buttons use the same intent as the notification body.
        largeView.setOnClickPendingIntent(R.id.large_notification_button, resultPendingIntent);
        smallView.setOnClickPendingIntent(R.id.small_notification_button, resultPendingIntent);
    }

    //endregion

    //region Publics

    protected boolean isSettingEnabled(Context context, String setting) {
        if (context != null) {
            // Like readBooleanSetting in the widget: the stored string must equal "true" in any
            // letter case, and a null context counts as true.
            return new SettingsStore(context).getString(setting).toLowerCase().equals("true");
        } else {
            return true;
        }
    }

    /**
     * This setting must equal "true" exactly, with case mattering, unlike isSettingEnabled. When
     * it does, the method makes sure a date thread is alive and returns true only if it is. When
     * it does not, the method interrupts a live thread, clears dateInfo and returns false, and the
     * posted notification is left in place.
     */
    public boolean startDateThread(Context context) {

        if (new SettingsStore(context).getString("ShowDateNotifications").equals(String.valueOf(true)))
        {
            running = true;
            if (notifyThread == null || !notifyThread.isAlive())
            {
                // A new thread object is created when there is none or the last one has ended, as
                // an ended thread cannot be started again. The loop posts an update every 10
                // seconds while running is set.
                notifyThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            createNotification();
                        }
                        catch (Exception ex)
                        {
                            Log.e("DateNotify service", "Failed to init bar date");
                        }

                        while(running && !Thread.interrupted()) {
                            try {
                                updateNotification();
                                Thread.sleep(10000);
                                Log.w("DateNotify service", "Date Service loop");
                            } catch (InterruptedException e) {
                                Log.e("DateNotify service", "Date thread interrupted! :)");
                                return;
                            } catch (Exception exx) {
                                Log.w("date notification", "Failed to notify about date!!");
                            }
                        }
                    }
                }, "Siduron date at bar");
            }

            // Only a thread that has not started can be started here, which the block above
            // guarantees by replacing an ended one.
            if (notifyThread != null && !notifyThread.isAlive()) {
                notifyThread.start();
            }

            // A thread that has just been started is alive, so a successful start returns true.
            if (notifyThread.isAlive()){
                return true;
            }
        }
        else {
            if (notifyThread != null && notifyThread.isAlive()) {
                try {
                    notifyThread.interrupt();
                }
                catch (Exception ex)
                {

                }
                dateInfo = null;
            }
        }

        return false;
    }

    /**
     * Returns true when there is no live thread, or when the thread has ended or the interrupt was
     * seen, and the service stopped itself.
     */
    public boolean stopDateThread(Context context) {
        try {
            if (notifyThread != null && notifyThread.isAlive()) {
                notifyThread.interrupt();
                // Waits out an update in progress, so it cannot post the date again after the cancel.
                notifyThread.join();
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Cancels the notification under the same FIXED_DATE id that it was posted with.
                notificationManager.cancel(DateMode.FIXED_DATE.ordinal());
                dateInfo = null;

                // Once join returns the thread has ended, so this check passes and the service
                // stops itself.
                if (notifyThread.isInterrupted() || !notifyThread.isAlive()) {
                    stopSelf();
                    return true;
                }
            } else {
                return true;
            }
        }
        catch (Exception ex)
        {
            // Any exception, such as an InterruptedException from join, returns false without
            // stopping the service.
            return false;
        }
        return false;
    }

    //endregion
}
