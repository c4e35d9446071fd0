/*
 * Robolectric tests of adding a zone, run against the local ZoneServer. On the add screen, map
 * long clicks drop pins and the tick menu item confirms them; on the photo screen, a picture is
 * picked or taken and sent with the pins. The helpers act as a user would: openAddScreen follows
 * the intent the main screen fires, and pickPhoto replays an image pick as an activity result. The
 * pins pass from the add screen to the photo screen through the default shared preferences under
 * the key cordinates, which the photo tests seed or leave empty to choose their case.
 */
package com.app.streetparking;

import static com.app.streetparking.StreetParkingLauncher.LATITUDE;
import static com.app.streetparking.StreetParkingLauncher.LONGITUDE;
import static com.app.streetparking.StreetParkingLauncher.idleUntil;
import static com.app.streetparking.StreetParkingLauncher.startMapScreen;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.app.streetparking.stubs.ZoneServer;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreetParkingAddActivityTest {
	/**
	 * The stored form of the two pins the first test drops, with coordinates kept as strings. The
	 * send test seeds it so the photo screen has points to send.
	 */
	static final String TWO_POINTS = "[{\"latitude\":\"-33.8371\",\"longitude\":\"151.2101\"},{\"latitude\":\"-33.8374\",\"longitude\":\"151.2109\"}]";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void startBackend() throws Exception {
		// ZoneServer.start returns at once when the server already runs, so calling it before
		// every test is cheap. Zones added by an earlier test in the same JVM stay, which is why
		// the send test reads the last zone rather than a fixed id.
		ZoneServer.start();
	}

	static StreetParkingAddActivity openAddScreen(StreetParkingMainActivity main) {
		main.add.performClick();
		// Clicking add only records the intent. buildActivity with that intent and setup then runs
		// create, start and resume, so the add screen receives whatever the main screen put in the
		// intent.
		return Robolectric.buildActivity(StreetParkingAddActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static void tick(StreetParkingAddActivity add) {
		shadowOf(add).clickMenuItem(R.id.action_tick);
	}

	static String savedPoints() {
		// The key is spelt cordinates, as the app spells it. When nothing is saved the default is
		// returned, so a comparison with TWO_POINTS fails instead of throwing.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("cordinates", "");
	}

	static StreetParkingAddPhotoActivity pickPhoto(File photo) {
		return pickPhoto(new Intent().setData(Uri.fromFile(photo)));
	}

	static StreetParkingAddPhotoActivity pickPhoto(Intent result) {
		StreetParkingAddPhotoActivity activity = Robolectric.buildActivity(StreetParkingAddPhotoActivity.class).setup().get();
		activity.add_img.performClick();
		// The chooser the photo screen started for a result is answered with RESULT_OK and the
		// given intent, which Robolectric delivers to onActivityResult. An intent without data is
		// the camera case exercised below.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
		return activity;
	}

	@Test
	public void pinsBecomeALineAndAreSavedAndANewAddScreenStartsWithNone() {
		StreetParkingMainActivity main = startMapScreen(LATITUDE, LONGITUDE);
		StreetParkingAddActivity add = openAddScreen(main);
		add.mGoogleMap.onMapLongClickListener.onMapLongClick(new LatLng(-33.8371, 151.2101));
		tick(add);
		// A single pin is refused; at least two are needed before tick does anything.
		assertEquals("Please drop at least two pins to continue.", ShadowToast.getTextOfLatestToast());

		add.mGoogleMap.onMapLongClickListener.onMapLongClick(new LatLng(-33.8374, 151.2109));
		add.mGoogleMap.onMapLongClickListener.onMapLongClick(new LatLng(-33.8380, 151.2112));
		assertEquals(3, add.mGoogleMap.markers.size());
		// The first tick turns the three markers into one polyline through all three points and
		// swaps the guide image to this_mapped_park.
		tick(add);
		assertEquals(0, add.mGoogleMap.markers.size());
		assertEquals(1, add.mGoogleMap.polylines.size());
		assertEquals(3, add.mGoogleMap.polylines.get(0).getPoints().size());
		assertEquals(R.drawable.this_mapped_park, shadowOf(add.add_des.getDrawable()).getCreatedFromResId());

		add.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's click handler runs through the main looper, so it is idled before the
		// cleared map is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, add.mGoogleMap.polylines.size());
		assertEquals(R.drawable.add_type, shadowOf(add.add_des.getDrawable()).getCreatedFromResId());
		tick(add);
		// After the back key is confirmed, no pins are left, so tick gives the two-pin warning
		// again.
		assertEquals("the pins were cleared", "Please drop at least two pins to continue.", ShadowToast.getTextOfLatestToast());

		add.mGoogleMap.onMapLongClickListener.onMapLongClick(new LatLng(-33.8371, 151.2101));
		add.mGoogleMap.onMapLongClickListener.onMapLongClick(new LatLng(-33.8374, 151.2109));
		tick(add);
		// Two ticks are needed: the first draws the line, and the second saves the pins in drop
		// order and starts the photo screen.
		tick(add);
		assertEquals(TWO_POINTS, savedPoints());
		assertEquals(StreetParkingAddPhotoActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

		StreetParkingAddActivity next = openAddScreen(main);
		// The reset clears the toasts seen so far, so the latest text can only come from the fresh
		// screen's own tick.
		ShadowToast.reset();
		tick(next);
		assertEquals("no pins of the earlier screen", "Please drop at least two pins to continue.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nextSendsThePointsAndThePhotoThenRestartsTheMapScreen() throws Exception {
		// commit writes synchronously, so the photo screen created next reads these points.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("cordinates", TWO_POINTS).commit();
		StreetParkingAddPhotoActivity noPhoto = Robolectric.buildActivity(StreetParkingAddPhotoActivity.class).setup().get();
		shadowOf(noPhoto).clickMenuItem(R.id.action_next);
		assertEquals("Please select a photo to process further.", ShadowToast.getTextOfLatestToast());

		StreetParkingAddPhotoActivity activity = pickPhoto(new File("stubs/images/zone_1.png"));
		// The test expects the picked picture to be shown 80 pixels wide.
		assertEquals(80, ((BitmapDrawable) activity.add_img.getDrawable()).getBitmap().getWidth());
		shadowOf(activity).clickMenuItem(R.id.action_next);
		// Sending runs off the main thread, so the test waits until the screen finishes itself.
		idleUntil(() -> activity.isFinishing());

		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(StreetParkingMainActivity.class.getName(), restart.getComponent().getClassName());
		// Both flags together start the main screen as the only activity of a new task.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
		JSONObject zone = ZoneServer.zones.get(ZoneServer.zones.size() - 1);
		// ZoneServer.add turns each latitude and longitude string into a number inside a [lat,
		// lng] pair. That is why this array holds numbers, not strings.
		assertEquals("[[-33.8371,151.2101],[-33.8374,151.2109]]", zone.getJSONArray("points").toString());
		// The server names the added image zone_<id>.png and stores the bytes decoded from the
		// Base64 the app posted.
		byte[] picture = ZoneServer.addedImages.get(zone.getString("image"));
		Bitmap stored = BitmapFactory.decodeByteArray(picture, 0, picture.length);
		assertEquals(80, stored.getWidth());
		assertEquals(60, stored.getHeight());
		startMapScreen(LATITUDE, LONGITUDE);
		// The new zone has no type_id or time_id. ZoneServer.list therefore skips it, and the
		// restarted screen still finds only the five zones near the fix.
		assertEquals("the restarted map screen still loads its zones", 5, StreetParkingMainActivity.searchDBDataOri.size());
	}

	@Test
	public void photoIsTurnedUprightByItsExifOrientation() throws Exception {
		File photo = folder.newFile("rotated.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(photo.getPath());
		// EXIF orientation 6 means the stored pixels must be turned 90 degrees clockwise to stand
		// upright, so the 160 by 120 picture becomes 120 by 160.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();

		Bitmap shown = ((BitmapDrawable) pickPhoto(photo).add_img.getDrawable()).getBitmap();

		// The test expects the upright picture at half its size: 120 by 160 becomes 60 by 80.
		assertEquals(60, shown.getWidth());
		assertEquals(80, shown.getHeight());
	}

	@Test
	public void cameraPhotoIsReadFromItsFileAndAPickThatIsNoImageIsIgnored() throws Exception {
		File taken = new File(Environment.getExternalStorageDirectory(), "streetparkingtemp.png");
		taken.getParentFile().mkdirs();
		Files.copy(new File("stubs/images/zone_1.png").toPath(), taken.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// A result with no data is expected to make the screen read the camera file at this fixed
		// path, so a copy of zone_1.png is placed there first.
		assertEquals(80, ((BitmapDrawable) pickPhoto(new Intent()).add_img.getDrawable()).getBitmap().getWidth());

		// An empty file cannot be decoded as an image, so the pick leaves the screen without a
		// photo and next gives the photo warning.
		StreetParkingAddPhotoActivity notImage = pickPhoto(folder.newFile("empty.png"));
		shadowOf(notImage).clickMenuItem(R.id.action_next);
		assertEquals("Please select a photo to process further.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendFailuresEndInAToast() throws Exception {
		StreetParkingAddPhotoActivity activity = pickPhoto(new File("stubs/images/zone_1.png"));
		shadowOf(activity).clickMenuItem(R.id.action_next);
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// Nothing is saved under cordinates in this test, so the backend's add handler throws and
		// answers 400, which the app reports as a failed request.
		assertEquals("no points saved: the backend refuses", "Request Failed.", ShadowToast.getTextOfLatestToast());

		// With the server stopped, the connection on port 80 is refused, which gives the
		// connectivity message instead.
		ZoneServer.stop();
		try {
			ShadowToast.reset();
			shadowOf(activity).clickMenuItem(R.id.action_next);
			idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("Internet connection error. Please connect to 3G or WiFi to use this feature.", ShadowToast.getTextOfLatestToast());
		} finally {
			// The server is restarted even when an assertion fails, so later tests find it
			// running.
			ZoneServer.start();
		}
	}
}
