/*
 * Tests the six tabs of the settings screen: each tab shows the stored values, and a change is
 * stored under the key its reader uses, which the test then reads back from the store or from the
 * screen that uses it. One SettingsActivity per test is built lazily by onTab and reused across
 * tab switches; restart() instead builds a fresh splash screen, main screen and settings screen to
 * see the language take effect. Weather requests go to a loopback HTTP server started for each
 * test, so the location tab's weather card gets its data without reaching any other host.
 * Background work is drained either by idling the main looper or, for AsyncTask loads, by a paused
 * executor.
 */
package com.talrorix.siduronandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import app.obnolix.*;
import app.prayer.util.AppTools;

import com.sun.net.httpserver.HttpServer;
import com.talrorix.siduronandroid.Control.*;
import com.talrorix.siduronandroid.Model.Services.DateNotificationService;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stub.weather.WeatherStandIn;

/** The six settings tabs: each shows the stored values and stores a change under the key its reader uses. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Backed by the same application that the activities and services read their settings from.
     */
    private final SettingsStore store = new SettingsStore(RuntimeEnvironment.getApplication());
    /**
     * Null until onTab first builds the screen; a test sets it back to null to force a fresh
     * SettingsActivity.
     */
    private ActivityController<SettingsActivity> screen;
    private SettingsActivity activity;
    private HttpServer weather;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back to build the weather
        // URL.
        weather = WeatherStandIn.start(0, Paths.get("stubs/weather/conditions.properties"));
        System.setProperty("weather.url", "http://127.0.0.1:" + weather.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // weather.url stays on the loopback: threads still running after a test reach no other host.
        weather.stop(0);
    }

    /**
     * Runs everything queued on the main looper, including work posted from background threads.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Sleeps 50 ms and then idles the main looper between checks, for up to 200 checks (about
        // ten seconds). Without idling, results posted back to the main thread would never land.
        // It returns quietly on timeout, so the caller's next assertion reports the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++, idle()) Thread.sleep(50);
    }

    /** Opens the settings screen (once), taps the tab and gives the view. */
    private <T extends View> T onTab(int tab, int id) {
        // setup() runs create, start, resume and visible, so the tabs are laid out before the
        // first one is selected.
        if (screen == null) activity = (screen = Robolectric.buildActivity(SettingsActivity.class).setup()).get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // Idles after selecting the tab so the tab's page is in place before its view is looked
        // up.
        idle();
        return view(id);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) { return (T) activity.findViewById(id); }

    private boolean checked(int id) { return ((CompoundButton) view(id)).isChecked(); }

    private String text(int id) { return ((TextView) view(id)).getText().toString(); }

    private void put(String... keyValues) {
        // Takes alternating key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keyValues.length; i += 2) store.putString(keyValues[i], keyValues[i + 1]);
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Idles the main looper so the work the selection queues runs before the test reads the
        // store.
        idle();
    }

    @Test
    public void generalTabShowsTheNosachSettingsAndTheChosenOneOpensAtLaunch() {
        put("UseMyDefaultNosach", "false", "IsNowDefaultNosachUsed", "false", "MyDefaultNosach", "SFARD",
                "TfilotDefaultNosach", "ASHKENAZ", "HumashDefaultNosach", "TEIMAN", "FastPrayerLoading", "false");
        Spinner my = onTab(0, R.id.DefaultNosachSpinner);
        CompoundButton use = view(R.id.DefaultNosachSwitch);
        // The combined check requires all three to be off: the switch unchecked, the spinner
        // disabled and fast loading unchecked.
        assertFalse(use.isChecked() || my.isEnabled() || checked(R.id.FastPrayerLoadingSwitch));
        // Opening the tab does not write the value back, so the stored "false" stays as it was.
        assertEquals("false", store.getString("FastPrayerLoading"));
        // Spinner positions follow Nusach ordinals, so a stored name maps to its enum position.
        assertEquals(Nusach.SFARD.ordinal(), my.getSelectedItemPosition());
        assertEquals(Nusach.ASHKENAZ.ordinal(), ((Spinner) view(R.id.DefaultNowNosachSpinner)).getSelectedItemPosition());
        assertEquals(Nusach.TEIMAN.ordinal(), ((Spinner) view(R.id.DefaultHumashNosachSpinner)).getSelectedItemPosition());
        use.performClick();
        // Turning the switch on enables the nusach spinner it controls.
        assertTrue(my.isEnabled());
        select(my, Nusach.EDOT.ordinal());
        select((Spinner) view(R.id.DefaultHumashNosachSpinner), Nusach.SFARD.ordinal());
        assertEquals("true", store.getString("UseMyDefaultNosach"));
        assertEquals("SFARD", store.getString("HumashDefaultNosach"));
        // SplashScreen hands the stored nusach to the main screen, which opens its book.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("MyDefaultNosach", store.getString("MyDefaultNosach"))).setup().get();
        idle();
        Intent book = shadowOf(main).getNextStartedActivity();
        assertEquals(PrayersPage.class.getName(), book.getComponent().getClassName());
        assertEquals("Edot Hamizrach", book.getStringExtra("SelectedNosach"));
    }

    /**
     * Restarts the app as the note asks and gives what it shows: the splash screen's divine-names question, the main
     * screen's first tab, the first card's title in the drawer, the settings screen's first tab and its first label.
     */
    private List<String> restart() {
        // Clearing this makes the splash screen ask its divine-names question again, which is the
        // first text returned.
        put("ShowGodNames", "");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        android.app.Dialog question = ShadowDialog.getLatestDialog();
        String asked = ((TextView) question.findViewById(android.R.id.message)).getText().toString();
        // Answers the question with the positive button so the splash screen moves on.
        question.findViewById(android.R.id.button1).performClick();
        // Advances the clock one second so the splash screen's delayed start of the main screen
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        TabHost tabs = main.findViewById(R.id.MainTabHost);
        // Reads the indicator label of the tab tagged "Tab1".
        String tab = shadowOf(shadowOf(tabs).getSpecByTag("Tab1")).getIndicatorLabel();
        String card = ((TextView) main.findViewById(R.id.nav_view).findViewById(R.id.WidgetHeaderTitle)).getText().toString();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return Arrays.asList(asked, tab, card, ((TabLayout) settings.findViewById(R.id.tab_layout)).getTabAt(0).getText().toString(),
                ((TextView) settings.findViewById(R.id.LanguageTitle)).getText().toString());
    }

    @Test
    public void languageIsStoredTheRestartNoteShownOnlyWhenChangedAndTheAppRestartsInIt() {
        // Granted before restart() runs, since restart builds the splash and main screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.INTERNET);
        put("DisplayLanguage", "2");
        Spinner language = onTab(0, R.id.LanguageSpinner);
        // Stored value "2" selects position 2; the expected English texts below belong to that
        // position, and position 1 to Hebrew.
        assertEquals(2, language.getSelectedItemPosition());
        // The restart note stays hidden while the language is unchanged.
        assertEquals(View.GONE, view(R.id.DisplayLanguageNote).getVisibility());
        select(language, 1);
        assertEquals("1", store.getString("DisplayLanguage"));
        assertEquals(View.VISIBLE, view(R.id.DisplayLanguageNote).getVisibility());
        assertEquals(Arrays.asList("כיצד להציג את שם ה' בתפילות?", "בחר נוסח", "מזג האוויר", "כללי", "שפת התצוגה"), restart());

        // Forces onTab to build a new settings screen for the second change, instead of reusing
        // the one from before the restart.
        screen = null;
        select((Spinner) onTab(0, R.id.LanguageSpinner), 2);
        assertEquals("2", store.getString("DisplayLanguage"));
        assertEquals(Arrays.asList("How should the divine name be shown in the prayers?", "Choose a nosach", "Weather", "General", "Display language"), restart());
    }

    @Test
    public void dateNotificationSwitchStartsAndStopsTheService() throws Exception {
        put("ShowDateNotifications", "false");
        CompoundButton date = onTab(0, R.id.ShowDateNotificationSwitch);
        assertFalse(date.isChecked());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        DateNotificationService service = null;
        // On, off, and on and off again: the date is posted each time it is on, and is gone and stays gone once it is off.
        for (int round = 0; round < 2; round++) {
            date.performClick();
            assertEquals("true", store.getString("ShowDateNotifications"));
            // Robolectric only records the start request, so the test builds the service from that
            // same intent and starts it itself.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(DateNotificationService.class.getName(), started.getComponent().getClassName());
            ServiceController<DateNotificationService> controller = Robolectric.buildService(DateNotificationService.class, started).create().startCommand(0, 1);
            service = controller.get();
            // Polls for up to about five seconds for id 2, posted by the service's date thread.
            for (int i = 0; i < 200 && shadowOf(notifications).getNotification(2) == null; i++) Thread.sleep(25);
            assertNotNull("the date is posted", shadowOf(notifications).getNotification(2));
            date.performClick();
            assertEquals("false", store.getString("ShowDateNotifications"));
            // Switching off makes the running service stop itself rather than leaving it to the
            // test.
            assertTrue(shadowOf(service).isStoppedBySelf());
            // Waits so that a date thread still ending would have had time to repost, then checks
            // nothing came back.
            Thread.sleep(1500);
            assertNull("the date stays gone", shadowOf(notifications).getNotification(2));
            controller.destroy();   // as Android does with a service that stopped itself
        }
        // With the setting off, the last service refuses to start a new date thread.
        assertFalse(service.startDateThread(activity));
    }

    @Test
    public void fontTabStoresTheFontAndSizeThatThePrayerTextThenUses() throws Exception {
        put("PrayerFont", FontType.SHIFRA_FONT.toString(), "PrayerFontSize", "20", "PrayerTextMarginWidth", "30",
                "ButtonsFont", FontType.AVIGAIL_FONT.toString());
        // The example's load task runs on this worker when runAll() is called.
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTasks now queue on this executor until runAll, so the example's load is run at a
        // known point.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Visits every tab once before the font tab is checked, so returning to it is what gets
        // tested.
        for (int tab = 0; tab < 6; tab++) onTab(tab, R.id.tab_layout);
        Spinner font = onTab(1, R.id.PrayerChooserSpinner);
        SeekBar size = view(R.id.PrayerFontSizeBar), margin = view(R.id.PrayerTextMarginBar);
        FontPickerView buttons = (FontPickerView) ((ViewGroup) view(R.id.ButtonsFontChooserContainer)).getChildAt(0);
        assertEquals(FontType.SHIFRA_FONT.toString(), font.getSelectedItem().toString());
        // Shows the stored size of 20 over 50.
        assertEquals("20/50", text(R.id.PrayerFontSizeResult));
        assertEquals(30, margin.getProgress());
        assertEquals(FontType.AVIGAIL_FONT.toString(), buttons.getSelectedItem().toString());
        // Position 9 of the font spinner is FRANK_FONT and position 0 of the buttons picker is
        // STAM_FONT, as the assertions below check.
        select(font, 9);
        size.setProgress(34);
        margin.setProgress(60);
        select(buttons, 0);
        assertEquals(FontType.FRANK_FONT.toString(), store.getString("PrayerFont"));
        assertEquals("34", store.getString("PrayerFontSize"));
        assertEquals("60", store.getString("PrayerTextMarginWidth"));
        assertEquals(FontType.STAM_FONT.toString(), store.getString("ButtonsFont"));
        // The typeface SettingsActivity hands out for buttons matches the picker's current font.
        assertEquals(buttons.getSelectedFont(), SettingsActivity.getButtonTypeface());
        // The live example is a PrayerView, the reading screen's text view, and reloads with the new values.
        ViewGroup example = view(R.id.ExampleContainer);
        background.runAll();
        // Runs the queued load, then idles so the results it posted to the main thread reach the
        // example views.
        idle();
        assertEquals(34f, textSizeOf(example, "דוגמה לגופן"), 0);
    }

    private static float textSizeOf(View view, String start) {
        // Depth-first search for the first TextView whose text starts with the given start;
        // returns its size in pixels.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) return ((TextView) view).getTextSize();
        float size = 0;
        // Stops at the first match found. A tree with no match gives 0, which fails the size
        // assertion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount() && size == 0; i++)
            size = textSizeOf(((ViewGroup) view).getChildAt(i), start);
        return size;
    }

    @Test
    public void displayTabStillWorksWhenReopenedAfterTheOtherTabs() {
        // The hour is read once; the times chosen below are set around it so the window contains
        // the current time.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        put("ScreenAlive", "false", "NightMode", "true", "NightModeType", "Dark", "AutoNightModeEnabled", "true",
                "AutoNightModeType", "custom", "AutoNightModeStart", "18:00", "AutoNightModeStop", "",
                "ShowGodNames", "true", "SickList", "a,b");
        // Visits every tab first, so the display tab is reopened after the others have been built.
        for (int tab = 0; tab < 6; tab++) onTab(tab, R.id.tab_layout);
        CompoundButton alive = onTab(2, R.id.ScreenAlive);
        assertFalse(alive.isChecked());
        assertTrue(checked(R.id.NightModeDark) && checked(R.id.AutoNightModeCustom) && checked(R.id.ShowGodNames));
        assertEquals("a,b", text(R.id.SickListText));
        TextView start = view(R.id.CustomStartTimeText);
        assertEquals("18:00", start.getText().toString());
        alive.performClick();
        view(R.id.NightModeNoBlue).performClick();
        ((EditText) view(R.id.SickListText)).setText("x,y");
        start.performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // One hour back, at minute 5; for example, an hour of 0 wraps to 23:05.
        picker.updateTime((hour + 23) % 24, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("true", store.getString("ScreenAlive"));
        assertEquals("x,y", store.getString("SickList"));
        // The start time is shown with both fields padded to two digits.
        assertEquals(String.format("%02d:05", (hour + 23) % 24), start.getText().toString());
        // With no end time stored yet, its picker opens at the shown time and stores the one chosen.
        view(R.id.CustomEndTimeText).performClick();
        idle();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime((hour + 2) % 24, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The end time is stored with no padding, so two hours ahead at minute 0 reads for example
        // "14:0", or "1:0" across midnight.
        assertEquals((hour + 2) % 24 + ":0", store.getString("AutoNightModeStop"));
        // The custom night window now holds the current time, in the NoBlue colours.
        assertEquals(Theme.ORANGE_SHADOWS, AppTools.getNightMode(activity, CalcMode.CUSTOM, null));
    }

    @Test
    public void resetFrequenciesPutsTheBooksBackInTheirFirstOrder() {
        // Book usage counts are stored under each book's code; with sorting on, Teiman Baladi (9)
        // heads the list ahead of Ashkenaz (5).
        put("SortAllNosachim", "false", "Teiman Baladi", "9", "Ashkenaz", "5");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView books = main.findViewById(R.id.NosachimView);
        assertEquals("Teiman Baladi", ((PrayerList) books.getAdapter().getItem(0)).getCode());
        onTab(2, R.id.ResetFreqButton).performClick();
        // The reset writes "0" for every loaded book, not only for the two counts set above.
        for (PrayerList book : AppTools.getPrayers()) assertEquals(book.getCode(), "0", store.getString(book.getCode()));
        // A new main screen is needed because the list order is read when the screen is built.
        books = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.NosachimView);
        // With all counts at zero, Edot Hamizrach comes first.
        assertEquals("Edot Hamizrach", ((PrayerList) books.getAdapter().getItem(0)).getCode());
    }

    @Test
    public void scrollTabShowsAndStoresItsValues() {
        put("EnableScroll", "true", "HideScrollButtons", "true", "ScrollButtonsLeft", "false",
                "SlowScrolling", "true", "SlowScrollingLevel", "2");
        CompoundButton show = onTab(3, R.id.ShowTheAutoScrollButtons);
        // The switch shows the opposite of HideScrollButtons, so a stored "true" leaves it
        // unchecked.
        assertFalse(show.isChecked());
        assertTrue(checked(R.id.SlowScrollLevel2));
        show.performClick();
        view(R.id.SlowScrollLevel2_5).performClick();
        view(R.id.ScrollInLeft).performClick();
        assertEquals("false", store.getString("HideScrollButtons"));
        assertEquals("true", store.getString("ScrollButtonsLeft"));
        // The level is stored as the radio's decimal value, "2.5", not as an index.
        assertEquals("2.5", store.getString("SlowScrollingLevel"));
    }

    @Test
    public void locationTabStoresTheUnitAndCityThatTheWeatherCardThenShows() throws Exception {
        City haifa = AppTools.findCity("Haifa"), paris = AppTools.findCity("Paris");
        put("TempUnit", "metric", "ImInIsrael", "false", "PurimReferenceName", "15", "weatherAutoLocation", "false",
                "WeatherWidgetLocation", AppTools.cityToString(haifa));
        CompoundButton fahrenheit = onTab(4, R.id.Fahrenheit);
        assertTrue(checked(R.id.Celsius) && checked(R.id.notInIsraelRadio) && checked(R.id.Purim15));
        ViewGroup cities = view(R.id.WeatherLocationChooserContainer);
        // The location picker is added at run time as the container's first child.
        assertEquals(haifa, ((Spinner) cities.getChildAt(0)).getSelectedItem());
        fahrenheit.performClick();
        view(R.id.inIsraelRadio).performClick();
        view(R.id.Purimboth).performClick();
        select((Spinner) cities.getChildAt(0), CityList.getCities().indexOf(paris));
        assertEquals("imperial", store.getString("TempUnit"));
        // The radio's change is read through the same check the splash screen uses.
        assertTrue(SplashScreen.isInIsrael(activity));
        assertEquals("both", store.getString("PurimReferenceName"));
        // Turns on automatic location for the times; the times city picker should then be
        // disabled.
        view(R.id.TimesAutoLocation).performClick();
        // Coming back to the screen keeps one city picker each, still off while its place is found automatically.
        screen.pause().resume();
        idle();
        assertEquals(1, cities.getChildCount());
        assertFalse(((ViewGroup) view(R.id.TimesLocationChooserContainer)).getChildAt(0).isEnabled());
        WeatherWidget card = new WeatherWidget(activity);
        // Waits until the weather card's progress view is hidden, that is, until its fetch from
        // the loopback server has finished.
        waitUntil(() -> card.findViewById(R.id.WidgetProgress).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.WeatherAreaUnitF), ((TextView) card.findViewById(R.id.WeatherTopTempUnit)).getText().toString());
        // The expected name is fetched for Paris's coordinates in imperial units from the same
        // server, so it matches what the card shows.
        assertEquals(new WeatherFetcher().fetch(new GeoLocation("", paris.getLatitude(), paris.getLongitude(), 0, true), "imperial").name,
                ((TextView) card.findViewById(R.id.WidgetHeaderSubTitle)).getText().toString());
    }

    @Test
    public void aboutTabShowsTheVersionAndOpensTheStoreSiteAndMail() throws Exception {
        TextView version = onTab(5, R.id.AppVersionText);
        // Shows the installed version name with a "V" prefix.
        assertEquals("V" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName, version.getText().toString());
        view(R.id.RatingButton).performClick();
        // The rating button opens the store's details page for this package.
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        view(R.id.SiteButton).performClick();
        assertEquals(activity.getString(R.string.website), shadowOf(activity).getNextStartedActivity().getDataString());
        view(R.id.EmailButton).performClick();
        // The email button starts an ACTION_SENDTO intent; only the action is checked.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        view(R.id.WhatsIsNew).performClick();
        // "What's new" opens a dialog that is showing, not only built.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
