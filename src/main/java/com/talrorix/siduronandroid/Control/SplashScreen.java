/*
 * Launch screen that fills in missing settings, applies the chosen display language, starts the
 * background services, then opens MainActivity and finishes itself. onCreate sets defaults and the
 * locale before inflating its layout, then either asks once how ShowGodNames should be set or goes
 * straight on. Either way, a runnable posted 300 ms later does the rest: it loads saved weather
 * into the shared times calendar, asks for location permissions, forwards selected launch extras
 * to MainActivity, and always finishes. The public static helpers share the displayLanguage code
 * and the timesCalendar field. They also build the gesture-guide, release-notes and
 * notification-policy dialogs, which keep their answers in SettingsStore under string keys.
 */
package com.talrorix.siduronandroid.Control;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.font.select.FontResolver;
import app.prayer.util.AppTools;
import app.obnolix.FontLoader;
import app.obnolix.FontType;
import app.obnolix.Nusach;
import app.obnolix.PrayerList;
import app.obnolix.RingerMode;
import app.obnolix.SettingsStore;
import app.obnolix.WeatherData;
import app.obnolix.ObnolixCalendar;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talrorix.siduronandroid.Model.Services.DateNotificationService;
import com.talrorix.siduronandroid.Model.Services.SiduronService;
import com.talrorix.siduronandroid.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SplashScreen extends AppCompatActivity {

    // 3 = device default, 1 = Hebrew, 0 = English
    private static int displayLanguage = 1;
    /**
     * Set to this in onCreate only after the settings and language steps.
     * requestPermissionsIfNeeded, the location wait loop and the dialogs in the startup runnable
     * all read it, so they must run after that assignment.
     */
    Activity activity = null;
    /**
     * Set to true only by onRequestPermissionsResult, for request codes 0, 1 or 2, and never reset
     * to false here. The location wait loop stops as soon as it is true.
     */
    Boolean permissionDenied = false;
    /**
     * Shared across the process and null at start. It is filled through setTimesCalendar during
     * startup when saved weather exists, and read through getTimesCalendar.
     */
    public static ObnolixCalendar timesCalendar;
    /**
     * Settings keys for the two gesture guides, holding "true" after OK and "false" after Remind
     * me later. The trailing digits are part of the key, so changing them stores answers under a
     * new key and leaves earlier answers under the old one.
     */
    private static final String showAutoScrollGestureGuideKey = "AutoScrollGestureGuide496";
    private static final String showTextSizeGestureGuideKey = "TextSizeGestureGuide473";

    /**
     * Exposes both private guide keys to other code, auto-scroll first and text size second.
     */
    public static final String[] gestureGuideKeys = new String[]
            {
                    showAutoScrollGestureGuideKey,
                    showTextSizeGestureGuideKey,
            };

    /**
     * Returns true when context is null. Otherwise it returns true only when the stored ImInIsrael
     * string equals "true", which initDefaultSettings writes as the first-run default.
     */
    public static boolean isInIsrael(Context context)
    {
        if (context != null)
            return new SettingsStore(context).getString("ImInIsrael").equals(String.valueOf(true));
        return true;
    }

    /**
     * Throws a plain Exception for a null context or a null locale, before touching any resources.
     */
    public static void applyLocale(Locale locale, Context context) throws Exception {

        if (context == null) {
            throw new Exception ("You can't use a null Context!!");
        }

        if (locale == null) {
            throw new Exception ("You can't use a null Locale!!");
        }


        // The Configuration returned by the resources is changed in place and then pushed back
        // with the current display metrics. Below API 17 nothing is set on it, so the update
        // reapplies the unchanged configuration.
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
            conf.setLayoutDirection(locale);
        }

        //apply the settings
        resources.updateConfiguration(conf, dm);
    }

    /**
     * Builds the auto-scroll guide but does not show it; the caller decides when. The message is
     * every line of the string array, each followed by a newline, so ["a","b"] gives "a\nb\n".
     * Since the dialog is not cancelable, back presses and outside touches do not close it. A
     * button press closes it and writes "true" or "false" under the auto-scroll key.
     */
    public static AlertDialog createAutoScrollGestureGuide(final Activity activity) {
        String strMsg = "";

        String[] introSlides = activity.getResources().getStringArray(R.array.Prayer_run_scroll_gesture_guide);
        for (int i = 0, il = introSlides.length; i < il; i++) {
            strMsg += introSlides[i] + '\n';
        }

        AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(activity);
        alertDlgBuilder.setCancelable(false);
        alertDlgBuilder.setMessage(strMsg);
        alertDlgBuilder.setTitle(activity.getResources().getString(R.string.Prayer_run_scroll_gesture_guide_title));
        alertDlgBuilder.setPositiveButton(activity.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                SettingsStore settings = new SettingsStore(activity);
                settings.putString(showAutoScrollGestureGuideKey, String.valueOf(true));
            }
        });
        alertDlgBuilder.setNegativeButton(activity.getResources().getString(R.string.RemindMeLater), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsStore settings = new SettingsStore(activity);
                settings.putString(showAutoScrollGestureGuideKey, String.valueOf(false));
            }
        });

        return alertDlgBuilder.create();
    }

    /**
     * Shows the release notes when the stored LastAppVersion is empty or differs from the
     * installed versionName, or when bForceShow is true. Any exception, including a missing
     * package, is only logged.
     */
    public static void showReleaseInfo(AppCompatActivity activity, SettingsStore settings, boolean bForceShow) {
        String versionName = "";
        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;

            if ((settings.getString("LastAppVersion").isEmpty()) || !(settings.getString("LastAppVersion").equals(versionName)) || bForceShow) {
                // The new version is stored before the dialog is built, so each version triggers
                // the notes once even if building the dialog fails afterwards.
                settings.putString("LastAppVersion", versionName);

                TextView textView = new TextView(activity);
                textView.setTextColor(activity.getResources().getColor(R.color.darkGreen));
                textView.setText(activity.getResources().getString(R.string.ReleaseTitle) + " " + versionName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }
                textView.setTextSize(25);
                textView.setTypeface(new FontLoader(activity).loadFont(FontType.ALEF_FONT), Typeface.BOLD);

                Typeface tfSegoe = new FontLoader(activity).loadFont(FontType.SEGOE_FONT);

                String tempText = "";

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                // The two branches differ only in the new-release icon, because
                // Activity.getDrawable needs API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.Close), null);
                    alertDialogBuilder.setInverseBackgroundForced(true);
                    alertDialogBuilder.setTitle(textView.getText());
                    alertDialogBuilder.setIcon(activity.getDrawable(R.drawable.ic_new_release_icon));
                } else {
                    alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.Close), null);
                    alertDialogBuilder.setInverseBackgroundForced(true);
                    alertDialogBuilder.setTitle(textView.getText());

                }

                // An empty message makes the dialog create its android.R.id.message view. The
                // release lines are appended to that view once the dialog is shown and the view
                // can be looked up.
                alertDialogBuilder.setMessage("");

                AlertDialog dlg = alertDialogBuilder.create();
                dlg.show();
                TextView messageText = (TextView) dlg.findViewById(android.R.id.message);
                messageText.setTypeface(tfSegoe);

                // Direction follows getDisplayLanguage(). Code 1 (Hebrew) gives right-to-left, and
                // every other code, including 3 for device default, gives left-to-right.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    messageText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

                    messageText.setTextLocale(Locale.getDefault());

                    if (getDisplayLanguage() == 1)
                    {
                        messageText.setTextDirection(View.TEXT_DIRECTION_RTL);
                    }
                    else
                    {
                        messageText.setTextDirection(View.TEXT_DIRECTION_LTR);
                    }
                }

                String [] releaseMessages = activity.getResources().getStringArray(R.array.ReleaseInfo);
                for (String message: releaseMessages)
                {
                    // Each line becomes the marker character, a space, the message and a newline.
                    // The marker is one char, so i is 1. For "Fix" the text is 6 chars: the
                    // typeface span covers indices 1 to 6, and the dark red and bold spans cover
                    // only index 0.
                    tempText = " " + message + '\n';
                    SpannableString textSpace =  new SpannableString(Character.toString('\uE10B') + tempText);
                    int i = Character.toString('\uE10B').length();
                    textSpace.setSpan(new TypefaceSpan("New Times Roman"), i, tempText.length() + i, 0);
                    textSpace.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.darkRed)), 0, i, 0);
                    textSpace.setSpan(new StyleSpan(Typeface.BOLD), 0, i, 0);
                    messageText.append(textSpace);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("ReleaseInfo", ex.getMessage());
        }
    }

    /**
     * Same construction as the auto-scroll guide, using the text-size string array and title and
     * writing under the text-size key.
     */
    public static AlertDialog createTextSizeGestureGuide(final Activity activity) {
        String strMsg = "";

        String[] introSlides = activity.getResources().getStringArray(R.array.Prayer_text_size_gesture_guide);
        for (int i = 0, il = introSlides.length; i < il; i++) {
            strMsg += introSlides[i] + '\n';
        }

        AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(activity);
        alertDlgBuilder.setCancelable(false);
        alertDlgBuilder.setMessage(strMsg);
        alertDlgBuilder.setTitle(activity.getResources().getString(R.string.Prayer_text_size_gesture_guide_title));
        alertDlgBuilder.setPositiveButton(activity.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                SettingsStore settings = new SettingsStore(activity);
                settings.putString(showTextSizeGestureGuideKey, String.valueOf(true));
            }
        });
        alertDlgBuilder.setNegativeButton(activity.getResources().getString(R.string.RemindMeLater), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsStore settings = new SettingsStore(activity);
                settings.putString(showTextSizeGestureGuideKey, String.valueOf(false));
            }
        });

        return alertDlgBuilder.create();
    }

    /**
     * Returns the code last set by loadLocale or initDefaultSettings (3, 1 or 0). Before either
     * runs it is 1.
     */
    public static int getDisplayLanguage(){
        return displayLanguage;
    }

    /**
     * Maps the stored DisplayLanguage string to a locale and also updates displayLanguage. "0"
     * gives code 3 and the device default locale, "1" gives code 1 and "he", and "2" gives code 0
     * and English.
     */
    public static Locale loadLocale(Context context) {
        String strDisplayLang = new SettingsStore(context).getString("DisplayLanguage");

        int languageIndex = -1;

        switch (strDisplayLang)
        {
            case "0": languageIndex = 0; break;
            case "1": languageIndex = 1; break;
            case "2": languageIndex = 2; break;
        }
        // Any other stored value, including an empty one, leaves languageIndex at -1, so
        // displayLanguage keeps its earlier code and the locale follows it.
        switch (languageIndex) {
            case 0:
                displayLanguage = 3;
                break;
            case 1:
                displayLanguage = 1;
                break;
            case 2: displayLanguage = 0; break;

        }

        Locale locale;
        if (displayLanguage == 3)
        {
            locale = Locale.getDefault();
        }
        else

            locale =  displayLanguage == 0
                    ? Locale.ENGLISH
                    : new Locale("he");

        return locale;
    }

    /**
     * Acts only on API 24 and above, and only while Do Not Disturb policy access is not granted.
     * In that case it shows a prompt that back presses and outside touches do not dismiss.
     */
    public static void showNotificationPolicyPrompt(final Activity activity)
    {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.N && !notificationManager.isNotificationPolicyAccessGranted()) {
            AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(activity);

            alertDlgBuilder.setTitle(activity.getResources().getString(R.string.permissionsRequestTitle));
            alertDlgBuilder.setMessage(activity.getResources().getString(R.string.NotificationPermissionsRequest));
            alertDlgBuilder.setPositiveButton(activity.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // OK sends the user to the system screen where policy access can be granted.
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    activity.startActivity(intent);

                }
            });
            alertDlgBuilder.setCancelable(false);
            alertDlgBuilder.setNegativeButton(activity.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // Cancel turns PrayerInSilent off, confirms with a toast and recreates the
                    // activity.
                    SettingsStore settings = new SettingsStore(activity);
                    settings.putString("PrayerInSilent", String.valueOf(false));
                    Toast.makeText(activity, "Silent mode canceled", Toast.LENGTH_SHORT).show();
                    activity.recreate();
                }
            });

            final Dialog policyDialog = alertDlgBuilder.create();
            policyDialog.show();
            try {
                policyDialog.wait();
            }
            catch (Exception ex){}
        }
    }

    /**
     * Null until a non-null calendar has been stored.
     */
    public static ObnolixCalendar getTimesCalendar() {
        return timesCalendar;
    }

    /**
     * Normalises and applies the display language without changing displayLanguage. Failures from
     * setAppLanguage are ignored.
     */
    private void applyDisplayLanguage() {



        SettingsStore settingsStore = new SettingsStore(this);

        String strDisplayLang = settingsStore.getString("DisplayLanguage");

        int languageIndex = -1;

        switch (strDisplayLang)
        {
            case "0": languageIndex = 0; break;
            case "1": languageIndex = 1; break;
            case "2": languageIndex = 2; break;
        }

        String language;


        // A stored "0", an empty value and an unknown value all become -1 or 0 here. They apply
        // the device language and write "0" back, so the next launch reads a valid value.
        switch (languageIndex) {
            case 0:
            case -1:
                language = Locale.getDefault().getLanguage();
                settingsStore.putString("DisplayLanguage", "0");
                break;
            // "1" and "2" are written back unchanged and applied as Hebrew and English.
            case 1:
                settingsStore.putString("DisplayLanguage", "1");
                language = "he";
                break;
            case 2:

                settingsStore.putString("DisplayLanguage", "2");
                language = Locale.ENGLISH.getLanguage();
                break;
                default:
                    language = Locale.getDefault().getLanguage();
                    settingsStore.putString("DisplayLanguage", "0");

        }
        try {
            setAppLanguage(language);
        }
        catch (Exception ex){}
    }

    /**
     * Requests coarse location, fine location and INTERNET under request code 3, then waits in
     * one-second sleeps. The wait ends when all three are granted, when permissionDenied is set,
     * or when the countdown expires while fine location is denied.
     */
    private void requestLocationPermission() {

        try {
            Runnable l = new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    try {

                        int count = 10;

                        requestPermissionsIfNeeded(new String[]{
                                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.INTERNET,


                        }, 3);
                        // Wait until the permissions are granted, denied, or the countdown runs out with fine location denied
                        while (!permissionDenied
                                && !(
                                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                        && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                        && ContextCompat.checkSelfPermission(activity, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                        ))
                            try {
                                Thread.sleep(1000);
                                // count is post-decremented. The test therefore matches from the
                                // eleventh pass on, about eleven seconds in, and ends the wait
                                // while fine location is denied, also when only coarse
                                // (approximate) location was granted.
                                if ((count-- <= 0) && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)
                                    break;

                            } catch (Exception e) {
                            }

                        // Only on API 21 and above, a device that reports no GPS hardware gets an
                        // informational dialog with a plain OK button.
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                && !(activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS))) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(getResources().getString(R.string.AllowGpsTitle));
                            builder.setMessage(getResources().getString(R.string.AllowGpsText));
                            builder.setPositiveButton(getResources().getString(R.string.OK), null);
                            AlertDialog dlg = builder.create();
                            dlg.show();


                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            // run() is called directly, not on a new thread. The requests, the sleeps and the GPS
            // dialog therefore all happen on the calling thread, which at startup is the main
            // thread the Handler posts to.
            l.run();
        } catch (Exception ex) {

        }
    }

    /**
     * Runs first in onCreate. It reads DisplayLanguage into displayLanguage with the same mapping
     * as loadLocale, writes a default for each listed key whose value is empty, sets the button
     * typeface and sets the layout direction. Non-empty values are never overwritten, so running
     * it on every launch keeps user choices.
     */
    private void initDefaultSettings() {

        SettingsStore settings = new SettingsStore(this);
        String strDisplayLang = settings.getString("DisplayLanguage");

        int languageIndex = -1;

        switch (strDisplayLang)
        {
            case "0": languageIndex = 0; break;
            case "1": languageIndex = 1; break;
            case "2": languageIndex = 2; break;
        }

        // On first run DisplayLanguage is still empty here, because its default is written further
        // down. displayLanguage therefore keeps its previous value, 1 in a fresh process, and the
        // layout direction set below is Hebrew's.
        switch (languageIndex) {
            case 0:
                displayLanguage = 3;
                break;
            case 1:
                displayLanguage = 1;
                break;
            case 2: displayLanguage = 0; break;
        }


        if (settings.getString("ShowDateNotifications").isEmpty() )
            settings.putString("ShowDateNotifications", String.valueOf(false));

        if ((settings.getString("ShowOmerNotifications").isEmpty()) )
            settings.putString("ShowOmerNotifications", String.valueOf(true));

        if ((settings.getString("ShowOmerNotificationsLastShowTime").isEmpty()) )
            settings.putString("ShowOmerNotificationsLastShowTime", "");

        if ((settings.getString("FastPrayerLoading").isEmpty()) )
            settings.putString("FastPrayerLoading", "true");

        if ((settings.getString("PrayerInSilent").isEmpty()) )
            settings.putString("PrayerInSilent", String.valueOf(true));

        if (settings.getString("PrayerInSilentType").isEmpty())
            settings.putString("PrayerInSilentType", RingerMode.VIBRATION.toString());

        if ((settings.getString("MyDefaultNosach").isEmpty()))
            settings.putString("MyDefaultNosach", Nusach.NONE.name());

        if ((settings.getString("UseMyDefaultNosach").isEmpty()) )
            settings.putString("UseMyDefaultNosach", String.valueOf(false));

        if ((settings.getString("IsDefaultNosachUsed").isEmpty()))
            settings.putString("IsDefaultNosachUsed", String.valueOf(false));

        if ((settings.getString("IsNowDefaultNosachUsed").isEmpty()))
            settings.putString("IsNowDefaultNosachUsed", String.valueOf(true));


        // Picks the prayer list with the highest offset. Only a strictly greater offset replaces
        // the current pick, so on a tie the earliest list wins: with offsets 2, 5, 5 the second
        // list's nusach is stored. An empty prayer list stores EDOT.
        if ((settings.getString("TfilotDefaultNosach").isEmpty()))
        {
            Nusach defaultNusach = Nusach.NONE;

            PrayerList defaultPrayerList = null;

            if (AppTools.getPrayers().size() > 0) {
                defaultPrayerList = AppTools.getPrayers().get(0);

                for (PrayerList prayerList : AppTools.getPrayers()) {
                    if (prayerList.getOffset() > defaultPrayerList.getOffset())
                        defaultPrayerList = prayerList;
                }
                if (defaultPrayerList != null) {
                    defaultNusach = defaultPrayerList.getNusach();
                }
            } else
                defaultNusach = Nusach.EDOT;

            settings.putString("TfilotDefaultNosach", defaultNusach.name());


        }

        // Same selection as for TfilotDefaultNosach, stored separately under HumashDefaultNosach.
        if ((settings.getString("HumashDefaultNosach").isEmpty()))
        {
            Nusach defaultNusach = Nusach.NONE;
            PrayerList defaultPrayerList = null;

            if (AppTools.getPrayers().size() > 0) {
                defaultPrayerList = AppTools.getPrayers().get(0);

                for (PrayerList prayerList : AppTools.getPrayers()) {
                    if (prayerList.getOffset() > defaultPrayerList.getOffset())
                        defaultPrayerList = prayerList;
                }
                if (defaultPrayerList != null) {
                    defaultNusach = defaultPrayerList.getNusach();


                }
            } else
                defaultNusach = Nusach.EDOT;

            settings.putString("HumashDefaultNosach",defaultNusach.name());
        }
        if ((settings.getString("PrayerFont").isEmpty()))
        {
            settings.putString("PrayerFont","\u05e4\u05e8\u05e0\u05e7");
        }

        if ((settings.getString("ButtonsFont").isEmpty()))
        {

            settings.putString("ButtonsFont","\u05e4\u05e8\u05e0\u05e7");
        }

        // Runs on every launch, after the ButtonsFont default is in place, so SettingsActivity
        // gets a typeface resolved from the stored or default font name.
        SettingsActivity.setButtonTypeface(FontResolver.pickFont(this,settings.getString("ButtonsFont")).getTypeface()   );

        if ((settings.getString("PrayerFontSize").isEmpty()))
        {
            settings.putString("PrayerFontSize","26");
        }

        if ((settings.getString("PrayerTextMarginWidth").isEmpty()))
        {
            settings.putString("PrayerTextMarginWidth","");
        }

        if ((settings.getString("ScreenAlive").isEmpty()))
        {
            settings.putString("ScreenAlive","true");
        }

        if ((settings.getString("SortAllNosachim").isEmpty()))
        {
            settings.putString("SortAllNosachim","true");
        }

        if ((settings.getString("TempUnit").isEmpty()))
        {
            settings.putString("TempUnit","metric");
        }
        // With this default, applyDisplayLanguage, which runs right after this method, and later
        // launches resolve to the device default language.
        if ((settings.getString("DisplayLanguage").isEmpty()))
        {
            settings.putString("DisplayLanguage","0");
        }

        if ((settings.getString("AutoNightModeEnabled").isEmpty()))
        {
            settings.putString("AutoNightModeEnabled","true");
        }

        if ((settings.getString("AutoNightModeType").isEmpty()))
        {
            settings.putString("AutoNightModeType","auto");
        }

        if ((settings.getString("AutoNightModeStart").isEmpty()))
        {
            settings.putString("AutoNightModeStart","18:00");
        }

        if ((settings.getString("AutoNightModeStop").isEmpty()))
        {
            settings.putString("AutoNightModeStop","5:40");
        }

        if ((settings.getString("HideScrollButtons").isEmpty()))
        {
            settings.putString("HideScrollButtons","false");
        }
        if ((settings.getString("EnableScroll").isEmpty()))
        {
            settings.putString("EnableScroll","true");
        }


        if ((settings.getString("ScrollButtonsLeft").isEmpty()))
        {
            settings.putString("ScrollButtonsLeft","false");
        }

        if ((settings.getString("HideTitleByScrolling").isEmpty()))
        {
            settings.putString("HideTitleByScrolling","true");
        }

        if ((settings.getString("SlowScrolling").isEmpty()))
        {
            settings.putString("SlowScrolling","true");
        }

        if ((settings.getString("SlowScrollingLevel").isEmpty()))
        {
            settings.putString("SlowScrollingLevel","2");
        }

        if ((settings.getString("TimesAutoLocation").isEmpty()))
        {
            settings.putString("TimesAutoLocation","true");
        }

        if ((settings.getString("weatherAutoLocation").isEmpty()))
        {
            settings.putString("weatherAutoLocation","true");
        }

        if ((settings.getString("PurimReferenceName").isEmpty()))
        {
            settings.putString("PurimReferenceName","14");
        }

        if ((settings.getString("ImInIsrael").isEmpty()))
        {
            settings.putString("ImInIsrael", String.valueOf(true));
        }


        // Only the layout direction is set here, from the displayLanguage code read above. The
        // locale itself is applied afterwards by applyDisplayLanguage.
        Configuration conf = getResources().getConfiguration();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            conf.setLayoutDirection(displayLanguage == 3 ? Locale.getDefault(): (displayLanguage == 0 ? Locale.ENGLISH : new Locale("he")) );
        }

        getResources().updateConfiguration(conf, getResources().getDisplayMetrics());

    }

    /**
     * Ignores null, so a missing or failed weather load keeps any calendar stored earlier.
     */
    public static void setTimesCalendar(ObnolixCalendar calendar) {
        if (calendar != null)
            SplashScreen.timesCalendar = calendar;
    }

    /**
     * Collects every permission not yet granted and needs the activity field to be set. Below API
     * 23 each one is requested on its own immediately. From API 23 on they are gathered and
     * requested together with the same requestCode, and the answer arrives in
     * onRequestPermissionsResult. Nothing is requested when all are granted.
     */
    protected void requestPermissionsIfNeeded(String[] permissions, int requestCode) {

        List<String> deniedPermissions = new ArrayList<>();


        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                        continue;
                    }
                } else {

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                        continue;
                    }
                }

                deniedPermissions.add(permission);
            }
        }


        // The list is copied into an array because ActivityCompat.requestPermissions takes a
        // String[]. A failure in that call is only logged.
        if (deniedPermissions.size() > 0) {
            String[] tmpPermissions = new String[deniedPermissions.size()];
            for (int i = 0; i < deniedPermissions.size(); i++) {
                tmpPermissions[i] = deniedPermissions.get(i);
            }

            try {
                ActivityCompat.requestPermissions(activity, tmpPermissions, requestCode);
            }
            catch (Exception ex){
                Log.e("Permissions list error",ex.getMessage());
            }

        }
    }

    /**
     * Builds a Locale from a bare language code such as "he" or "en" and applies it to this
     * activity's resources. Setting conf.locale covers versions below API 17, where setLocale and
     * setLayoutDirection are not called.
     */
    public void setAppLanguage(String lang) {

        Locale locale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            conf.setLocale(locale);
            conf.setLayoutDirection(locale);
        }
        res.updateConfiguration(conf, dm);
    }



    /**
     * Order matters. Defaults and the language are applied before setContentView so the layout
     * inflates with the chosen locale and direction, and exceptions from that step are ignored so
     * the splash still appears.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try
        {
            initDefaultSettings();
            applyDisplayLanguage();
        }
        catch (Exception ex){}

        setContentView(R.layout.activity_splash_screen);

        // Assigned before the runnable or any dialog below reads it.
        activity = this;
        // Captured here so the delayed runnable can copy extras from the intent that launched the
        // splash.
        final Intent launchIntent = getIntent();

        Log.w("service loop is running", SiduronService.isRunning() + "," + DateNotificationService.isRunning());

        // Each service is started when it reports that it is not running. On devices flagged by
        // AppTools.isXiaomi() it is started on every launch regardless.
        if ((AppTools.isXiaomi() || !SiduronService.isRunning()))
        {
            Intent  i = new Intent(this, SiduronService.class);
            startService(i);
        }

        if (AppTools.isXiaomi() || !DateNotificationService.isRunning())
            startService(new Intent(this, DateNotificationService.class));

        try {
            // The registration token is only logged, and any exception here is ignored so startup
            // continues.
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.w("Token: ", token);

            System.out.println("Registration.onTokenRefresh TOKEN: " + token);

        } catch (Exception ex) {
        }


        // Created on the main thread in onCreate, so the posted runnable runs on that thread.
        final Handler handler = new Handler();

        final SplashScreen splash = this;
        // Startup work posted with a 300 ms delay. The finally block always calls finish(),
        // whether MainActivity started or the error dialog was shown.
        final Runnable r = new Runnable() {
            public void run() {

                try
                {
                    try {
                        {

                            // Weather saved under "TimesWidget" is preferred, with the weather
                            // widget's record as the fallback. With neither, the shared calendar
                            // is left as it was.
                            WeatherData savedWeather = AppTools.loadWeather(splash,"TimesWidget");
                            if (savedWeather == null)
                                savedWeather = AppTools.loadWeather(splash, WeatherWidget.WEATHER_WIDGET_NAME);
                            if (savedWeather != null)
                                setTimesCalendar(AppTools.buildZmanCalendar(splash, savedWeather));
                        }
                    } catch (Exception ex) { }

                    try {
                        // The runnable does not continue until the permission wait inside this
                        // call has ended.
                        requestLocationPermission();
                    } catch (Exception ex) { }
                    Intent intent = null;
                    try {

                        intent = new Intent(activity, MainActivity.class);
                        SettingsStore settings = new SettingsStore(activity);

                        try {
                            // The "@@@" extra is forwarded only when it is non-empty and contains
                            // a comma, while NotificationExtra and FirebaseExtra only need to be
                            // non-empty. An exception here skips the remaining extras of this
                            // block but MainActivity still starts.
                            String bcValue = launchIntent.getStringExtra("@@@");

                            if ((bcValue != null) && (!bcValue.isEmpty())) {
                                if (bcValue.contains(","))
                                    intent.putExtra("@@@", bcValue);

                            }

                            String notificationValue = launchIntent.getStringExtra("NotificationExtra");

                            if ((notificationValue != null) && (!notificationValue.isEmpty())) {
                                intent.putExtra("NotificationExtra", notificationValue);
                            }

                            String firebaseValue = launchIntent.getStringExtra("FirebaseExtra");

                            if ((firebaseValue != null) && (!firebaseValue.isEmpty())) {
                                intent.putExtra("FirebaseExtra", firebaseValue);

                            }

                        }
                        catch (Exception ex){}

                        // MyDefaultNosach is always added. TEXT is copied from the launch intent
                        // even when it is null there.
                        intent.putExtra("MyDefaultNosach", settings.getString("MyDefaultNosach"));

                        intent.putExtra("TEXT", getIntent().getStringExtra("TEXT"));

                        startActivity(intent);
                    }
                    catch (Exception ex){
                        // Reached when building or starting the MainActivity intent fails. The two
                        // branches differ only in the error icon, which needs API 21.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder.setPositiveButton(activity.getResources().getString(R.string.Close), null);
                            builder.setInverseBackgroundForced(true);
                            builder.setTitle(getResources().getString(R.string.generic_start_error_title));
                            builder.setIcon(activity.getDrawable(R.drawable.ic_error));
                            builder.setMessage(getResources().getString(R.string.generic_start_error_text));

                        } else {
                            builder.setPositiveButton(activity.getResources().getString(R.string.Close), null);
                            builder.setInverseBackgroundForced(true);
                            builder.setTitle(getResources().getString(R.string.generic_start_error_title));
                            builder.setMessage(getResources().getString(R.string.generic_start_error_text));

                        }

                        AlertDialog dlg = builder.create();
                        dlg.show();

                    }

                } finally {
                    finish();
                }

            }
        };

        // ShowGodNames is asked only while it is empty. Full stores "true", and the other button
        // or a cancel stores "false". Each path then posts the startup runnable, so MainActivity
        // never opens before the user answers.
        final SettingsStore settings = new SettingsStore(activity);

        if (settings.getString("ShowGodNames").isEmpty()) {
            AlertDialog.Builder builderAlert = new AlertDialog.Builder(activity);
            builderAlert.setCancelable(false);
            builderAlert.setMessage(getResources().getString(R.string.GodAlertMessage));

            builderAlert.setPositiveButton(getResources().getString(R.string.Full), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    settings.putString("ShowGodNames", "true");
                    handler.postDelayed(r, 300);
                }
            });
            builderAlert.setNegativeButton(getResources().getString(R.string.Nick), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    settings.putString("ShowGodNames", "false");
                    handler.postDelayed(r, 300);
                }
            });
            builderAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface arg0) {

                    settings.putString("ShowGodNames", "false");
                    handler.postDelayed(r, 300);

                }
            });
            AlertDialog dlg = builderAlert.create();
            dlg.show();
        } else {
            // Once ShowGodNames holds a value, the runnable is posted straight away with the same
            // 300 ms delay.
            handler.postDelayed(r, 300);
        }
    }

    /**
     * Handles only request codes 0, 1 and 2. For these, an empty result array from a cancelled
     * request, or a first result that is not granted, sets permissionDenied and shows a toast.
     * Only grantResults[0] is checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        //handle permission granted / denied cases
        if (requestCode == 0
                || requestCode == 1
                || requestCode == 2) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                permissionDenied = true;
                Toast.makeText(activity, "Some functions may will not work!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
