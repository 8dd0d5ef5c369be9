/*
 * Drives MainActivity under Robolectric and checks its drawer cards against a local weather
 * server, started before each test and stopped after it. setUp fixes the settings the cards read:
 * stored cities instead of auto-location, metric units, the Ashkenaz nusach and a display
 * language, and it grants location permissions. Each test gets its card through start, which
 * builds the activity, finds the card by type and waits until its background fetch hides the
 * progress bar. Expected values are mostly fetched directly through WeatherFetcher from the same
 * server, so they follow whatever it serves.
 */
package com.talrorix.siduronandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.obnolix.City;
import app.obnolix.GeoLocation;
import app.obnolix.JewishCalendarDay;
import app.obnolix.Nusach;
import app.obnolix.SettingsStore;
import app.obnolix.WeatherData;
import app.obnolix.WeatherFetcher;
import app.obnolix.ZmanEntry;
import app.prayer.util.AppTools;

import com.sun.net.httpserver.HttpServer;
import com.talrorix.siduronandroid.Control.CompassWidget;
import com.talrorix.siduronandroid.Control.MainActivity;
import com.talrorix.siduronandroid.Control.TimesWidget;
import com.talrorix.siduronandroid.Control.TorahPortion;
import com.talrorix.siduronandroid.Control.WeatherWidget;

import java.io.ByteArrayOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import stub.weather.WeatherStandIn;

/** The drawer cards (zmanim, weather, compass) as MainActivity builds them, fetching from the weather stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    /**
     * Settings are kept against the Robolectric application; values put here before start are what
     * the activity reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written before the activity is built, and again by some tests before a tap triggers a
     * refetch.
     */
    private final SettingsStore settings = new SettingsStore(app);
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Both the cards' fetches and the test's own fetches go to this server once weather.url
        // holds its port.
        server = WeatherStandIn.start(0, Paths.get("stubs/weather/conditions.properties"));
        System.setProperty("weather.url", "http://127.0.0.1:" + server.getAddress().getPort());
        // With auto-location off, the cards take their place from the stored city strings written
        // by cityToString.
        settings.putString("TimesAutoLocation", "false");
        settings.putString("weatherAutoLocation", "false");
        settings.putString("TimesWidgetLocation", AppTools.cityToString(AppTools.findCity("Jerusalem")));
        settings.putString("WeatherWidgetLocation", AppTools.cityToString(AppTools.findCity("Haifa")));
        settings.putString("TempUnit", "metric");
        settings.putString("HumashDefaultNosach", "ASHKENAZ");
        settings.putString("DisplayLanguage", "2");
        // Without these grants the location paths could not run; the auto-location and compass
        // tests depend on them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("weather.url");
    }

    /** Starts MainActivity and returns its card of that type once the card's first fetch is over. */
    private <T extends View> T start(Class<T> type) throws Exception {
        // setup brings the activity to resumed and visible, which builds the drawer and starts
        // each card's first fetch.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the navigation drawer is searched, since the cards live there.
        T card = find(activity.findViewById(R.id.nav_view), type);
        waitForFetch(card);
        return card;
    }

    /**
     * Depth first, the view itself included; it returns the first view of that type or a subtype,
     * or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The fetch runs on an AsyncTask thread; its onPostExecute hides the progress bar. */
    private static void waitForFetch(View card) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds. Each round runs the tasks posted to the
        // main looper, where onPostExecute runs. The assertion fails if the bar is still visible
        // after that.
        BooleanSupplier done = () -> card.findViewById(R.id.WidgetProgress).getVisibility() == View.GONE;
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("fetch finished", done.getAsBoolean());
    }

    /**
     * Advances the main looper by one second of simulated time, running the delayed tasks due in
     * that span.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    private static String text(View view, int id) { return ((TextView) view.findViewById(id)).getText().toString(); }

    /**
     * Formats epoch seconds in the default zone as zero-padded 24-hour time. For example, 7 hours
     * and 5 minutes gives 07:05, the same form the card's rows are compared in.
     */
    private static String hhmm(long epochSeconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epochSeconds * 1000);
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** The card's list is the city's day (Netz 4 minutes before the served sunrise, Shkiya 4 after sunset) and its header the next row. */
    private void assertTimesOf(TimesWidget card, double lat, double lon) {
        // The same place is fetched directly, so the expected city name and sun times are the ones
        // the card got.
        WeatherData day = new WeatherFetcher().fetch(new GeoLocation("", lat, lon, 0, true), "metric");
        assertEquals(day.name, text(card, R.id.WidgetHeaderSubTitle));
        ListView list = find(card, ListView.class);
        StringBuilder rows = new StringBuilder();
        String next = null;
        Calendar now = Calendar.getInstance();
        // Each row is added as name=time;. The expected header is the first row whose time string
        // sorts after now in HH:mm. This works as a string comparison because both sides are
        // zero-padded 24-hour times. Rows whose key contains Shabos qualify only on a Friday.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String time = text(row, R.id.TimeText);
            rows.append(text(row, R.id.TimeName)).append('=').append(time).append(';');
            boolean shabbat = ((ZmanEntry) list.getAdapter().getItem(i)).key.contains("Shabos");
            if (next == null && time.compareTo(String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))) > 0
                    && (!shabbat || now.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY))
                next = text(row, R.id.TimeName) + "=" + time;
        }
        // Netz must be sunrise minus 240 s and Shkiya sunset plus 240 s. The list must end with
        // KochavimTam at sunset plus 72*60 = 4320 s, that is 72 minutes.
        assertTrue(rows.toString(), rows.toString().contains(app.getString(R.string.Netz) + "=" + hhmm(day.sys.sunrise - 240) + ";"));
        assertTrue(rows.toString(), rows.toString().contains(app.getString(R.string.Shkiya) + "=" + hhmm(day.sys.sunset + 240) + ";"));
        assertTrue(rows.toString(), rows.toString().endsWith(app.getString(R.string.KochavimTam) + "=" + hhmm(day.sys.sunset + 72 * 60) + ";"));
        ViewGroup header = card.findViewById(R.id.WidgetHeadIconText);
        // When no row lies later today, the header must show the day's first row, taken as the
        // text before the first semicolon.
        if (next == null) next = rows.substring(0, rows.indexOf(";"));
        // The header's first two children hold the zman name and its time.
        assertEquals(next, ((TextView) header.getChildAt(0)).getText() + "=" + ((TextView) header.getChildAt(1)).getText());
    }

    @Test
    public void zmanimCardShowsTheChosenCitysDayAndATapAfterChoosingAnotherShowsThatCitys() throws Exception {
        TimesWidget card = start(TimesWidget.class);
        assertTimesOf(card, 31.769039, 35.216331);
        // Today's Hebrew date, then the week's portions from R.array.ParashotNames; black while the data is today's.
        JewishCalendarDay today = new JewishCalendarDay(Calendar.getInstance(), activity, false);
        String portions = "";
        List<TorahPortion> week = today.getWeeklyParashiot(Nusach.ASHKENAZ, "");
        for (TorahPortion portion : week == null ? Collections.<TorahPortion>emptyList() : week)
            portions += (portions.isEmpty() ? " | " : "-") + app.getResources().getStringArray(R.array.ParashotNames)[portion.ordinal() - 1];
        assertEquals(today.getDayAndMonthText() + portions, text(card, R.id.WidgetHeadertext));
        assertEquals(Color.BLACK, ((TextView) card.findViewById(R.id.WidgetHeadertext)).getCurrentTextColor());

        // After the stored location changes, a tap on WidgetBase makes the card fetch again; the
        // test waits for that fetch before checking Paris.
        City paris = AppTools.findCity("Paris");
        settings.putString("TimesWidgetLocation", AppTools.cityToString(paris));
        card.findViewById(R.id.WidgetBase).performClick();
        waitForFetch(card);
        assertTimesOf(card, paris.getLatitude(), paris.getLongitude());
    }

    /** The card's rows after it shows a day of the stand-in's data dated on the given Wednesday, with that day and the next as today and tomorrow. */
    private String rowsOn(TimesWidget card, int month, int dayOfMonth) throws Exception {
        // The month is 1-based here, so it is shifted by one for GregorianCalendar; noon keeps the
        // day the same in any default zone offset.
        Calendar wednesday = new GregorianCalendar(2027, month - 1, dayOfMonth, 12, 0), thursday = (Calendar) wednesday.clone();
        thursday.add(Calendar.DATE, 1);
        // The private today and tomorrow fields are set through reflection, so the card judges the
        // row set by these days and not the real date.
        java.lang.reflect.Field today = TimesWidget.class.getDeclaredField("today"), tomorrow = TimesWidget.class.getDeclaredField("tomorrow");
        today.setAccessible(true);
        tomorrow.setAccessible(true);
        today.set(card, new JewishCalendarDay(wednesday, activity, true));
        tomorrow.set(card, new JewishCalendarDay(thursday, activity, true));
        WeatherData day = new WeatherFetcher().fetch(new GeoLocation("", 31.769039, 35.216331, 0, true), "metric");
        // A clone, so the card's data and the wednesday Calendar never share one object.
        day.main.time = (Calendar) wednesday.clone();
        // WeatherTask is an inner class, so its constructor takes the TimesWidget first. Calling
        // showWeather directly draws the given data without a fetch; the progress bar is passed as
        // null.
        java.lang.reflect.Constructor<?> task = Class.forName(TimesWidget.class.getName() + "$WeatherTask").getDeclaredConstructor(TimesWidget.class, String.class, android.widget.ProgressBar.class);
        task.setAccessible(true);
        task.getDeclaringClass().getMethod("showWeather", WeatherData.class).invoke(task.newInstance(card, "metric", null), day);
        ListView list = find(card, ListView.class);
        StringBuilder rows = new StringBuilder();
        // Only the names are collected, each ending in a semicolon, so a later contains(name +
        // ";") matches a whole row name.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.append(text(list.getAdapter().getView(i, null, list), R.id.TimeName)).append(';');
        return rows.toString();
    }

    @Test
    public void onTheEveOfYomTovTheCardShowsWhenYomTovBegins() throws Exception {
        TimesWidget card = start(TimesWidget.class);
        // 14 Nisan 5787 is Wednesday 2027-04-21; an ordinary Wednesday a week before has no such row.
        assertTrue(rowsOn(card, 4, 21).contains(app.getString(R.string.YomTovEntery) + ";"));
        // An ordinary Wednesday must have neither a Yom Tov nor a Shabbat entry row.
        String ordinary = rowsOn(card, 4, 14);
        assertFalse(ordinary, ordinary.contains(app.getString(R.string.YomTovEntery)) || ordinary.contains(app.getString(R.string.ShabosEntery)));
    }

    @Test
    public void zmanimCardUsesTheDevicesLocationWhenAutoLocationIsOn() throws Exception {
        // The last known GPS fix is set before start, so the card's first fetch already uses New
        // York.
        settings.putString("TimesAutoLocation", "true");
        Location newYork = new Location(LocationManager.GPS_PROVIDER);
        newYork.setLatitude(40.7143);
        newYork.setLongitude(-74.006);
        newYork.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, newYork);
        TimesWidget card = start(TimesWidget.class);
        assertTimesOf(card, 40.7143, -74.006);

        // The device moves: its next fix reaches the listener, and the next tap shows the new place.
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.8534);
        paris.setLongitude(2.3488);
        paris.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(paris);
        // Lets the location listener receive the simulated fix on the main looper before the tap
        // starts a new fetch.
        idle();
        card.findViewById(R.id.WidgetBase).performClick();
        waitForFetch(card);
        assertTimesOf(card, 48.8534, 2.3488);
    }

    @Test
    public void whenTheFetchFailsTheSavedDayOfYesterdayIsShownInRed() throws Exception {
        // Haifa's data is saved with its date moved back one day, and the server is stopped. The
        // card's fetch then fails, and the card must fall back to that saved day: Haifa's name, a
        // red date header and at least 15 rows.
        WeatherData saved = new WeatherFetcher().fetch(new GeoLocation("", 32.815559, 34.98917, 0, true), "metric");
        saved.main.time.add(Calendar.DATE, -1);
        AppTools.saveWeather(app, saved, "TimesWidget");
        server.stop(0);
        TimesWidget card = start(TimesWidget.class);
        assertEquals("Haifa", text(card, R.id.WidgetHeaderSubTitle));
        assertEquals(Color.RED, ((TextView) card.findViewById(R.id.WidgetHeadertext)).getCurrentTextColor());
        assertTrue(find(card, ListView.class).getAdapter().getCount() >= 15);

        // A saved day without a date still builds both cards, their header giving the error text in light red.
        saved.main.time = null;
        // The dateless record is saved under both cards' keys, WEATHER_WIDGET_NAME being the
        // weather card's, so each card loads it after its own failed fetch.
        AppTools.saveWeather(app, saved, "TimesWidget");
        AppTools.saveWeather(app, saved, WeatherWidget.WEATHER_WIDGET_NAME);
        card = start(TimesWidget.class);
        // The weather card in the same activity has its own fetch, which is waited on separately.
        WeatherWidget weather = find(activity.findViewById(R.id.nav_view), WeatherWidget.class);
        waitForFetch(weather);
        for (View shown : new View[]{card, weather}) {
            assertEquals(app.getString(R.string.generic_error_text), text(shown, R.id.WidgetHeadertext));
            assertEquals(app.getResources().getColor(R.color.lightRed), ((TextView) shown.findViewById(R.id.WidgetHeadertext)).getCurrentTextColor());
        }
    }

    @Test
    public void weatherCardShowsTheServedConditionsInCelsiusThenAfterATapInFahrenheit() throws Exception {
        settings.putString("TempUnit", "");   // unset, the default: fetched and shown as metric
        WeatherWidget card = start(WeatherWidget.class);
        assertEquals("Haifa", text(card, R.id.WidgetHeaderSubTitle));
        // The temperature and wind speed are shown as whole numbers, and humidity with one decimal
        // and a percent sign.
        assertEquals("24°C", text(card, R.id.WeatherTopTemp) + text(card, R.id.WeatherTopTempUnit));
        assertEquals("few clouds", text(card, R.id.WeatherSkyDescription));
        assertEquals("48.0%", text(card, R.id.WeatherTopHumidity));
        assertEquals("4 m/s", text(card, R.id.WeatherWindSpeed));
        // The wind arrow's rotation equals the served wind direction in degrees.
        assertEquals(290f, card.findViewById(R.id.WeatherWindDirection).getRotation(), 0);
        // Images and backgrounds are checked by the resource id they were created from.
        assertEquals(R.drawable.w02d, shadowOf(((android.widget.ImageView) card.findViewById(R.id.WeatherDescriptionImage)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.widget_lightblue_circle_background, shadowOf(card.findViewById(R.id.WidgetBase).getBackground()).getCreatedFromResId());

        // Switching to imperial and tapping refetches, and the card now shows Fahrenheit and miles
        // per hour.
        settings.putString("TempUnit", "imperial");
        card.findViewById(R.id.WidgetBase).performClick();
        waitForFetch(card);
        assertEquals("76°F", text(card, R.id.WeatherTopTemp) + text(card, R.id.WeatherTopTempUnit));
        assertEquals("8 mph", text(card, R.id.WeatherWindSpeed));
    }

    @Test
    public void compassCardShowsTheLocationTheHeadingAndTheBearingToJerusalemAndCopiesTheLocation() throws Exception {
        // The orientation sensor is added before the activity is built, so it exists when the
        // compass card looks for it.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(orientation);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CompassWidget card = find(activity.findViewById(R.id.nav_view), CompassWidget.class);
        // The card is expanded first; the location and sensor events are sent only after that,
        // with an idle between.
        card.findViewById(R.id.WidgetExpander).performClick();
        idle();
        Location telAviv = new Location(LocationManager.GPS_PROVIDER);
        telAviv.setLatitude(32.0809);
        telAviv.setLongitude(34.7806);
        telAviv.setAccuracy(6);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(telAviv);
        // An orientation event whose first value is 30 is expected to show as the heading 30.0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[]{30f, 0f, 0f}).setTimestamp(1).build());
        idle();

        // The first four rows are the latitude, longitude, heading and bearing to the Jerusalem
        // point.
        ListView rows = card.findViewById(R.id.SetsList);
        String[] shown = new String[4];
        for (int i = 0; i < 4; i++) shown[i] = text(rows.getAdapter().getView(i, null, rows), R.id.SetText);
        assertEquals("32.0809", shown[0]);
        assertEquals("34.7806", shown[1]);
        assertEquals("30.0", shown[2]);
        // Initial great-circle bearing from Tel Aviv to 31.7781161, 35.2359927: south-east, about 128 degrees.
        double p1 = Math.toRadians(32.0809), p2 = Math.toRadians(31.7781161), dl = Math.toRadians(35.2359927 - 34.7806);
        // The bearing is atan2(sin Δλ·cos φ2, cos φ1·sin φ2 − sin φ1·cos φ2·cos Δλ) in degrees.
        // The card's value may differ from it by half a degree.
        double bearing = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2), Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
        assertEquals(bearing, Float.parseFloat(shown[3]), 0.5);
        assertTrue(text(card, R.id.tvHeading), text(card, R.id.tvHeading).contains("North: 30.0"));

        // Clicking the bearing row must copy the latitude and longitude, joined by a comma and
        // space, to the clipboard.
        rows.performItemClick(rows.getAdapter().getView(3, null, rows), 3, 3);
        assertEquals("32.0809, 34.7806", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        card.findViewById(R.id.GPSSensorAccuracy_indicator).performClick();
        // The accuracy dialog must begin with the accuracy in metres in parentheses, so 6 gives
        // "(6 m) ".
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("(6 m) "));
    }

    @Test
    public void aPinnedCardIsExpandedWhenTheDrawerOpensAndTheOthersStayCollapsed() throws Exception {
        WeatherWidget weather = start(WeatherWidget.class);
        TimesWidget times = find(activity.findViewById(R.id.nav_view), TimesWidget.class);
        // Pinning stores "true" under WeatherWidgetPinned. Opening the drawer then expands only
        // the pinned card, and closing it hides that card's content frame again.
        weather.findViewById(R.id.WidgetPinButton).performClick();
        assertEquals("true", settings.getString("WeatherWidgetPinned"));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Without animation, so one idle is enough for the drawer listeners to run.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        assertTrue(weather.getIsOpen());
        assertFalse(times.getIsOpen());
        drawer.closeDrawer(GravityCompat.START, false);
        idle();
        assertEquals(View.GONE, weather.findViewById(R.id.WidgetContentFrame).getVisibility());
    }

    @Test
    public void shareSavesTheCardAsAnImageAndOffersIt() throws Exception {
        WeatherWidget card = start(WeatherWidget.class);
        // The URI is registered with an output stream, so the PNG the share writes to it lands in
        // the png buffer.
        Uri image = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(image, png);
        card.findViewById(R.id.WidgetShareButton).performClick();
        Intent chooser = null;
        // The image is written off the main thread; this polls up to 100 times 50 ms for the
        // chooser intent.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        // The title is Siduron_ followed by eight digits, an underscore and six digits.
        assertTrue(chooser.getStringExtra(Intent.EXTRA_TITLE).matches("Siduron_\\d{8}_\\d{6}"));
        assertEquals(image, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        // Bytes 1 to 3 of a PNG file are the letters PNG, after a non-ASCII first byte.
        assertEquals("PNG", new String(png.toByteArray(), 1, 3));
        Thread.sleep(100);
        idle();
        assertEquals(View.GONE, card.findViewById(R.id.WidgetLogoText).getVisibility());   // shown only for the capture
    }
}
