/*
 * Static helpers shared across the app, with process-wide state in two fields. The prayers
 * registry is filled through addPrayer and read by the nusach lookups, the comparators and
 * refreshVisibleTimes. visibleTimes is rebuilt by refreshVisibleTimes and handed out by
 * getVisibleTimes. Persistent values (default nusach names, usage counters, weather readings as
 * JSON and night-mode times) all go through SettingsStore. The rest wrap Android services for
 * location, notifications, sharing, links and dialogs, and the night window and visible list
 * follow the device clock at the moment of the call.
 */
package app.prayer.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import app.obnolix.CalcMode;
import app.obnolix.CalcZone;
import app.obnolix.City;
import app.obnolix.CityList;
import app.obnolix.DateInfo;
import app.obnolix.DateMode;
import app.obnolix.HebrewDate;
import app.obnolix.Nusach;
import app.obnolix.ObnolixCalendar;
import app.obnolix.OmerCounter;
import app.obnolix.Prayer;
import app.obnolix.PrayerBookType;
import app.obnolix.PrayerList;
import app.obnolix.SettingsStore;
import app.obnolix.Theme;
import app.obnolix.ThemeMode;
import app.obnolix.WeatherData;
import app.obnolix.ZmanEntry;
import app.obnolix.ZmanType;

import com.talrorix.siduronandroid.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Shared helpers of the app: the prayer-book registry and the "now" list, the weather cache,
 * cities, dates, themes, notifications, sharing and dialogs. Every member is static.
 */
public class AppTools {

    /**
     * Shared by every caller, so sorting or refilling it through getPrayers changes what the
     * lookups and refreshVisibleTimes see.
     */
    private static final ArrayList<PrayerList> prayers = new ArrayList<PrayerList>();
    // Replaced, never changed in place, so a list handed out earlier stays safe to iterate.
    private static List<Prayer> visibleTimes = new ArrayList<Prayer>();

    //region Prayer books

    /** The one live list of prayer books; callers clear, fill and sort it in place. */
    public static List<PrayerList> getPrayers() {
        return prayers;
    }

    public static void addPrayer(PrayerList list) {
        // Duplicates are not checked, so adding a book twice lists it twice.
        prayers.add(list);
    }

    /** The book of the "TfilotDefaultNosach" setting; NONE (or unset) means EDOT. */
    public static PrayerList getTfilotDefaultPrayer(Context context) {
        // An unset or NONE setting falls back to EDOT, so this finds a book whenever an EDOT book
        // is registered.
        return findByNusach(new SettingsStore(context).getString("TfilotDefaultNosach"), Nusach.EDOT);
    }

    /** The book of the "MyDefaultNosach" setting, or null for NONE. */
    public static PrayerList getMyDefaultPrayer(Context context) {
        return findByNusach(new SettingsStore(context).getString("MyDefaultNosach"), Nusach.NONE);
    }

    private static PrayerList findByNusach(String stored, Nusach whenNone) {
        // Starting at NONE means a stored name that is not a Nusach constant ends up as whenNone.
        Nusach nusach = Nusach.NONE;
        try {
            nusach = Nusach.valueOf(stored);
        } catch (IllegalArgumentException unset) {
        }
        if (nusach == Nusach.NONE) nusach = whenNone;
        // The first registered book with that nusach wins; when no book has it, the result is
        // null.
        for (PrayerList list : prayers) {
            if (list.getNusach() == nusach) return list;
        }
        return null;
    }

    /** Resets every book's usage counter, stored as "0" under the book's code. */
    public static void saveAllPrayers(Context context) {
        SettingsStore store = new SettingsStore(context);
        for (PrayerList list : prayers) {
            // The in-memory offset, which the comparators read, and the stored counter are reset
            // together.
            list.setOffset(0);
            store.putString(list.getCode(), "0");
        }
    }

    /** Most used first. */
    public static Comparator<PrayerList> timeDescComparator = new Comparator<PrayerList>() {
        @Override
        public int compare(PrayerList a, PrayerList b) {
            // The arguments are swapped to sort in descending order: with a at 5 and b at 2,
            // Integer.compare(2, 5) is negative, so a sorts first.
            return Integer.compare(b.getOffset(), a.getOffset());
        }
    };

    /** By category (PrayerBookType order), then most used first. */
    public static Comparator<PrayerList> typeThenTimeComparator = new Comparator<PrayerList>() {
        @Override
        public int compare(PrayerList a, PrayerList b) {
            // Categories sort in PrayerBookType declaration order, and ties fall back to usage.
            int byType = Integer.compare(a.getCategory().ordinal(), b.getCategory().ordinal());
            return byType != 0 ? byType : timeDescComparator.compare(a, b);
        }
    };

    //endregion

    //region The "now" list

    /**
     * Keeps the prayers of the book (and of the Humash books) whose window, from the zman of
     * getVisibleFrom() to the zman of getVisibleUntil(), holds the current time; a window may pass
     * midnight. ZmanType.None (no zman) always shows, NoneDisplay never does. Without times every
     * prayer but the NoneDisplay ones shows.
     */
    public static void refreshVisibleTimes(PrayerList list, HebrewDate today, ObnolixCalendar times) {
        List<Prayer> candidates = new ArrayList<Prayer>();
        // A null list adds nothing, which leaves only the Humash books.
        if (list != null) candidates.addAll(list.getItems());
        for (PrayerList book : prayers) {
            // The selected book is skipped here, so when it is itself a Humash book its prayers,
            // already added, are not listed twice.
            if (book.getCategory() == PrayerBookType.HUMASH && book != list) candidates.addAll(book.getItems());
        }
        Calendar now = Calendar.getInstance();
        // Minutes since local midnight, the same unit as the zman times; for example, 13:45 is
        // 825.
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        List<Prayer> result = new ArrayList<Prayer>();
        for (Prayer p : candidates) {
            // NoneDisplay at either end hides the prayer before any time is checked.
            if (p.getVisibleFrom() == ZmanType.NoneDisplay || p.getVisibleUntil() == ZmanType.NoneDisplay) continue;
            ZmanEntry from = times == null ? null : times.getEntry(p.getVisibleFrom());
            ZmanEntry to = times == null ? null : times.getEntry(p.getVisibleUntil());
            // If either zman has no entry, the window test is skipped and the prayer is kept.
            if (from != null && to != null) {
                int start = from.getHours() * 60 + from.getMinutes();
                int end = to.getHours() * 60 + to.getMinutes();
                // The start is inclusive and the end exclusive. When start > end the window wraps
                // midnight: 20:00 (1200) to 05:00 (300) holds 01:00 (60). Equal start and end hold
                // nothing.
                boolean inside = start <= end ? nowMinutes >= start && nowMinutes < end : nowMinutes >= start || nowMinutes < end;
                if (!inside) continue;
            }
            result.add(p);
        }
        // The new list is assigned only once it is full, so a list still being built is never
        // handed out.
        visibleTimes = result;
    }

    public static List<Prayer> getVisibleTimes() {
        // Empty until the first refresh.
        return visibleTimes;
    }

    //endregion

    //region Weather and zmanim

    /** Stores every field of the reading as JSON in SettingsStore under the key. */
    public static void saveWeather(Context context, WeatherData w, String key) throws JSONException {
        // Only the first weather entry is stored, and an empty list throws here before anything is
        // saved.
        WeatherData.WeatherInfo info = w.weather.get(0);
        JSONObject j = new JSONObject()
                .put("name", w.name).put("cityId", w.cityId)
                .put("lat", w.coord.lat).put("lon", w.coord.lon).put("altitude", w.coord.altitude)
                .put("country", w.sys.country).put("sunrise", w.sys.sunrise).put("sunset", w.sys.sunset)
                .put("temp", w.main.temp).put("pressure", w.main.pressure).put("humidity", w.main.humidity)
                .put("tempMin", w.main.tempMin).put("tempMax", w.main.tempMax)
                .put("speed", w.wind.speed).put("deg", w.wind.deg).put("clouds", w.clouds.all)
                .put("main", info.main).put("description", info.description).put("icon", info.icon);
        // The time is kept as epoch millis plus its zone id, so loadWeather can rebuild the same
        // moment in the same zone.
        if (w.main.time != null) {
            j.put("time", w.main.time.getTimeInMillis()).put("timeZone", w.main.time.getTimeZone().getID());
        }
        new SettingsStore(context).putString(key, j.toString());
    }

    /** The reading saved under the key, or null when there is none. */
    public static WeatherData loadWeather(Context context, String key) {
        // Any failure, from a missing key to unparsable JSON or a missing field, lands in the
        // catch and gives null.
        try {
            JSONObject j = new JSONObject(new SettingsStore(context).getString(key));
            Calendar time = null;
            if (j.has("time")) {
                // The saved zone is applied first, so the Calendar fields read later show the
                // saved local time.
                time = Calendar.getInstance(TimeZone.getTimeZone(j.getString("timeZone")));
                time.setTimeInMillis(j.getLong("time"));
            }
            WeatherData w = new WeatherData(0, null, j.optString("icon", null), j.optString("name", null), null, time,
                    0, j.getDouble("deg"), j.getDouble("lat"), j.getDouble("lon"), j.getDouble("altitude"),
                    j.getDouble("humidity"), j.getDouble("pressure"), 0, 0, j.getInt("clouds"), j.optString("country", null),
                    j.getInt("sunrise"), j.getInt("sunset"), 0, j.optString("main", null), j.optString("description", null));
            // These are narrowed by the constructor's parameter types, so they are set directly.
            w.main.temp = j.getDouble("temp");
            w.main.tempMin = j.getDouble("tempMin");
            w.main.tempMax = j.getDouble("tempMax");
            w.wind.speed = j.getDouble("speed");
            w.cityId = j.getInt("cityId");
            return w;
        } catch (Exception nothingSaved) {
            return null;
        }
    }

    /** The zmanim of the reading's day and place, built from its sunrise and sunset. */
    public static ObnolixCalendar buildZmanCalendar(Context context, WeatherData w) {
        // Times are built in the device's default zone, whatever zone the reading's own time
        // carries.
        return new ObnolixCalendar(w.sys.sunrise, w.sys.sunset, w.main.time, w.name, TimeZone.getDefault(), CalcZone.NORMAL);
    }

    //endregion

    //region Location and cities

    /** The newest last-known fix of the GPS, network and passive providers; null without permission or fix. */
    public static Location getLocation(Context context) {
        // Either fine or coarse permission is enough; null is returned before any provider is
        // asked only when both are missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            // A provider that the device lacks can throw; that provider is skipped and the others
            // still count.
            try {
                Location fix = manager.getLastKnownLocation(provider);
                // The newest fix by time wins, so a fresher network fix beats an older GPS fix.
                if (fix != null && (best == null || fix.getTime() > best.getTime())) best = fix;
            } catch (RuntimeException providerUnavailable) {
            }
        }
        return best;
    }

    /**
     * The CityList entry a stored string names: "name(lat,lon)" as cityToString writes it, or
     * "(lat,lon)" alone, gives the city nearest those coordinates; a bare name gives the city with
     * that Hebrew or English name. Null for "" or no match.
     */
    public static City findCity(String stored) {
        if (stored == null || stored.trim().isEmpty()) return null;
        // The last '(' is used, so a name that itself contains brackets still yields the trailing
        // coordinates.
        int open = stored.lastIndexOf('(');
        City found = null;
        if (open >= 0) {
            try {
                // With no ')' after it, substring throws and the catch leaves null; text that is
                // not two numbers also leaves null.
                String[] latLon = stored.substring(open + 1, stored.indexOf(')', open)).split(",");
                double lat = Double.parseDouble(latLon[0].trim()), lon = Double.parseDouble(latLon[1].trim());
                double bestDistance = Double.MAX_VALUE;
                for (City city : CityList.getCities()) {
                    // Squared degree differences with no square root, since only the order
                    // matters: a city 0.1 and 0.2 degrees off scores 0.05.
                    double distance = Math.pow(city.getLatitude() - lat, 2) + Math.pow(city.getLongitude() - lon, 2);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        found = city;
                    }
                }
            } catch (RuntimeException notCoordinates) {
            }
            // Text with '(' never falls through to the name match, even when its coordinates fail
            // to parse.
            return found;
        }
        for (City city : CityList.getCities()) {
            // getAltName matches in any case and getName only exactly; the input is trimmed, the
            // city names are not.
            if (stored.trim().equalsIgnoreCase(city.getAltName()) || stored.trim().equals(city.getName())) return city;
        }
        return null;
    }

    /** "altName(lat,lon)"; findCity turns it back into the same City. */
    public static String cityToString(City city) {
        return city.getAltName() + "(" + city.getLatitude() + "," + city.getLongitude() + ")";
    }

    //endregion

    //region Dates and text

    public static String formatDate(Date date, String pattern) {
        // A new formatter is made for every call, in the default locale and time zone.
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Null when the text does not match the pattern. */
    public static Date parseDate(String text, String pattern) {
        try {
            // parse reads from the start of the text and can stop before its end; null text or a
            // null pattern also gives null through the catch.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (Exception notADate) {
            return null;
        }
    }

    /** The whole part of the number ("1.5" gives 1); 0 for empty or non-numeric text. */
    public static int toInt(String text) {
        try {
            // The cast truncates toward zero, so "-1.9" gives -1 and values past the int range
            // clamp to its limits; null gives 0 through the catch.
            return (int) Double.parseDouble(text.trim());
        } catch (Exception notANumber) {
            return 0;
        }
    }

    /** Drops the Hebrew points and cantillation marks, keeping letters and punctuation. */
    public static String stripHebrew(String text) {
        // The class is the intersection of the Hebrew points range and the nonspacing marks, so
        // characters in that range that are not marks, such as the maqaf and sof pasuq, are kept.
        return text.replaceAll("[\\u0591-\\u05C7&&\\p{Mn}]", "");
    }

    /**
     * The Omer count of the date in the wording of the nusach prefix ("" Edot, "Ash", "Sf",
     * "Tm"): Ashkenaz counts "בעומר", the others "לעומר". "" outside the Omer.
     */
    public static String readTextForDate(Context context, HebrewDate date, String prefix) {
        int day = date.getOmerDay();
        // Only days 1 to 49 count; getOmerDay gives -1 outside the Omer, so those dates give "".
        if (day < 1 || day > 49) return "";
        // Only "Ash" changes the word; every other prefix, "" included, gets the same wording.
        return day + " " + ("Ash".equals(prefix) ? "בעומר" : "לעומר") + " - " + OmerCounter.describeOmerDay(day);
    }

    //endregion

    //region Themes

    /** Colour ids in the order text, blue, orange, teal, red, green, darkBlue, darkRed, gold, scroll, prayer, menu and title backgrounds, page cover, gray. */
    public static int[] colorsForTheme(ThemeMode mode) {
        // Every branch returns fifteen ids in the same order, so callers can index any theme the
        // same way; LIGHT and any other mode get the day colours.
        switch (mode) {
            case DARK:
                return new int[]{R.color.nightText, R.color.nightBlue, R.color.nightOrange, R.color.nightTeal, R.color.nightRed,
                        R.color.nightGreen, R.color.nightDarkBlue, R.color.nightDarkRed, R.color.nightGold, R.color.nightScrollBackground,
                        R.color.nightPrayerBackground, R.color.nightMenuBackground, R.color.nightTitleBackground, R.color.nightPageCover, R.color.nightGray};
            case NO_BLUE:
                return new int[]{R.color.noBlueText, R.color.noBlueBlue, R.color.noBlueOrange, R.color.noBlueTeal, R.color.noBlueRed,
                        R.color.noBlueGreen, R.color.noBlueDarkBlue, R.color.noBlueDarkRed, R.color.noBlueGold, R.color.noBlueScrollBackground,
                        R.color.noBluePrayerBackground, R.color.noBlueMenuBackground, R.color.noBlueTitleBackground, R.color.noBluePageCover, R.color.noBlueGray};
            default:
                return new int[]{R.color.dayText, R.color.dayBlue, R.color.dayOrange, R.color.dayTeal, R.color.dayRed,
                        R.color.dayGreen, R.color.dayDarkBlue, R.color.dayDarkRed, R.color.dayGold, R.color.dayScrollBackground,
                        R.color.dayPrayerBackground, R.color.dayMenuBackground, R.color.dayTitleBackground, R.color.dayPageCover, R.color.dayGray};
        }
    }

    /**
     * LIGHT outside the night window; inside it DARK for NightModeType "Dark", else ORANGE_SHADOWS.
     * AUTO takes the window from sunset to sunrise of the calendar, CUSTOM (or AUTO without a
     * calendar) from AutoNightModeStart/Stop ("H:mm", default 18:00 to 5:40).
     */
    public static Theme getNightMode(Context context, CalcMode mode, ObnolixCalendar times) {
        SettingsStore settings = new SettingsStore(context);
        int start, stop;
        if (mode == CalcMode.AUTO && times != null) {
            start = times.getSunset().hours * 60 + times.getSunset().minutes;
            stop = times.getSunrise().hours * 60 + times.getSunrise().minutes;
        } else {
            String[] from = (settings.getString("AutoNightModeStart").isEmpty() ? "18:00" : settings.getString("AutoNightModeStart")).split(":");
            String[] to = (settings.getString("AutoNightModeStop").isEmpty() ? "5:40" : settings.getString("AutoNightModeStop")).split(":");
            // "18:00" gives 1080 minutes and "5:40" gives 340.
            start = toInt(from[0]) * 60 + toInt(from[1]);
            stop = toInt(to[0]) * 60 + toInt(to[1]);
        }
        Calendar now = Calendar.getInstance();
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // With start 1080 and stop 340 the window wraps midnight: 23:00 (1380) and 04:00 (240) are
        // night, while 12:00 and the stop minute itself are not.
        boolean night = start <= stop ? nowMinutes >= start && nowMinutes < stop : nowMinutes >= start || nowMinutes < stop;
        if (!night) return Theme.LIGHT;
        return settings.getString("NightModeType").equalsIgnoreCase("dark") ? Theme.DARK : Theme.ORANGE_SHADOWS;
    }

    //endregion

    //region Device and notifications

    public static boolean isXiaomi() {
        // The comparison ignores case; setMiuiCustomizedIcon returns at once when this is false.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Asks the user to allow auto-start in MIUI's security center, which otherwise stops the services. */
    public static void showAutoStartDialog(final Context context) {
        // AlertDialog needs a context that owns a window, such as an Activity.
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(R.string.AutoStartMessage)
                .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The explicit component exists only on those builds; elsewhere
                            // startActivity throws and the tap does nothing.
                            context.startActivity(new Intent().setComponent(new ComponentName("com.miui.securitycenter",
                                    "com.miui.permcenter.autostart.AutoStartManagementActivity")));
                        } catch (Exception notMiui) {
                        }
                    }
                })
                .setNegativeButton(R.string.CANCEL, null)
                .show();
    }

    /** MIUI only: lets the status bar show the notification's own small icon. Never throws. */
    public static void setMiuiCustomizedIcon(NotificationCompat.Builder builder, Notification notification) {
        if (!isXiaomi()) return;
        try {
            // Reflection looks up a field and a method that the stock Notification class lacks; on
            // other builds a lookup throws and the catch ends the call.
            Object extra = notification.getClass().getDeclaredField("extraNotification").get(notification);
            extra.getClass().getDeclaredMethod("setCustomizedIcon", boolean.class).invoke(extra, true);
        } catch (Throwable notMiui) {
        }
    }

    /** API 26+: the channel whose id is mode.name(). A silent channel has no sound and no badge. */
    public static void createNotificationChannel(Context context, DateMode mode, String name, String description, int lightColor, boolean lights, int importance, boolean silent) {
        // Needs API 26, where NotificationChannel exists, so the caller has to check the level
        // first. The id is the enum name, so there is one channel per DateMode.
        NotificationChannel channel = new NotificationChannel(mode.name(), name, importance);
        channel.setDescription(description);
        channel.enableLights(lights);
        channel.setLightColor(lightColor);
        if (silent) {
            // A null sound removes the default sound; lights still follow the lights flag.
            channel.setSound(null, null);
            channel.setShowBadge(false);
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    /** The text drawn on a transparent bitmap, for an ImageView of a notification layout. */
    public static Bitmap createTextImage(Context context, String text, String key) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // 20 scaled pixels, so the text follows the user's font size setting.
        paint.setTextSize(20 * context.getResources().getDisplayMetrics().scaledDensity);
        // Both sizes are kept at 1 or more because Bitmap.createBitmap rejects a zero width or
        // height, which empty text would give.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, (int) Math.ceil(paint.descent() - paint.ascent()));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The baseline sits at -ascent, so the tallest glyphs reach the top edge instead of being
        // clipped.
        new Canvas(bitmap).drawText(text, 0, -paint.ascent(), paint);
        return bitmap;
    }

    /** The notification small icon for the day. */
    public static int getDayDrawable(DateInfo day) {
        // Every day gets the same icon.
        return R.drawable.ic_notification_icon;
    }

    //endregion

    //region Sharing, links and dialogs

    public static void shareText(Context context, String title, String message, String subject, Uri link) {
        // The link is appended to the message after a space, in one text extra.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, message + " " + link);
        context.startActivity(Intent.createChooser(send, title));
    }

    /** Draws the view, saves it in the media store as a PNG image titled title and offers to send it. */
    public static void shareViewAsImage(Activity activity, View view, String title) throws java.io.IOException {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri saved = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The image is written and the stream closed before the chooser opens, so the receiving
        // app reads a complete file.
        java.io.OutputStream out = activity.getContentResolver().openOutputStream(saved);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, saved);
        activity.startActivity(Intent.createChooser(send, title));
    }

    public static void openLink(Context context, Uri link) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, link));
        } catch (ActivityNotFoundException e) {
            // The same fixed message appears whatever link failed.
            Toast.makeText(context, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    /** The app's store page, in the market app or else in the browser. */
    public static void openPlayStore(Context context) {
        try {
            // The market scheme needs an installed store app; without one the https page opens
            // through openLink, whose toast covers the case where no browser is found either.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            openLink(context, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        }
    }

    /** A new mail about the app; the user fills in the address. */
    public static void sendEmail(Context context) {
        try {
            // With no app for mailto:, the exception is swallowed and nothing is shown.
            context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                    .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name)));
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void showInfoDialog(Context context, String title, String message) {
        // Close only dismisses the dialog, since no listener is attached.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(R.string.Close, null).show();
    }

    /** An admin message, shown with the release icon. */
    public static void showReleaseInfo(Context context, String title, String message) {
        new AlertDialog.Builder(context).setIcon(R.drawable.ic_new_release_icon).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.Close, null).show();
    }

    //endregion
}
