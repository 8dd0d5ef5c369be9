/*
 * Shows one prayer full screen, chosen by the "selectedNosach" and "selectedPrayer" intent extras,
 * inside a PrayerView added to the main layout. onCreate picks a theme from the night-mode
 * settings, matches the extras against AppTools.getPrayers() and starts the load; if no match is
 * found or loading throws, the activity finishes, and onLoadResult finishes it when called with
 * isSuccess false. onResume keeps the screen on and hides the system bars. While
 * previousRingerMode is unsaved, onResume may also switch the phone to silent or vibrate, and
 * onDestroy puts the saved ringer mode back. The "Loaded" flag in the saved state lets
 * onRestoreInstanceState reload the prayer after the activity is recreated.
 */
package com.talrorix.siduronandroid.Control;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.prayer.util.AppTools;
import app.obnolix.CalcMode;
import app.obnolix.RingerMode;
import app.obnolix.SettingsStore;
import app.obnolix.Theme;
import app.obnolix.ObnolixCalendar;
import app.obnolix.Prayer;
import app.obnolix.PrayerList;

import com.talrorix.siduronandroid.R;

public class PrayerContainer extends AppCompatActivity implements PrayerView.LoadCallback {

    LinearLayout mainLayout;
    SettingsStore settings;
    PrayerList nosach = null;
    Prayer prayer = null;
    PrayerView prayerView;
    // -12 means the ringer mode has not been saved yet
    private int previousRingerMode = -12;

    /**
     * Only ever adds FLAG_KEEP_SCREEN_ON; a false argument leaves the window flags as they are.
     */
    private void setKeepScreenOn(final boolean keepOn) {
        if (keepOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void applyScreenAlive() {
        // The setting counts as on for "true" in any letter case; with a null settings store the
        // call passes false and nothing changes.
        setKeepScreenOn(settings != null && settings.getString("ScreenAlive").toLowerCase().equals("true"));
    }

    /**
     * Mutes or unmutes the system, notification, alarm, ring and music streams, then sets the
     * ringer mode: silent when isSilent, otherwise defaultRingerMode, which both callers pass as
     * previousRingerMode.
     */
    private void setSilentMode(final AudioManager audioManager, final boolean isSilent, final int defaultRingerMode) {
        try {
            // Below API 23 the older setStreamMute is used per stream; from API 23
            // adjustStreamVolume with ADJUST_MUTE or ADJUST_UNMUTE and no flags does the same, so
            // no volume UI appears.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, isSilent);
                Log.i("STREAM_SYSTEM", "Set to " + String.valueOf(isSilent));
                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, isSilent);
                Log.i("STREAM_NOTIFICATION", "Set to " + String.valueOf(isSilent));
                audioManager.setStreamMute(AudioManager.STREAM_ALARM, isSilent);
                Log.i("STREAM_ALARM", "Set to " + String.valueOf(isSilent));
                audioManager.setStreamMute(AudioManager.STREAM_RING, isSilent);
                Log.i("STREAM_RING", "Set to " + String.valueOf(isSilent));
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, isSilent);
                Log.i("STREAM_MUSIC", "Set to " + String.valueOf(isSilent));
            } else {
                int amount = isSilent ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE;
                audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, amount, 0);
                audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, amount, 0);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, amount, 0);
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, amount, 0);
                audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, amount, 0);
            }
        } catch (SecurityException ex) {
            Log.e("Security exception", ex.getMessage());
        } finally {
            audioManager.setRingerMode(isSilent ? AudioManager.RINGER_MODE_SILENT : defaultRingerMode);
            Log.i("RINGER_MODE_SILENT", "Set to " + String.valueOf(isSilent));
        }
    }

    /**
     * Acts only when "PrayerInSilent" is exactly "true" (case-sensitive) and a ringer mode was
     * saved. It puts back the ringer mode saved in previousRingerMode.
     */
    private void restoreRingerMode() {
        try {
            AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
            if (settings != null && previousRingerMode != -12) {
                if (settings.getString("PrayerInSilent").equals(String.valueOf(true))) {
                    setSilentMode(audioManager, false, previousRingerMode);
                }
            }
        } catch (Exception ex) {
            final PrayerContainer currentContext = this;
            (new Runnable() {
                @Override
                public void run() {
                    SplashScreen.showNotificationPolicyPrompt(currentContext);
                }
            }).run();
        }
    }

    /**
     * Sets FLAG_FULLSCREEN and immersive-sticky flags that hide the status and navigation bars,
     * with LAYOUT_STABLE so content does not shift when a swipe brings the bars back for a moment;
     * onResume calls it again so the bars stay hidden each time the activity returns to the front.
     */
    private void setFullscreen(boolean enable) {
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Acts only when "PrayerInSilent" is exactly "true": it saves the current ringer mode, then
     * applies "PrayerInSilentType", which has to match a RingerMode constant name exactly.
     */
    private void applySilentPrayerMode() {
        try {
            AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
            if (settings != null) {
                String prayerInSilent = settings.getString("PrayerInSilent");
                if (prayerInSilent.equals(String.valueOf(true))) {
                    int stateRinger = -1;
                    // The permission request does not wait for an answer; the ringer change goes
                    // ahead in the same call either way.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NOTIFICATION_POLICY) == PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_NOTIFICATION_POLICY}, 0);
                    }
                    RingerMode ringerMode = null;
                    try {
                        ringerMode = Enum.valueOf(RingerMode.class, settings.getString("PrayerInSilentType"));
                    } catch (Exception ex) {
                        Log.e("Set silent error 1", ex.getMessage());
                    }
                    // Saved before any change so restoreRingerMode can return to it; getRingerMode
                    // gives neither -12 nor -1, so once this is set onResume stops calling this
                    // method, and later resumes don't overwrite the original mode with the silent
                    // one.
                    previousRingerMode = audioManager.getRingerMode();
                    switch (ringerMode) {
                        case SILENT:
                            setSilentMode(audioManager, true, previousRingerMode);
                            stateRinger = AudioManager.RINGER_MODE_SILENT;
                        case VIBRATION:
                            stateRinger = AudioManager.RINGER_MODE_VIBRATE;
                    }
                    // For VIBRATION, stateRinger holds RINGER_MODE_VIBRATE and is set directly,
                    // without touching the stream mutes.
                    if (ringerMode == RingerMode.VIBRATION) {
                        audioManager.setRingerMode(stateRinger);
                    }
                }
            }
        } catch (Exception ex) {
            SplashScreen.showNotificationPolicyPrompt(this);
            Log.e("Set silent error", ex.getMessage());
        }
    }

    @Override
    public void onLoadResult(boolean isSuccess, String errorMessage) {
        // A failed load shows a short toast and closes the activity; a successful load needs
        // nothing here.
        if (!isSuccess) {
            Toast.makeText(this, getResources().getString(R.string.PrayerLoadingError), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The theme is chosen before setContentView so the inflated views use it, and only on API 21
     * and up. The calendar stays null if SplashScreen.getTimesCalendar throws.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new SettingsStore(this);
        ObnolixCalendar dayTimes = null;
        try {
            dayTimes = SplashScreen.getTimesCalendar();
        } catch (Exception ex) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With NightMode on and AutoNightModeEnabled "true", AppTools.getNightMode picks the
            // theme from the day times, which may be null, using CalcMode.AUTO when
            // AutoNightModeType is "auto" and CUSTOM otherwise; without auto mode, NightModeType
            // "dark" gives the dark theme and any other value the no-blue theme.
            boolean nightMode = settings.getString("NightMode").toLowerCase().equals("true");
            if (nightMode) {
                if (nightMode) {
                    if (settings.getString("AutoNightModeEnabled").toLowerCase().equals("true")) {
                        Theme theme = AppTools.getNightMode(this, "auto".equals(settings.getString("AutoNightModeType")) ? CalcMode.AUTO : CalcMode.CUSTOM, dayTimes);
                        switch (theme) {
                            case ORANGE_SHADOWS:
                                setTheme(R.style.FeedActivityThemeNoBlue);
                                break;
                            case DARK:
                                setTheme(R.style.FeedActivityThemeDark);
                                break;
                            default:
                                setTheme(R.style.FeedActivityThemeLight);
                                break;
                        }
                    } else if (settings.getString("NightModeType").toLowerCase().equals("dark")) {
                        setTheme(R.style.FeedActivityThemeDark);
                    } else {
                        setTheme(R.style.FeedActivityThemeNoBlue);
                    }
                }
            } else {
                setTheme(R.style.FeedActivityThemeLight);
            }
        }
        applyScreenAlive();
        setFullscreen(true);
        setContentView(R.layout.activity_prayer_container);
        mainLayout = findViewById(R.id.PrayerContainerMAinLayout);
        // Lists are matched on their code; if several share it, the last one wins, because the
        // loop does not stop at the first match.
        for (PrayerList p : AppTools.getPrayers()) {
            if (p.getCode().equals(getIntent().getStringExtra("selectedNosach"))) {
                nosach = p;
            }
        }
        if (nosach != null) {
            // Prayers are matched by title, the value PrayersPage puts into "selectedPrayer".
            for (Prayer p : nosach.getItems()) {
                if (p.getTitle().equals(getIntent().getStringExtra("selectedPrayer"))) {
                    prayer = p;
                }
            }
            if (prayer != null && nosach != null) {
                try {
                    prayerView = new PrayerView(this);
                    mainLayout.addView(prayerView);
                    prayerView.loadPrayerWithObnolix(nosach, prayer, true, dayTimes);
                    // Returning here is the only path that keeps the activity open; a failed
                    // lookup or an exception falls through to finish().
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(this, getResources().getString(R.string.PrayerLoadingError), Toast.LENGTH_SHORT).show();
                }
            }
        }
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and does nothing unless applySilentPrayerMode saved a ringer
        // mode.
        restoreRingerMode();
    }

    @Override
    public void onPause() {
        // Stops PrayerView's running tasks before pausing; prayerView stays null when onCreate
        // finished early.
        if (prayerView != null) {
            prayerView.stopTasks();
        }
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (prayerView != null) {
            // Reloads only if the saved state says the prayer had loaded and the new view has not;
            // the flag is set first, and the day times are fetched again with a null fallback, as
            // in onCreate.
            if (!prayerView.getIsLoaded() && savedInstanceState.getBoolean("Loaded")) {
                prayerView.setIsLoaded(true);
                ObnolixCalendar dayTimes = null;
                try {
                    dayTimes = SplashScreen.getTimesCalendar();
                } catch (Exception ex) {
                }
                prayerView.loadPrayerWithObnolix(nosach, prayer, true, dayTimes);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyScreenAlive();
        setFullscreen(true);
        // -12 means no mode has been saved yet; -1 is treated the same way.
        if (previousRingerMode == -12 || -1 == previousRingerMode) {
            applySilentPrayerMode();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores whether PrayerView finished loading, so onRestoreInstanceState can reload the
        // prayer after the activity is recreated.
        outState.putBoolean("Loaded", prayerView.getIsLoaded());
        super.onSaveInstanceState(outState);
    }
}
