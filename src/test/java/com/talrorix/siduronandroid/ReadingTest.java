/*
 * Exercises PrayerContainer, the reading screen, by starting it from PrayersPage's list as a tap
 * would, then checks its loaded text, markers, sections, auto-scroll, pinch zoom, fonts and window
 * settings. Loading and auto-scroll run as AsyncTasks that Robolectric routes to the paused
 * executor in background, so open runs them with runAll and then idles the main looper to deliver
 * their results; nothing queued there runs until runAll. The static prayer registry that
 * MainActivity fills is shared by all tests, so setUp fills it only when it is empty, and the
 * missing-file test removes the prayer it adds. Settings written before open are what the screen
 * reads when it is built.
 */
package com.talrorix.siduronandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.icu.util.HebrewCalendar;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.talrorix.siduronandroid.Control.MainActivity;
import com.talrorix.siduronandroid.Control.PrayerContainer;
import com.talrorix.siduronandroid.Control.PrayersPage;
import com.talrorix.siduronandroid.Control.SplashScreen;
import com.sun.net.httpserver.HttpServer;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;
import app.obnolix.GeoLocation;
import app.obnolix.ObnolixCalendar;
import app.obnolix.Prayer;
import app.obnolix.PrayerList;
import app.obnolix.SettingsStore;
import app.obnolix.Token;
import app.obnolix.WeatherFetcher;
import app.prayer.util.AppTools;
import stub.weather.WeatherStandIn;

/** Reading a prayer (jobs J11-J17): the reading screen opened from a book's list, with its text loaded from the assets. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    // PrayerLoadTask and AutoScrollTask run here, on a worker thread, when runAll() is called.
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Recreated in each setUp on the Robolectric application; tests write it before open so the
     * new screen sees the values.
     */
    private SettingsStore settings;

    @Before
    public void setUp() {
        // The main screen fills the registry of prayer books that the list and reading screens look up.
        if (AppTools.getPrayers().isEmpty())
            Robolectric.buildActivity(MainActivity.class).setup();
        // Every AsyncTask started after this queues on background instead of running.
        ShadowPausedAsyncTask.overrideExecutor(background);
        settings = new SettingsStore(RuntimeEnvironment.getApplication());
        // Set for every test before any reading screen is built.
        settings.putString("EnableScroll", "true");
    }

    /**
     * The divine-names choice, sick list and custom verse are stored before each open, so each
     * screen reads its own values; the second prayer, from another book, must not carry the first
     * one's text.
     */
    @Test
    public void twoPrayersFromTheListsShowTheirOwnTextAndMarkers() {
        settings.putString("ShowGodNames", "true");
        settings.putString("SickList", "ראובן בן לאה, שמעון בן רחל");
        settings.putString("Custom_Pasuk", "פסוק לשמי");
        PrayerContainer shaharit = open("Edot Hamizrach", "שחרית").get();
        List<String> text = shown(shaharit.findViewById(R.id.PrayerContainer));
        assertTrue(text.contains("שחרית — עמידה, טקסט זמני."));
        assertTrue(text.contains("ברוך אתה יהוה אלהינו מלך העולם — ברכה זמנית."));
        // The comma-separated SickList shows one name per line after the line's own text, with the
        // comma and its following space removed.
        assertTrue(text.contains("רפאנו — ראובן בן לאה\nשמעון בן רחל"));
        // The custom verse appears wrapped in double quotes.
        assertTrue(text.contains("\"פסוק לשמי\""));
        assertEquals("שחרית עדות המזרח", ((TextView) shaharit.findViewById(R.id.PrayerTitle)).getText() + " "
                + ((TextView) shaharit.findViewById(R.id.PrayerSubTitle)).getText());
        // Marker names come from the marker menu's adapter, in order.
        assertEquals(Arrays.asList("פתיחה", "קרבנות", "עמידה", "סיום"), markers(shaharit));

        settings.putString("ShowGodNames", "false");
        PrayerContainer arvit = open("Ashkenaz", "ערבית").get();
        text = shown(arvit.findViewById(R.id.PrayerContainer));
        assertTrue(text.contains("ערבית (נוסח אשכנז) — פתיחה, טקסט זמני."));
        assertFalse(text.contains("שחרית — עמידה, טקסט זמני."));
        // A marked span before the first marker block is a marker too, and keeps the rest of its line.
        assertTrue(text.contains("ברכו — טקסט זמני."));
        assertEquals(Arrays.asList("ברכו", "פתיחה", "עמידה"), markers(arvit));
        // A prayer that loaded leaves its screen running; compare the missing-file test.
        assertFalse(arvit.isFinishing());
    }

    /**
     * The weekday and month-day Tehilim prayers keep only today's passage: Calendar picks the
     * weekday and HebrewCalendar the month day.
     */
    @Test
    public void passagesOfAWeekdayOrAMonthDayShowOnlyOnThatDay() {
        Calendar now = Calendar.getInstance();
        List<String> text = shown(open("Tehilim", "תהילים ליום בשבוע").get().findViewById(R.id.PrayerContainer));
        for (int day = 1; day <= 7; day++)
            assertEquals("weekday " + day, day == now.get(Calendar.DAY_OF_WEEK), text.contains("יום " + day + " בשבוע — טקסט זמני."));

        HebrewCalendar hebrew = new HebrewCalendar(now.getTime());
        int today = hebrew.get(Calendar.DAY_OF_MONTH);
        // A month whose actual maximum day is 29 is the short one.
        boolean shortMonth = hebrew.getActualMaximum(Calendar.DAY_OF_MONTH) == 29;
        text = shown(open("Tehilim", "תהילים ליום בחודש").get().findViewById(R.id.PrayerContainer));
        // In a 29-day month the 30th day's passage is read on the 29th.
        for (int day = 1; day <= 30; day++)
            assertEquals("month day " + day, day == today || day == 30 && today == 29 && shortMonth,
                    text.contains("יום " + day + " בחודש — טקסט זמני."));
    }

    /**
     * For each of two hours, the zmanim for a place where it is that hour now are installed on
     * SplashScreen, then the bedtime prayer's night passages and Shaharit's holiday additions are
     * checked.
     */
    @Test
    public void passagesOfAHolidayOrANightShowOnlyThen() throws Exception {
        // The zmanim from the weather stand-in for a place (and its time zone) where it is now mid-morning, then the small hours.
        HttpServer weather = WeatherStandIn.start(0, Paths.get("stubs/weather/conditions.properties"));
        // The port the system chose for port 0 is published as weather.url before any fetch.
        System.setProperty("weather.url", "http://127.0.0.1:" + weather.getAddress().getPort());
        TimeZone zone = TimeZone.getDefault();
        // Saved so the finally block can put back the zmanim other tests see.
        ObnolixCalendar times = SplashScreen.getTimesCalendar();
        try {
            for (double hour : new double[]{9.5, 1.5}) {
                // Rounded as in the main-screen test: for 1.5 at 14:00 UTC, round(−12.5) = −12
                // gives local 02:00; at 20:00 UTC, round(−18.5) = −18 becomes 6, and 20 + 6 − 24
                // gives 02:00.
                long offset = Math.round(hour - System.currentTimeMillis() / 60000 % 1440 / 60.0);
                if (offset < -12) offset += 24;
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
                // buildZmanCalendar turns the fetched weather into the calendar that the reading
                // screen reads through SplashScreen.
                SplashScreen.setTimesCalendar(AppTools.buildZmanCalendar(RuntimeEnvironment.getApplication(),
                        new WeatherFetcher().fetch(new GeoLocation("", 31.77, offset * 15, 0, false), "metric")));
                // A day's night runs from its dawn to the next dawn, so before dawn it is yesterday's night.
                int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK), night = hour > 5 ? today : (today + 5) % 7 + 1;
                List<String> text = shown(open("Edot Hamizrach", "קריאת שמע על המיטה").get().findViewById(R.id.PrayerContainer));
                for (int n = 1; n <= 7; n++)
                    assertEquals(hour + "h, night " + n, n == night, text.contains("הלילה שאחרי יום " + n + " — טקסט זמני."));

                // Rosh Chodesh (day 30, or day 1 until the evening) and Hanuka's eight days from 25 Kislev add to Shaharit, with Hallel.
                HebrewCalendar hebrew = new HebrewCalendar(Calendar.getInstance().getTime());
                // The day of the year less that of 25 Kislev in the same Hebrew year, so 0 to 7
                // are the eight days and days before them are negative.
                int day = hebrew.get(Calendar.DAY_OF_MONTH), hanuka = hebrew.get(Calendar.DAY_OF_YEAR)
                        - new HebrewCalendar(hebrew.get(Calendar.YEAR), HebrewCalendar.KISLEV, 25).get(Calendar.DAY_OF_YEAR);
                // Both hours tested fall before evening, so day 1 counts at each.
                boolean holiday = day == 30 || day == 1 || hanuka >= 0 && hanuka < 8;
                text = shown(open("Edot Hamizrach", "שחרית").get().findViewById(R.id.PrayerContainer));
                assertEquals(hour + "h, " + hebrew.getTime(), holiday, text.contains("תוספת זמנית לראש חודש ולחנוכה."));
                assertEquals(holiday, text.contains("הלל — טקסט זמני, לראש חודש ולחנוכה."));
            }
        } finally {
            TimeZone.setDefault(zone);
            // Restored by assigning the static field directly.
            SplashScreen.timesCalendar = times;
            weather.stop(0);
        }
    }

    /**
     * A marker chosen from the menu scrolls the page to its line and hides the menu; a marker
     * inside a closed section opens it and focuses the line; a DIRECT sub-header button scrolls to
     * its target.
     */
    @Test
    public void aMarkerJumpsToItsSection() {
        PrayerContainer reader = open("Edot Hamizrach", "שחרית").get();
        ScrollView page = reader.findViewById(R.id.Scroller);
        ListView menu = reader.findViewById(R.id.MarkersListView);
        reader.findViewById(R.id.HamburgerButton).performClick();
        idle();
        assertEquals(VISIBLE, reader.findViewById(R.id.MenuContainer).getVisibility());
        // Position 2 is עמידה in the Shaharit marker list that the first test checks.
        shadowOf(menu).performItemClick(2);
        idle();
        assertEquals(line(reader, "עמידה").getTop(), page.getScrollY());
        assertEquals(GONE, reader.findViewById(R.id.MenuContainer).getVisibility());

        // A marker inside a closed section opens the section first.
        shadowOf(menu).performItemClick(1);
        idle();
        TextView offerings = line(reader, "קרבנות");
        // The section's first line now shows, so the section has opened.
        assertTrue(shown(page).contains("שחרית — קרבנות, שורה זמנית 1."));
        assertSame(offerings, ((ViewGroup) offerings.getParent()).getFocusedChild());

        // The DIRECT sub-header button jumps to its target marker.
        page.scrollTo(0, 0);
        line(reader, "מעבר לסיום").performClick();
        idle();
        // A ScrollView cannot scroll past its child's height less its own, so the expected
        // position is capped there: for a 2000 px child in an 800 px page, a line at 1500 gives
        // 1200.
        int bottom = page.getChildAt(0).getHeight() - page.getHeight();
        assertEquals(Math.min(line(reader, "סיום").getTop(), bottom), page.getScrollY());
    }

    /**
     * The header opens the section and the close button shuts it; the pin button opens it and
     * stores "true", which a fresh screen reads so the section starts open.
     */
    @Test
    public void aSectionOpensClosesAndOnceConfirmedStaysPinnedOpen() {
        PrayerContainer reader = open("Edot Hamizrach", "שחרית").get();
        View content = reader.findViewById(R.id.ExpanderContent);
        assertEquals(GONE, content.getVisibility());
        reader.findViewById(R.id.ExpanderHeader).performClick();
        idle();
        assertEquals(VISIBLE, content.getVisibility());
        reader.findViewById(R.id.ExpanderCloseButton).performClick();
        idle();
        assertEquals(GONE, content.getVisibility());

        reader.findViewById(R.id.ExpanderPinButton).performClick();
        idle();
        assertEquals(VISIBLE, content.getVisibility());
        // The key joins the list code, the prayer's code and the section's title with no
        // separator.
        assertEquals("true", settings.getString("Edot HamizrachShaharitקטע מתקפל"));
        assertEquals(VISIBLE, open("Edot Hamizrach", "שחרית").get().findViewById(R.id.ExpanderContent).getVisibility());
    }

    /**
     * With slow scrolling, a double tap pauses the task before it scrolls; without it, the task
     * runs to the page end at a bounded step rate, then hides the level and disables play.
     */
    @Test
    public void autoScrollPausesOnADoubleTapAndOtherwiseRunsToTheEndAndStops() throws Exception {
        settings.putString("SlowScrolling", "true");
        // From the stored level 1.5, one press of down_factor_fab must show 2.
        settings.putString("SlowScrollingLevel", "1.5");
        PrayerContainer reader = open("Edot Hamizrach", "שחרית").get();
        ScrollView page = reader.findViewById(R.id.Scroller);
        View play = reader.findViewById(R.id.fab), faster = reader.findViewById(R.id.down_factor_fab);
        TextView level = reader.findViewById(R.id.ScrollLevelIndicator);
        // Play starts the scroll task, which only queues on background until runAll.
        play.performClick();
        faster.performClick();
        assertEquals("2", level.getText().toString());
        assertEquals(VISIBLE, reader.findViewById(R.id.up_factor_fab).getVisibility());

        TextView line = line(reader, "שחרית — עמידה, טקסט זמני.");
        // Two clicks within 600 ms of looper time count as a double tap.
        line.performClick();
        line.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The task runs only now, after the double tap, so the page must stay at 0 and the speed
        // buttons hide.
        background.runAll();
        idle();
        assertEquals(0, page.getScrollY());
        assertEquals(GONE, faster.getVisibility());

        // Without slow scrolling too, the task posts a step to the main thread at most once a millisecond.
        settings.putString("SlowScrolling", "false");
        play.performClick();
        // runAll gets its own thread because the task keeps going to the end, while the test
        // thread counts what it posts.
        Thread task = new Thread(background::runAll);
        long start = System.nanoTime();
        task.start();
        Thread.sleep(100);
        // The main looper has not run during the 100 ms, so its queue holds every step posted so
        // far and the page has not moved.
        int posted = ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).internalGetSize();
        long millis = (System.nanoTime() - start) / 1_000_000, scrolledMeanwhile = page.getScrollY();
        while (task.isAlive()) idle();
        idle();
        assertEquals(0, scrolledMeanwhile);
        // One step per millisecond plus 20 of slack: in 105 ms at most 125 messages.
        assertTrue(posted + " steps in " + millis + " ms", posted <= millis + 20);
        // The page ends at its largest scroll, child height less page height.
        assertEquals(page.getChildAt(0).getHeight() - page.getHeight(), page.getScrollY());
        assertEquals(GONE, level.getVisibility());
        assertFalse(play.isEnabled());
    }

    @Test
    public void pinchingGrowsTheTextAndSaveStoresTheSize() {
        settings.putString("PrayerFontSize", "26");
        PrayerContainer reader = open("Edot Hamizrach", "שחרית").get();
        TextView line = line(reader, "שחרית — עמידה, טקסט זמני.");
        float before = line.getTextSize();
        ScrollView page = reader.findViewById(R.id.Scroller);
        // ACTION_POINTER_DOWN with pointer index 1 in the index bits reports that the second
        // finger has come down.
        page.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        page.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 300));
        // The line's pixel size scales by 27/26, one step.
        assertEquals(before * 27 / 26, line.getTextSize(), 0.01);

        View save = reader.findViewById(R.id.save_text_size_fab);
        assertEquals(VISIBLE, save.getVisibility());
        save.performClick();
        assertEquals("27", settings.getString("PrayerFontSize"));
        assertEquals("27 " + reader.getString(R.string.SAVED), ShadowToast.getTextOfLatestToast());
        assertEquals(GONE, save.getVisibility());
    }

    @Test
    public void humashSwitchesItsTextToTheStamFontAndBack() {
        PrayerContainer reader = open("Humash", "שניים מקרא ואחד תרגום").get();
        View stam = reader.findViewById(R.id.TikunKorim);
        assertEquals(VISIBLE, stam.getVisibility());
        TextView line = line(reader, "שניים מקרא ואחד תרגום — פרשת השבוע, טקסט זמני.");
        Typeface chosen = line.getTypeface();
        stam.performClick();
        assertNotSame(chosen, line.getTypeface());
        stam.performClick();
        // assertSame requires the very first Typeface object back, not an equal one.
        assertSame(chosen, line.getTypeface());
    }

    @Test
    public void readingKeepsTheScreenOnInTheNightThemeAndSilentUntilClosed() {
        settings.putString("ScreenAlive", "true");
        settings.putString("NightMode", "true");
        settings.putString("AutoNightModeEnabled", "false");
        settings.putString("NightModeType", "dark");
        settings.putString("PrayerInSilent", "true");
        settings.putString("PrayerInSilentType", "SILENT");
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        ActivityController<PrayerContainer> controller = open("Edot Hamizrach", "שחרית");
        PrayerContainer reader = controller.get();
        assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(reader.getResources().getColor(R.color.nightScrollBackground),
                ((ColorDrawable) reader.findViewById(R.id.Scroller).getBackground()).getColor());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        controller.pause().stop().destroy();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void aPrayerWhoseFileIsMissingReportsTheFailureAndCloses() {
        PrayerList additions = null;
        for (PrayerList list : AppTools.getPrayers())
            if (list.getCode().equals("Additional")) additions = list;
        Prayer missing = new Prayer("תפילה חסרה", "NoSuchPrayer", 20, "", "");
        // The list is shared through the static registry, so the finally block removes the prayer
        // even when an assert fails.
        additions.addItem(missing);
        try {
            PrayerContainer reader = open("Additional", "תפילה חסרה").get();
            assertEquals(reader.getString(R.string.PrayerLoadingError), ShadowToast.getTextOfLatestToast());
            assertTrue(reader.isFinishing());
        } finally {
            additions.getItems().remove(missing);
        }
    }

    /** Taps the prayer on its book's list page, starts the reading screen that tap asks for, and lets the text load. */
    private ActivityController<PrayerContainer> open(String listCode, String title) {
        // The list page gets the book's code in SelectedNosach.
        PrayersPage page = Robolectric.buildActivity(PrayersPage.class, new Intent().putExtra("SelectedNosach", listCode)).setup().get();
        ListView list = page.findViewById(R.id.PrayersView);
        int position = 0;
        while (!((Prayer) list.getItemAtPosition(position)).getTitle().equals(title)) position++;
        shadowOf(list).performItemClick(position);
        ActivityController<PrayerContainer> reader =
                Robolectric.buildActivity(PrayerContainer.class, shadowOf(page).getNextStartedActivity()).setup();
        // The load task queued during setup runs here; the idle then delivers its result to the
        // screen.
        background.runAll();
        idle();
        return reader;
    }

    /**
     * Runs only the main-looper tasks due at the current clock time, without moving time forward.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static List<String> markers(PrayerContainer reader) {
        ListView menu = reader.findViewById(R.id.MarkersListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) names.add(((Token) menu.getItemAtPosition(i)).getName());
        return names;
    }

    /** The texts of the views that are shown (visible, inside visible parents). */
    private static List<String> shown(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible view hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != VISIBLE) return texts;
        // Buttons and other TextView subclasses count too.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(shown(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /**
     * findViewsWithText matches by containment and ignores case, so the exact comparison keeps
     * only this line; the first exact match in view order wins, and a missing line fails the test.
     */
    private static TextView line(PrayerContainer reader, String text) {
        ArrayList<View> found = new ArrayList<>();
        reader.findViewById(R.id.PrayerContainer).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (((TextView) view).getText().toString().equals(text)) return (TextView) view;
        throw new AssertionError("no line " + text);
    }

    /** Two fingers on the page, the second one spread the given distance from the first. */
    private static MotionEvent twoFingers(int action, float spread) {
        // Default properties give pointer id 0; the second pointer is set to id 1.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords first = new MotionEvent.PointerCoords(), second = new MotionEvent.PointerCoords();
        // Both fingers share x = 100 and the first sits at y = 100, so spread is the vertical gap
        // between them.
        first.x = first.y = second.x = 100;
        second.y = 100 + spread;
        long now = SystemClock.uptimeMillis();
        // No meta or button state, precision 1 on both axes, and device, edge flags, source and
        // flags all 0.
        return MotionEvent.obtain(now, now, action, 2, ids, new MotionEvent.PointerCoords[]{first, second}, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
