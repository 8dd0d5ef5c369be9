/*
 * Tests the app's background services by starting each one for real and checking what it posts:
 * the date notification, the Omer reminder, the missing-settings notice, the launcher shortcuts,
 * the boot and restart broadcasts, and push messages. The services' loops run on their own
 * threads, so tests poll with await for the loop's first result instead of stepping a looper.
 * Tests that move "now" do it through localTime, which swaps the default time zone; tearDown puts
 * the zone back and destroys whatever service a test left in started. Each test starts from fresh
 * Robolectric application state, so stored settings and notifications never carry over between
 * tests.
 */
package com.talrorix.siduronandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.obnolix.HebrewDate;
import app.obnolix.Nusach;
import app.obnolix.Prayer;
import app.obnolix.PrayerBookType;
import app.obnolix.PrayerList;
import app.obnolix.SettingsStore;
import app.obnolix.WeatherData;
import app.obnolix.ZmanType;
import app.prayer.util.AppTools;

import com.google.firebase.messaging.RemoteMessage;
import com.talrorix.siduronandroid.Control.SettingsActivity;
import com.talrorix.siduronandroid.Control.SplashScreen;
import com.talrorix.siduronandroid.Model.Services.DateNotificationService;
import com.talrorix.siduronandroid.Model.Services.MyFirebaseMessagingService;
import com.talrorix.siduronandroid.Model.Services.SiduronService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The services run endless loops on their own threads; each test starts the real service and waits a bounded
 * time for what the loop's first pass posts. TimesAutoLocation stays off, so no weather is fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * The settings store, notification manager and services all share this one application
	 * context, so a value put here is what the service reads.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final SettingsStore settings = new SettingsStore(context);
	private final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Captured when the test instance is built, before any test calls localTime, so tearDown can
	 * restore the zone the run started with.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	/**
	 * Set by a test whose service should be destroyed in tearDown; left null by tests that destroy
	 * their own services.
	 */
	private ServiceController<?> started;

	@After
	public void tearDown() {
		// destroy ends the loops; with the setting off a date thread still ending posts nothing more.
		settings.putString("ShowDateNotifications", "false");
		// Runs after the setting is switched off, so a date thread that ends during destroy posts
		// nothing more.
		if (started != null) started.destroy();
		TimeZone.setDefault(zone);
	}

	/**
	 * Polls up to 200 times with a 25 ms sleep between calls, about five seconds in all, and
	 * returns the first non-null result. If the condition never holds, it returns null and the
	 * caller's assertNotNull fails with its message.
	 */
	private static <T> T await(Callable<T> what) throws Exception {
		T result = null;
		// The assignment inside the condition keeps the last call's value, so no extra call is
		// made after the loop ends.
		for (int i = 0; i < 200 && (result = what.call()) == null; i++) Thread.sleep(25);
		return result;
	}

	/** Puts "now" at the local time of day through the time zone: there is no clock seam. */
	private static void localTime(int hour, int minute) throws InterruptedException {
		while (System.currentTimeMillis() / 1000 % 60 > 55) Thread.sleep(1000);
		// Minutes since UTC midnight, in the range 0 to 1439; seconds are dropped, which is why
		// the wait above keeps at least five seconds of the minute ahead.
		long utcMinutes = System.currentTimeMillis() / 60000 % (24 * 60);
		// The added 2160 (1440 + 720) keeps the left side positive for any target and UTC minute,
		// so the result falls between -720 and 719. Example: noon is 720; at 16:40 UTC (1000) this
		// gives (720 - 1000 + 2160) % 1440 - 720 = -280, so the zone becomes GMT-04:40 and local
		// time reads 12:00.
		int offset = (int) ((hour * 60 + minute - utcMinutes + 2160) % 1440 - 720);
		// Builds a custom zone id such as GMT-04:40, with hours and minutes padded to two digits;
		// the sign comes from the offset.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
	}

	/** The live threads, apart from those in old, that run a loop written in the service's onStartCommand. */
	private static List<Thread> commandLoops(Class<?> service, Set<Thread> old) throws Exception {
		List<Thread> loops = new ArrayList<>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				// A frame counts only if its class is nested inside the service, that is, named
				// with the service's name followed by "$", and only on threads that were not
				// running before the test began.
				if (old.contains(thread.getKey()) || !frame.getClassName().startsWith(service.getName() + "$")) continue;
				// Loads the class without initializing it, then asks for the method that encloses
				// it. That method is non-null only for an anonymous or local class declared inside
				// a method.
				Method in = Class.forName(frame.getClassName(), false, service.getClassLoader()).getEnclosingMethod();
				if (in != null && in.getName().equals("onStartCommand")) {
					loops.add(thread.getKey());
					// One matching frame is enough, so each thread is listed at most once however
					// deep its stack is.
					break;
				}
			}
		}
		return loops;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void dateNotificationShowsTodaysHebrewDateWithTheCachedTimes() throws Exception {
		Calendar now = Calendar.getInstance();
		Calendar midnight = (Calendar) now.clone();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		// Local midnight in epoch seconds; the cached sunrise and sunset below are placed 6 and 17
		// hours after it, so they fall on today.
		int dayStart = (int) (midnight.getTimeInMillis() / 1000);
		AppTools.saveWeather(context, new WeatherData(0, "", "01d", "Jerusalem", "he", now, 0, 0, 31.77, 35.21, 754, 40, 1012,
				0, 0, 0, "IL", dayStart + 6 * 3600, dayStart + 17 * 3600, 0, "Clear", "clear sky"), "TimesWidget");
		settings.putString("ShowDateNotifications", "true");
		started = Robolectric.buildService(DateNotificationService.class).create().startCommand(0, 1);

		// The date notification uses id 2; the loop's first pass posts it, so the test waits for
		// it instead of stepping a looper.
		Notification n = await(() -> shadowOf(nm).getNotification(2));
		assertNotNull("the date notification is posted", n);
		HebrewDate today = new HebrewDate(Calendar.getInstance(), context);
		// Inflates the notification's RemoteViews into a real view tree so its text views can be
		// read.
		View view = n.contentView.apply(context, new FrameLayout(context));
		assertEquals("יום " + today.getWeekdayName(), text(view, R.id.small_notification_dayofweek_text));
		assertEquals(today.getHebrewYearText(), text(view, R.id.small_notification_year_text));
		// Only the suffix after the colon is checked, since the text before it is not fixed here.
		assertTrue(text(view, R.id.small_notification_text_updated).endsWith(": " + today.getHebrewDayText() + " " + today.getHebrewMonthText()));
		assertEquals(context.getResources().getColor(R.color.darkGreen), ((TextView) view.findViewById(R.id.small_notification_text)).getCurrentTextColor());
		assertEquals(SettingsActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// Switched off and on again in the same service, the ended date thread gives way to a new one.
		DateNotificationService service = (DateNotificationService) started.get();
		settings.putString("ShowDateNotifications", "false");
		// With the setting off, this lets the running date thread end; the thread is read by
		// reflection so the test can wait for it to stop.
		service.startDateThread(context);
		Field thread = DateNotificationService.class.getDeclaredField("notifyThread");
		thread.setAccessible(true);
		((Thread) thread.get(service)).join(2000);
		settings.putString("ShowDateNotifications", "true");
		// Checks that once the earlier thread has ended, turning the setting back on starts a new
		// date thread instead of being refused because an old one exists.
		assertTrue("the date thread runs again", service.startDateThread(context));
	}

	@Test
	public void eachServiceRunsOneCommandLoopAndEndsItOnDestroy() throws Exception {
		settings.putString("ShowDateNotifications", "true");
		// Threads alive before any service starts; commandLoops leaves these out, so only loops
		// started here are counted.
		Set<Thread> old = Thread.getAllStackTraces().keySet();
		for (Class<? extends Service> type : Arrays.asList(DateNotificationService.class, SiduronService.class)) {
			ServiceController<? extends Service> service = Robolectric.buildService(type).create().startCommand(0, 1);
			Thread.sleep(1000);   // the first pass may start the Omer loop too
			// The loop count after a single start becomes the upper bound that later starts must
			// not exceed.
			int once = commandLoops(type, old).size();
			// Two more start commands to the same service; a service that started a new loop each
			// time would push the count above once.
			service.startCommand(0, 2).startCommand(0, 3);
			Thread.sleep(500);
			assertTrue(type.getSimpleName() + " keeps its loops when started again", commandLoops(type, old).size() <= once);
			service.destroy();
			// Each loop gets up to two seconds to notice the destroy and finish before the final
			// count is taken.
			for (Thread loop : commandLoops(type, old)) loop.join(2000);
			assertEquals(type.getSimpleName() + " ends its loops on destroy", 0, commandLoops(type, old).size());
		}
	}

	@Test
	public void omerReminderShowsTheDaysCountAndRemindMeLaterClearsIt() throws Exception {
		// The loop's check takes the date as a parameter but rolls to the real tomorrow from the 19:50 cutoff
		// on, so "now" is put at noon and the date is given.
		localTime(12, 0);
		settings.putString("ShowOmerNotifications", "true");
		settings.putString("TfilotDefaultNosach", "ASHKENAZ");
		started = Robolectric.buildService(SiduronService.class).create();
		Calendar day = Calendar.getInstance();
		day.set(2026, Calendar.APRIL, 12, 20, 0);
		HebrewDate omerDay = new HebrewDate(day, context, false);
		Method check = SiduronService.class.getDeclaredMethod("checkOmerNotification", SettingsStore.class, HebrewDate.class);
		check.setAccessible(true);
		// The check is private, so it is called by reflection with a fixed date instead of waiting
		// for the loop.
		check.invoke(started.get(), settings, omerDay);

		Notification n = shadowOf(nm).getNotification(1);
		assertNotNull("the omer reminder is posted", n);
		assertTrue(n.extras.getString(Notification.EXTRA_TEXT), n.extras.getString(Notification.EXTRA_TEXT).startsWith("10 בעומר"));
		assertEquals("ShowOmerExtraData", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("NotificationExtra"));
		// The first action is "remind me later". Idling the main looper delivers its broadcast,
		// which cancels id 1 and empties the stored last-show time.
		n.actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("remind me later clears it", shadowOf(nm).getNotification(1));
		assertEquals("", settings.getString("ShowOmerNotificationsLastShowTime"));

		check.invoke(started.get(), settings, omerDay);
		assertNotNull("and lets the next check show it again", shadowOf(nm).getNotification(1));
		nm.cancelAll();
		// After the earlier post the last-show time is stored again, so a repeat check on the same
		// side of the cutoff posts nothing even with the notification cancelled.
		check.invoke(started.get(), settings, omerDay);
		assertNull("but only once on the same side of the cutoff", shadowOf(nm).getNotification(1));

		// On the cutoff minute itself the reminder is due and is for the coming night: the real tomorrow.
		localTime(19, 50);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// The expected text comes from the same reader for tomorrow's date, with the "Ash" suffix
		// matching the ASHKENAZ nusach set above.
		String expected = AppTools.readTextForDate(context, new HebrewDate(tomorrow, context, SplashScreen.isInIsrael(context)), "Ash");
		check.invoke(started.get(), settings, omerDay);
		n = shadowOf(nm).getNotification(1);
		// If there is no reminder text for tomorrow, expected is empty, and the assertion then
		// requires that no notification was posted.
		assertEquals(expected.trim(), n == null ? "" : n.extras.getString(Notification.EXTRA_TEXT).trim());
	}

	@Test
	public void settingsNotificationListsWhatIsStillToConfigureOnceAfterARestart() throws Exception {
		settings.putString("IsDefaultNosachUsed", "false");
		settings.putString("PrayerTextMarginWidth", "40");
		settings.putString("ImInIsrael", "true");
		// Two runs, each on a fresh service instance. Each run must post the notice again, because
		// the notifications are cleared at the start of the run.
		for (int run = 0; run < 2; run++) {
			nm.cancelAll();
			started = Robolectric.buildService(SiduronService.class).create().startCommand(0, 1);
			Notification n = await(() -> shadowOf(nm).getNotification(0));
			assertNotNull("the settings notification is posted", n);
			assertEquals("Some settings are missing", n.extras.getString(Notification.EXTRA_TITLE));
			// Lists the two items still to configure, joined by a comma and a space.
			assertEquals("Default nosach, Default nosach list", n.extras.getString(Notification.EXTRA_TEXT));
			assertEquals(SettingsActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
			started.destroy();
		}
		// Both services are already destroyed, so tearDown must not destroy the last one a second
		// time.
		started = null;
	}

	@Test
	public void shortcutsHoldTheNowPrayers() throws Exception {
		PrayerList book = new PrayerList("אשכנז", "Ashkenaz", "אשכנז", Nusach.ASHKENAZ);
		book.setCategory(PrayerBookType.Tfila);
		book.addItem(new Prayer("שחרית", "ShaharitAsh", 1, "", "", ZmanType.Alot90, ZmanType.Hatzot, Prayer.PrayerGroup.BASE_PRAYERS));
		book.addItem(new Prayer("מנחה", "MinhaAsh", 2, "", "", ZmanType.MinhaGdola, ZmanType.Kochavim, Prayer.PrayerGroup.BASE_PRAYERS));
		// A prayer with no time window; it never appears among the expected shortcuts.
		book.addItem(new Prayer("אשר יצר", "AsherYatzarAsh", 7, "", ""));
		// The prayer list is static and shared, so it is cleared first to leave only this book.
		AppTools.getPrayers().clear();
		AppTools.addPrayer(book);
		settings.putString("TfilotDefaultNosach", "ASHKENAZ");
		// Computes the visible times for today; the shortcuts are built from what this leaves
		// visible.
		AppTools.refreshVisibleTimes(book, new HebrewDate(Calendar.getInstance(), context), null);
		ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
		started = Robolectric.buildService(SiduronService.class).create().startCommand(0, 1);

		List<ShortcutInfo> list = await(() -> shortcuts.getDynamicShortcuts().isEmpty() ? null : shortcuts.getDynamicShortcuts());
		assertNotNull("the shortcuts are set", list);
		StringBuilder seen = new StringBuilder();
		for (ShortcutInfo info : list) {
			Intent intent = info.getIntent();
			seen.append(info.getId()).append('=').append(info.getShortLabel()).append('|')
					.append(intent.getComponent() != null ? intent.getStringExtra("@@@") : intent.getData().getHost()).append(' ');
		}
		// Timed prayers take ids 0 and 1 in book order, followed by the two fixed link shortcuts
		// id0 and id1.
		assertEquals("0=שחרית|ASHKENAZ,ShaharitAsh 1=מנחה|ASHKENAZ,MinhaAsh id0=Donate|www.paypal.com "
				+ "id1=Update|play.google.com ", seen.toString());

		// A default nusach with no book loaded still leaves the now prayers as shortcuts, with no book named.
		settings.putString("TfilotDefaultNosach", "SFARD");
		Method update = SiduronService.class.getDeclaredMethod("updateShortcuts");
		update.setAccessible(true);
		// A new service instance runs the private update directly, with SFARD as the default
		// nusach and no SFARD book loaded.
		update.invoke(Robolectric.buildService(SiduronService.class).create().get());
		// The long label is the prayer name followed by a dash; with no book loaded, nothing
		// follows the dash.
		assertEquals("שחרית - ", shortcuts.getDynamicShortcuts().get(0).getLongLabel().toString());
	}

	@Test
	public void bootAndTheServiceDestroyedBroadcastStartTheServices() {
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Started-service intents come off a queue, so the two reads check both services and the
		// order they were started in.
		assertEquals(SiduronService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(DateNotificationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		// Destroying SiduronService sends the restart broadcast; idling the looper delivers it,
		// and the service is then queued to start again.
		Robolectric.buildService(SiduronService.class).create().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SiduronService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void pushMessagesOpenTheAppOrTheStore() {
		MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		// The "id" data value becomes the notification id, so the two messages below are posted as
		// 7 and 8.
		service.onMessageReceived(new RemoteMessage.Builder("app").addData("LinkType", "app_launch").addData("id", "7")
				.setNotification(new RemoteMessage.Notification("New prayers", "Selichot were added", null, null)).build());
		service.onMessageReceived(new RemoteMessage.Builder("app").addData("LinkType", "store_update").addData("id", "8")
				.setNotification(new RemoteMessage.Notification("Update", "A new version is out", null, null)).build());

		Notification app = shadowOf(nm).getNotification(7);
		assertEquals("New prayers", app.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Selichot were added", app.extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(app.contentIntent).getSavedIntent();
		assertEquals(SplashScreen.class.getName(), open.getComponent().getClassName());
		assertEquals("Selichot were added", open.getStringExtra("FirebaseExtra"));
		// Only the store link adds a TEXT extra; an app launch carries just the message body.
		assertNull(open.getStringExtra("TEXT"));
		Intent store = shadowOf(shadowOf(nm).getNotification(8).contentIntent).getSavedIntent();
		assertEquals("A new version is out", store.getStringExtra("FirebaseExtra"));
		assertEquals("update", store.getStringExtra("TEXT"));

		// A message with no id opens the app with its own text, not an earlier message's.
		service.onMessageReceived(new RemoteMessage.Builder("app").addData("LinkType", "app_launch")
				.setNotification(new RemoteMessage.Notification("Shabbat", "Candle lighting at 16:10", null, null)).build());
		// With no id in the data, the notification is posted under id 0 and carries this message's
		// body, not a body left over from message 7 or 8.
		Intent plain = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
		assertEquals("Candle lighting at 16:10", plain.getStringExtra("FirebaseExtra"));
		assertNull(plain.getStringExtra("TEXT"));
	}
}
