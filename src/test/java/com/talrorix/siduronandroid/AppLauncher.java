/*
 * Runs the app as a plain program: main hands this class to JUnit, prints any failure traces and
 * exits with 0 on success or 1 otherwise. The single test starts a local weather server and points
 * weather.url at it. It then walks the chain of activities from SplashScreen, giving the main
 * looper two seconds per screen and printing each screen's visible text. Any showing dialog is
 * answered through its first button. Each next started activity is built in turn until a screen
 * starts none.
 */
package com.talrorix.siduronandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrorix.siduronandroid.Control.SplashScreen;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.weather.WeatherStandIn;


/**
 * Starts the app under Robolectric as Android would: builds the launcher activity, follows the activities it
 * starts, and prints what each screen (and any dialog on it) shows, answering a dialog with its first button. Run through the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	public static void main(String[] args) {
		// Set before JUnit starts, so the Robolectric runner does not use preinstrumented
		// framework jars.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(AppLauncher.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		// The weather stand-in (stubs/weather) serves the zmanim and the weather card on this machine.
		int port = WeatherStandIn.start(0, Paths.get("stubs/weather/conditions.properties")).getAddress().getPort();
		System.setProperty("weather.url", "http://127.0.0.1:" + port);
		Activity activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Each pass handles one screen; activity becomes null when nothing further was started.
		while (activity != null) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			System.out.println("== " + activity.getClass().getSimpleName());
			print(activity.getWindow().getDecorView());
			// The latest dialog may already be dismissed, so it is printed and answered only while
			// it is showing.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("-- dialog");
				print(dialog.getWindow().getDecorView());
				TextView answer = dialog.findViewById(android.R.id.button1);
				System.out.println("-- answered: " + answer.getText());
				answer.performClick();
				// Lets the click's effects run, such as a started activity, before the next intent
				// is read.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			}
			// An intent without a component names no class and cannot be built, so the walk also
			// ends there.
			Intent next = shadowOf(activity).getNextStartedActivity();
			activity = next == null || next.getComponent() == null ? null
					: Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	/**
	 * Walks the view tree depth first and prints every TextView that has text, buttons included. A
	 * view that is not VISIBLE is skipped together with all its children, so hidden sections print
	 * nothing.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
