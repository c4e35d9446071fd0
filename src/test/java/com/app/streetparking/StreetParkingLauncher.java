/*
 * Shared start-up for the tests and a runnable start. It plants a GPS fix in Robolectric's
 * LocationManager, launches the main map screen with the launcher intent, and returns only after
 * the first zone load has ended. idleUntil is the wait every test uses for work that finishes off
 * the main thread: it lets real time pass for background threads and advances the paused main
 * looper's clock in step. start prints the camera target, each loaded zone and the latest toast,
 * then draws the window into a PNG.
 */
package com.app.streetparking;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.app.streetparking.stubs.ZoneServer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: run with mvn -q test -Dtest=StreetParkingLauncher. Robolectric is the device: the start
 * gives it a GPS fix (-Dgps.latitude, -Dgps.longitude), opens the map screen as the launcher icon
 * does, prints what the screen shows and saves a picture of it to target/street-parking-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreetParkingLauncher {
	/**
	 * The fix every test starts from, and start's default when -Dgps.latitude or -Dgps.longitude
	 * is not given.
	 */
	static final double LATITUDE = -33.8385, LONGITUDE = 151.2070;

	static StreetParkingMainActivity startMapScreen(double latitude, double longitude) {
		return startMapScreenController(latitude, longitude).get();
	}

	static ActivityController<StreetParkingMainActivity> startMapScreenController(double latitude, double longitude) {
		Context context = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		// This makes the fix the GPS provider's last known location. It has to happen before setup
		// so the screen finds it while being created.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(context, StreetParkingMainActivity.class);
		// setup runs create, start, postCreate, resume and makes the window visible, so the first
		// load is already under way on return.
		ActivityController<StreetParkingMainActivity> controller = Robolectric.buildActivity(StreetParkingMainActivity.class, launcher).setup();
		// isLoading is also cleared when a load fails, so this wait ends in the error tests too.
		idleUntil(() -> !controller.get().isLoading);
		return controller;
	}

	/** Runs the main looper and its clock, as the device would, until done or 10 s have passed. */
	static void idleUntil(BooleanSupplier done) {
		// 200 rounds of 50 ms make the 10 s limit. The loop gives up without failing, so a
		// condition that is never met shows up as a failing assertion afterwards.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			try {
				// The real sleep lets background requests progress. idleFor then runs the
				// main-looper tasks that fall due within the next 50 ms of the paused clock, such
				// as posted results or delayed checks.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	@Test
	public void start() throws Exception {
		ZoneServer.start();
		StreetParkingMainActivity activity = startMapScreen(Double.parseDouble(System.getProperty("gps.latitude", "" + LATITUDE)),
				Double.parseDouble(System.getProperty("gps.longitude", "" + LONGITUDE)));
		System.out.println("Map centred on " + activity.mGoogleMap.getCameraPosition().target.latitude + ", "
				+ activity.mGoogleMap.getCameraPosition().target.longitude);
		for (StreetParkingDataStructure.Record record : StreetParkingMainActivity.searchDBDataOri) {
			System.out.println("Zone " + record.id + ": " + record.name + ", " + record.time_name + " (" + record.type_name + ")"
					+ (record.line.isVisible() ? "" : ", hidden") + (record.marker != null ? ", with a pin" : ""));
		}
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		View window = activity.getWindow().getDecorView();
		// NATIVE graphics mode gives the window real pixels, so the drawn bitmap is an actual
		// picture of the laid-out screen.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/street-parking-main.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/street-parking-main.png");
	}
}
