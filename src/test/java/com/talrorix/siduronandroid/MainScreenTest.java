/*
 * Drives the app's launch path under Robolectric. Each test builds SplashScreen from an intent,
 * answers its dialog, then builds the MainActivity it started, and reads results from shadowed
 * intents, dialogs, list rows and the SettingsStore. setUp starts a local HTTP weather server,
 * publishes its port through the weather.url system property, and clears the static prayer
 * registry so the main screen fills it again. The field front keeps the latest main screen, so the
 * next launch and tearDown can pause it; settings lets tests seed values before a launch and read
 * back what the screens saved.
 */
package com.talrorix.siduronandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import app.obnolix.GeoLocation;
import app.obnolix.JewishCalendarDay;
import app.obnolix.Prayer;
import app.obnolix.PrayerList;
import app.obnolix.SettingsStore;
import app.obnolix.WeatherData;
import app.obnolix.WeatherFetcher;
import app.obnolix.ZmanType;
import app.prayer.util.AppTools;

import com.sun.net.httpserver.HttpServer;
import com.talrorix.siduronandroid.Control.MainActivity;
import com.talrorix.siduronandroid.Control.PrayerContainer;
import com.talrorix.siduronandroid.Control.PrayersPage;
import com.talrorix.siduronandroid.Control.SettingsActivity;
import com.talrorix.siduronandroid.Control.SplashScreen;
import com.talrorix.siduronandroid.Model.Services.DateNotificationService;
import com.talrorix.siduronandroid.Model.Services.SiduronService;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.weather.WeatherStandIn;

/** Launch, the main screen and a book's prayer list, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The Robolectric application; its shadow grants or denies permissions and records the
     * services started through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Backed by the same stored settings the screens use, so values put here before a launch are
     * what the screens read.
     */
    private final SettingsStore settings = new SettingsStore(app);
    private HttpServer weather;
    /**
     * Captured before any test runs so tearDown can put it back; the now-tab test moves the
     * default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * The MainActivity controller from the latest launch, or null when none is open.
     */
    private ActivityController<MainActivity> front;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the URL on the next
        // line.
        weather = WeatherStandIn.start(0, Paths.get("stubs/weather/conditions.properties"));
        System.setProperty("weather.url", "http://127.0.0.1:" + weather.getAddress().getPort());
        // The registry is static and outlives a test in the same JVM, so without this the main
        // screen would find it already filled by an earlier test.
        AppTools.getPrayers().clear(); // as in a new process
        // Granted, the splash screen's permission wait ends at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        weather.stop(0);
        // Paused, as a screen in front would pause it, its now-list refresh thread stands still.
        if (front != null) front.pause();
    }

    /**
     * Runs the main looper's tasks due within the next second of Robolectric's clock, so posted
     * and delayed work, such as the splash screen's handoff, is done before the test reads
     * results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Starts the launcher with the extras, answers the divine-names question if asked, and starts the screen it opens. */
    private MainActivity launch(Intent extras) {
        // The previous main screen is paused first, as a screen coming in front would pause it.
        if (front != null) front.pause();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, new Intent(app, SplashScreen.class).putExtras(extras)).setup().get();
        // When ShowGodNames is still empty, the latest dialog is taken to be the divine-names
        // question and its positive button, button1, is pressed; once a launch has stored the
        // answer, later launches in the same test skip this.
        if (settings.getString("ShowGodNames").isEmpty()) ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        // The splash screen hands off by starting MainActivity; that intent, extras included, is
        // what the main screen is built from.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // setup drives create, start and resume, so the screen is in front when it is returned.
        front = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        return front.get();
    }

    /**
     * Pops started intents off the activity's queue until one names the given screen, so intents
     * started before it are consumed and unavailable to later calls; returns null once the queue
     * is empty. Intents with no component, such as view or chooser intents, are skipped.
     */
    private static Intent started(Activity activity, Class<?> screen) {
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        return null;
    }

    /** The text on a row's button, or null when the row is hidden. */
    private static String row(ListView list, int i) {
        // A fresh row view is asked of the adapter for each index (no view to reuse), so rows the
        // list has not laid out are read too.
        View row = list.getAdapter().getView(i, null, list);
        return row.getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(R.id.ButtonText)).getText().toString() : null;
    }

    private static List<String> shown(ListView list) {
        List<String> titles = new ArrayList<>();
        // Hidden rows are left out, so the result is the visible titles in adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (row(list, i) != null) titles.add(row(list, i));
        return titles;
    }

    /**
     * Clicks the first visible row whose button text equals title; the index is passed as both
     * position and id.
     */
    private static void tap(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(row(list, i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        throw new AssertionError(title + " not listed");
    }

    /**
     * With fresh settings and only approximate location granted, the splash must ask the question,
     * store the answer, start both services and hand MainActivity an intent with no default
     * nusach.
     */
    @Test
    public void firstLaunchAsksTheDivineNamesThenOpensTheMainScreenWithTodaysDate() throws Exception {
        // With only approximate location granted, precise location is asked for (the splash then waits about 11 s for it).
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.GodAlertMessage), ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        // button2 is the negative answer, which is read back below as ShowGodNames "false".
        question.findViewById(android.R.id.button2).performClick();
        // Should the wait not end by itself, a watchdog grants precise location after 30 s.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(30000);
                shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            } catch (InterruptedException waitEnded) {
            }
        });
        // idle runs the splash's delayed work; the interrupt then lands in the watchdog's catch
        // and ends it without granting, so join returns at once.
        watchdog.start();
        idle();
        watchdog.interrupt();
        watchdog.join();
        assertEquals("the wait ended by itself", PackageManager.PERMISSION_DENIED, app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals("false", settings.getString("ShowGodNames"));
        // With no stored default, the splash saves EDOT as TfilotDefaultNosach.
        assertEquals("EDOT", settings.getString("TfilotDefaultNosach"));
        // Started services are popped in start order, so this also checks that SiduronService is
        // started before DateNotificationService.
        assertEquals(SiduronService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(DateNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // NONE means no default book was chosen.
        assertEquals("NONE", next.getStringExtra("MyDefaultNosach"));
        assertTrue(splash.isFinishing());
        assertTrue(Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        front = Robolectric.buildActivity(MainActivity.class, next).setup();
        // The toolbar must show today's Hebrew date as JewishCalendarDay renders it for the
        // current Calendar with the application context.
        assertEquals(new JewishCalendarDay(Calendar.getInstance(), app, true).toString(),
                ((TextView) front.get().findViewById(R.id.toolbar_text)).getText().toString());
        // The release notes of this version show, and are marked as seen.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString().startsWith(app.getString(R.string.ReleaseTitle)));
        assertEquals("1.0", settings.getString("LastAppVersion"));
    }

    /**
     * Seven books are listed in a fixed order; tapping one starts PrayersPage with its code, and
     * tapping a prayer there starts PrayerContainer and counts the use.
     */
    @Test
    public void aBookOpensItsPrayersOfTheDateAndAPrayerTheReadingScreen() {
        MainActivity main = launch(new Intent());
        ListView books = main.findViewById(R.id.NosachimView);
        // Fresh settings hold no use counts, so this is the order the books have before any use is
        // counted.
        assertEquals(Arrays.asList("עדות המזרח", "אשכנז", "ספרד", "תימן בלדי", "תהילים", "תוספות", "חומש"), shown(books));
        tap(books, "ספרד");
        Intent book = started(main, PrayersPage.class);
        assertEquals("Sfard", book.getStringExtra("SelectedNosach"));

        PrayersPage page = Robolectric.buildActivity(PrayersPage.class, book).setup().get();
        assertEquals("ספרד", ((TextView) page.findViewById(R.id.NosachNameTitle)).getText().toString());
        ListView prayers = page.findViewById(R.id.PrayersView);
        List<String> titles = shown(prayers);
        // Its prayers, less those whose date has not come (Purim's scroll and Hanuka's candles never share one).
        assertFalse(titles.toString(), titles.contains("מגילת אסתר") && titles.contains("הדלקת נרות חנוכה"));
        PrayerList sfard = null;
        for (PrayerList b : AppTools.getPrayers()) if (b.getCode().equals("Sfard")) sfard = b;
        // Each Sfard prayer must be listed exactly when it has no listener or its listener is
        // active; the prayer's title is the failure message. If the registry holds no Sfard list,
        // sfard stays null and this throws.
        for (Prayer p : sfard.getItems()) assertEquals(p.getTitle(), p.listener == null || p.listener.isActive(), titles.contains(p.getTitle()));
        tap(prayers, "שחרית");
        Intent reading = started(page, PrayerContainer.class);
        assertEquals("Sfard", reading.getStringExtra("selectedNosach"));
        assertEquals("שחרית", reading.getStringExtra("selectedPrayer"));
        // The use is counted under the book's code, as the main screen reads it back to order the books.
        assertEquals(String.valueOf(sfard.getOffset()), settings.getString("Sfard"));
        // After one use the offset is above zero, so the stored count is not a default zero.
        assertTrue(sfard.getOffset() > 0);
    }

    /**
     * The now tab follows the time of day of the zmanim cached under TimesWidget, picks up a newly
     * saved day at its periodic refresh, and its refresh thread ends with the screen.
     */
    @Test
    public void nowTabListsThePrayersOfTheTimeOfDay() throws Exception {
        // The zmanim cached from the weather stand-in for a place (and its time zone) where it is mid-morning now.
        long offset = Math.round(9.5 - System.currentTimeMillis() / 60000 % 1440 / 60.0);
        if (offset < -12) offset += 24;
        // %+03d gives a signed two-digit hour, for example GMT-04:00 or GMT+11:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        // Longitude is offset × 15 degrees, one hour of the sun's travel, so solar midday there
        // falls near 12:00 in the zone just set.
        AppTools.saveWeather(app, new WeatherFetcher().fetch(new GeoLocation("", 31.77, offset * 15, 0, false), "metric"), "TimesWidget");
        // The day of a place 60 degrees east, where it is past midday; then the stand-in stops, so no card saves a day.
        WeatherData east = new WeatherFetcher().fetch(new GeoLocation("", 31.77, (offset * 15 + 240) % 360 - 180, 0, false), "metric");
        weather.stop(0);
        MainActivity main = launch(new Intent());
        // The launch restores this place's zmanim for the reading screen: midday comes near 12:00.
        assertEquals(12, SplashScreen.getTimesCalendar().getEntry(ZmanType.Hatzot).getHours(), 1);
        ListView now = main.findViewById(R.id.NowView);
        List<String> titles = shown(now);
        assertTrue(titles.toString(), titles.contains("שחרית"));
        assertFalse(titles.toString(), titles.contains("מנחה") || titles.contains("ערבית") || titles.contains("קריאת שמע על המיטה"));
        // The now list draws from Edot Hamizrach, and that code travels in the reading intent
        // below.
        assertEquals("Edot Hamizrach", ((TextView) main.findViewById(R.id.NowListTitle)).getText().toString());
        tap(now, "שחרית");
        Intent reading = started(main, PrayerContainer.class);
        assertEquals("Edot Hamizrach", reading.getStringExtra("selectedNosach"));
        assertEquals("שחרית", reading.getStringExtra("selectedPrayer"));

        // A day saved later reaches the list at the next refresh, 20 s on.
        AppTools.saveWeather(app, east, "TimesWidget");
        // Up to 250 rounds of 100 ms real sleep plus a simulated second of looper time, about 25
        // s, cover the 20 s refresh, which runs on the screen's own thread; the loop leaves as
        // soon as the afternoon prayer appears.
        for (int i = 0; i < 250 && !shown(now).contains("מנחה"); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(shown(now).toString(), shown(now).contains("מנחה") && !shown(now).contains("שחרית"));
        // Destroyed, as on rotation, the screen's refresh thread ends.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("refreshThread");
        field.setAccessible(true);
        Thread refresh = (Thread) field.get(main);
        front.pause().stop().destroy();
        // Cleared so tearDown does not pause a destroyed screen.
        front = null;
        // join waits at most 5 s; isAlive then tells whether the thread ended.
        refresh.join(5000);
        assertFalse(refresh.isAlive());
    }

    /**
     * Each launch passes its extras through the splash into MainActivity: a shortcut, a
     * notification, a push message and an update request.
     */
    @Test
    public void deepLinksOpenWhatTheyCarry() {
        // A shortcut's "NUSACH,description" opens that prayer and counts the use.
        MainActivity main = launch(new Intent().putExtra("@@@", "ASHKENAZ,\u200f\u200fMinhaAsh"));
        Intent reading = started(main, PrayerContainer.class);
        assertEquals("Ashkenaz", reading.getStringExtra("selectedNosach"));
        assertEquals("מנחה", reading.getStringExtra("selectedPrayer"));
        // Exactly one use, counted from fresh settings under the list code Ashkenaz.
        assertEquals("1", settings.getString("Ashkenaz"));

        // The omer notification opens the omer of the default nusach and is cleared.
        settings.putString("TfilotDefaultNosach", "SFARD");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 1 is posted so there is one to clear; a size of 0 afterwards
        // shows it was cleared.
        nm.notify(1, new Notification());
        reading = started(launch(new Intent().putExtra("NotificationExtra", "ShowOmerExtraData")), PrayerContainer.class);
        assertEquals("Sfard", reading.getStringExtra("selectedNosach"));
        assertEquals("ספירת העומר", reading.getStringExtra("selectedPrayer"));
        assertEquals(0, shadowOf(nm).size());

        // A push message is shown; its text "update" opens the store.
        launch(new Intent().putExtra("FirebaseExtra", "Shana tova"));
        assertEquals("Shana tova", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // A TEXT extra of "update" must start a view intent for the app's store listing.
        main = launch(new Intent().putExtra("TEXT", "update"));
        assertEquals("market://details?id=com.talrorix.siduronandroid", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /**
     * With UseMyDefaultNosach on, the stored MyDefaultNosach book opens at launch; with
     * IsNowDefaultNosachUsed also on, the main screen must instead select tab index 1.
     */
    @Test
    public void theDefaultNusachOpensOnLaunch() {
        settings.putString("UseMyDefaultNosach", "true");
        settings.putString("IsNowDefaultNosachUsed", "false");
        settings.putString("MyDefaultNosach", "TEIMAN");
        MainActivity main = launch(new Intent());
        // The stored code TEIMAN appears as the list code Teiman Baladi in the started intent.
        assertEquals("Teiman Baladi", started(main, PrayersPage.class).getStringExtra("SelectedNosach"));

        settings.putString("IsNowDefaultNosachUsed", "true");
        main = launch(new Intent());
        assertEquals(1, ((TabHost) main.findViewById(R.id.MainTabHost)).getCurrentTab());
    }

    /**
     * The exit menu item asks with ExitDialogMessage, and its positive button, button1, finishes
     * the screen once the looper runs.
     */
    @Test
    public void exitAsksThenCloses() {
        MainActivity main = launch(new Intent());
        shadowOf(main).clickMenuItem(R.id.action_exit);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ExitDialogMessage), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void eachDrawerItemStartsWhatItNames() {
        MainActivity main = launch(new Intent());
        NavigationView nav = main.findViewById(R.id.nav_view);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Each row holds the menu item id, the action the started intent must carry (null for the
        // explicit settings intent), and the suffix its target must end with.
        Object[][] items = {
                {R.id.menu_donate, Intent.ACTION_VIEW, "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=PAYPAL_BUTTON_ID"},
                {R.id.menu_contact_us, Intent.ACTION_SENDTO, "mailto:"},
                {R.id.menu_facebook, Intent.ACTION_VIEW, "https://www.facebook.com/examplepage"},
                {R.id.nav_share, Intent.ACTION_SEND, "https://play.google.com/store/apps/details?id=com.talrorix.siduronandroid"},
                {R.id.nav_apps_store, Intent.ACTION_VIEW, "market://details?id=com.talrorix.siduronandroid"},
                {R.id.nav_windows_apps_store, Intent.ACTION_SEND, "https://www.microsoft.com/store/apps/WINDOWS_APP_ID"},
                {R.id.nav_windows_apps_store_DayTimes, Intent.ACTION_SEND, "https://www.microsoft.com/store/apps/WINDOWS_DAYTIMES_APP_ID"},
                {R.id.nav_forum, Intent.ACTION_VIEW, "https://community.example/forum"},
                {R.id.menu_settings, null, SettingsActivity.class.getName()},
        };
        for (Object[] item : items) {
            // The drawer is opened before each item, so the closing check below shows that this
            // item closed it.
            drawer.openDrawer(Gravity.START);
            assertTrue(nav.getMenu().performIdentifierAction((Integer) item[0], 0));
            Intent i = shadowOf(main).getNextStartedActivity();
            // Share items arrive wrapped in a chooser; the intent in EXTRA_INTENT carries the
            // action and text being checked.
            if (Intent.ACTION_CHOOSER.equals(i.getAction())) i = i.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(item[1], i.getAction());
            // The target is the component class for an explicit intent, else the data URI, else
            // the shared text, so send intents are checked by the text they share.
            String target = i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString() != null ? i.getDataString() : i.getStringExtra(Intent.EXTRA_TEXT);
            // Only the tail must match, which is how a bare mailto: or a class name can serve as
            // the expected value.
            assertTrue(target, target.endsWith((String) item[2]));
            idle();
            assertFalse(drawer.isDrawerOpen(Gravity.START));
        }
    }
}
