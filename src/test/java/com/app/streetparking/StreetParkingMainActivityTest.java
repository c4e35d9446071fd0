/*
 * Robolectric tests of the main map screen, run against ZoneServer and GeocoderTable. They cover
 * the first load around the GPS fix, the time buttons and the type filter, picking a zone by tap
 * or pin, the detail screen, refresh, the nav button, loads when the camera rests far away, and
 * address search. The helpers read the static StreetParkingMainActivity.searchDBDataOri, the
 * records of the loaded zones, so every assertion needs the latest load to have ended. That is why
 * the tests wait with idleUntil.
 */
package com.app.streetparking;

import static com.app.streetparking.StreetParkingLauncher.LATITUDE;
import static com.app.streetparking.StreetParkingLauncher.LONGITUDE;
import static com.app.streetparking.StreetParkingLauncher.idleUntil;
import static com.app.streetparking.StreetParkingLauncher.startMapScreen;
import static com.app.streetparking.StreetParkingLauncher.startMapScreenController;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.app.streetparking.stubs.ZoneServer;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreetParkingMainActivityTest {
	/**
	 * Roughly 4.7 km north of the fix: 0.04235 degrees of latitude at about 111 km per degree. It
	 * lies beyond the 3000 m radius ZoneServer uses for the first load.
	 */
	static final LatLng CHATSWOOD_ZONE = new LatLng(-33.79615, 151.1825);

	@Before
	public void startBackend() throws Exception {
		ZoneServer.start();
	}

	static StreetParkingDataStructure.Record zone(int id) {
		for (StreetParkingDataStructure.Record record : StreetParkingMainActivity.searchDBDataOri) {
			if (record.id == id) {
				return record;
			}
		}
		// Null means the zone was not loaded, which lets tests assert that a zone is absent.
		return null;
	}

	static int drawable(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	static <T extends View> T find(View view, Class<T> type) {
		// The search is depth first in child order. The condition stops descending as soon as the
		// view itself matches, so the outermost match on the first branch that has one wins.
		for (int i = 0; !type.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return type.isInstance(view) ? type.cast(view) : null;
	}

	static void assertCamera(StreetParkingMainActivity activity, double latitude, double longitude, float zoom) {
		assertEquals(latitude, activity.mGoogleMap.getCameraPosition().target.latitude, 1e-6);
		assertEquals(longitude, activity.mGoogleMap.getCameraPosition().target.longitude, 1e-6);
		// Coordinates get a tolerance of 1e-6, but the zoom must match exactly.
		assertEquals(zoom, activity.mGoogleMap.getCameraPosition().zoom, 0);
	}

	static void assertShown(boolean shown, int... ids) {
		for (int id : ids) {
			assertEquals("zone " + id, shown, zone(id).line.isVisible());
			// Only some zones get a marker, so a pin's visibility is checked only where one
			// exists.
			if (zone(id).marker != null) {
				assertEquals("pin of zone " + id, shown, zone(id).marker.isVisible());
			}
		}
	}

	@Test
	public void opensCentredOnTheFixWithEveryTimeShown() {
		StreetParkingMainActivity activity = startMapScreen(LATITUDE, LONGITUDE);

		assertCamera(activity, LATITUDE, LONGITUDE, 15);
		TextView[] options = { activity.option1, activity.option2, activity.option3, activity.option4, activity.option5 };
		int[] pressed = { R.drawable.key_1m30m_pressed, R.drawable.key_30m1h_pressed, R.drawable.key_1h2h_pressed,
				R.drawable.key_2h4h_pressed, R.drawable.key_all_day_pressed };
		for (int i = 0; i < options.length; i++) {
			// Every time option starts selected, with white text on its pressed background, so all
			// zones are shown at first.
			assertEquals(Color.WHITE, options[i].getCurrentTextColor());
			assertEquals(pressed[i], shadowOf(options[i].getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void loadsEachNearZoneOnceInItsTimeColour() {
		StreetParkingMainActivity activity = startMapScreen(LATITUDE, LONGITUDE);

		// ZoneServer returns only zones whose centre lies within 3000 m of the requested point, so
		// five zones come back around the fix.
		assertEquals(5, StreetParkingMainActivity.searchDBDataOri.size());
		assertNull("the zone 5 km away", zone(6));
		assertEquals(5, activity.mGoogleMap.polylines.size());
		// The colours are compared as parsed ints, so the test expects each line colour to be the
		// record's colour string parsed.
		assertEquals(Color.parseColor("#E53935"), zone(1).line.getColor());
		assertEquals(Color.parseColor("#8E24AA"), zone(5).line.getColor());
		assertEquals(3, zone(5).line.getPoints().size());
		assertEquals("a pin on the disabled zone only", 1, activity.mGoogleMap.markers.size());
		// ZoneServer sets a record's latitude and longitude to the mean of its points, and the pin
		// is expected at exactly that mean.
		assertEquals(-33.84, zone(3).marker.getPosition().latitude, 1e-9);
		assertEquals(151.20525, zone(3).marker.getPosition().longitude, 1e-9);

		activity.refresh.performClick();
		idleUntil(() -> !activity.isLoading);

		assertEquals(5, StreetParkingMainActivity.searchDBDataOri.size());
		// A second load of the same area must replace the lines, not add to them, so the counts
		// stay at five.
		assertEquals(5, activity.mGoogleMap.polylines.size());
	}

	@Test
	public void loadErrorsEndInAToast() throws Exception {
		ZoneServer.stop();
		try {
			startMapScreen(LATITUDE, LONGITUDE);
			assertEquals("Internet connection error. Please connect to 3G or WiFi to use this feature.", ShadowToast.getTextOfLatestToast());

			// Port 80 is free again after ZoneServer.stop. This server answers the root path with
			// 200, the path ZoneServer answers with OK, and every other path with 500. The
			// connection check therefore passes, but the zone list request fails.
			HttpServer failing = HttpServer.create(new InetSocketAddress(80), 0);
			failing.createContext("/", exchange -> {
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/") ? 200 : 500, -1);
				exchange.close();
			});
			failing.start();
			try {
				StreetParkingMainActivity activity = startMapScreen(LATITUDE, LONGITUDE);
				assertEquals("An error occurred during fetching data. Please try again later.", ShadowToast.getTextOfLatestToast());
				assertTrue(StreetParkingMainActivity.searchDBDataOri.isEmpty());
				// A failed load must still clear isLoading, or refresh would keep saying a load is
				// running.
				assertFalse("a refresh may run again", activity.isLoading);
			} finally {
				failing.stop(0);
			}
		} finally {
			ZoneServer.start();
		}
	}

	@Test
	public void optionButtonShowsAndHidesTheZonesOfItsTime() {
		StreetParkingMainActivity activity = startMapScreen(LATITUDE, LONGITUDE);

		activity.option3.performClick();
		// The first click deselects the option: the text turns black, the background loses its
		// pressed state, and zone 3, whose time the detail panel gives as 1h > 2h, is hidden along
		// with its pin.
		assertEquals(Color.BLACK, activity.option3.getCurrentTextColor());
		assertEquals(R.drawable.key_1h2h, shadowOf(activity.option3.getBackground()).getCreatedFromResId());
		assertShown(false, 3);
		assertShown(true, 1, 2, 4, 5);

		activity.option3.performClick();
		assertEquals(Color.WHITE, activity.option3.getCurrentTextColor());
		assertEquals(R.drawable.key_1h2h_pressed, shadowOf(activity.option3.getBackground()).getCreatedFromResId());
		// A second click restores the option, and every zone is shown again.
		assertShown(true, 1, 2, 3, 4, 5);
	}

	@Test
	public void filterSetHidesAClearedTypeAndCancelKeepsTheFilters() {
		StreetParkingMainActivity activity = startMapScreen(LATITUDE, LONGITUDE);

		shadowOf(activity).clickMenuItem(R.id.action_filter);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int id : new int[] { R.id.checkbox1, R.id.checkbox2, R.id.checkbox3, R.id.checkbox4 }) {
			// The filter dialog opens with all four types checked.
			assertTrue(((CheckBox) dialog.findViewById(id)).isChecked());
		}
		((CheckBox) dialog.findViewById(R.id.checkbox3)).setChecked(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Clearing checkbox3 and pressing Set hides zone 3 only.
		assertShown(false, 3);
		assertShown(true, 1, 2, 4, 5);

		shadowOf(activity).clickMenuItem(R.id.action_filter);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Reopened, the dialog shows the filter state that was applied, not a fresh one.
		assertFalse(((CheckBox) dialog.findViewById(R.id.checkbox3)).isChecked());
		((CheckBox) dialog.findViewById(R.id.checkbox1)).setChecked(false);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel drops the change to checkbox1, so what is shown stays as it was.
		assertShown(false, 3);
		assertShown(true, 1, 2, 4, 5);
	}

	@Test
	public void tapOrPinPicksAZoneAndShowsItsPanel() {
		StreetParkingMainActivity activity = startMapScreen(LATITUDE, LONGITUDE);

		activity.mGoogleMap.onMapClickListener.onMapClick(new LatLng(-33.8395, 151.2090));
		// The tapped zone's line is widened to 15 while the others stay at 5.
		assertEquals(15, zone(2).line.getWidth(), 0);
		assertEquals(5, zone(1).line.getWidth(), 0);
		// The camera moves to the point the test expects for zone 2, at zoom 18.
		assertCamera(activity, -33.839, 151.2091, 18);
		assertEquals(View.VISIBLE, activity.snippet.getVisibility());
		assertEquals(R.drawable.ant_ticketed, drawable(activity.snippet_logo));
		assertEquals("Walker Street East", activity.snippet_title.getText().toString());
		assertEquals("30m > 1h", activity.snippet_description.getText().toString());

		activity.mGoogleMap.onMapClickListener.onMapClick(new LatLng(-33.8500, 151.2200));
		// A tap far from every zone hides the panel.
		assertEquals(View.GONE, activity.snippet.getVisibility());

		activity.mGoogleMap.onMarkerClickListener.onMarkerClick(zone(3).marker);
		assertEquals(15, zone(3).line.getWidth(), 0);
		assertEquals(5, zone(2).line.getWidth(), 0);
		// Picking by pin centres on the pin itself, which is the zone's mean point.
		assertCamera(activity, -33.84, 151.20525, 18);
		assertEquals(View.VISIBLE, activity.snippet.getVisibility());
		assertEquals(R.drawable.ant_disabled, drawable(activity.snippet_logo));
		assertEquals("Berry Street Disabled Bay", activity.snippet_title.getText().toString());
		assertEquals("1h > 2h", activity.snippet_description.getText().toString());
	}

	@Test
	public void detailShowsTheZoneAndItsPhotoThenReadsThePhotoFromTheCache() throws Exception {
		StreetParkingMainActivity activity = startMapScreen(LATITUDE, LONGITUDE);
		activity.mGoogleMap.onMapClickListener.onMapClick(new LatLng(-33.8395, 151.2090));
		// The arrow on the panel starts the detail screen for the picked zone, and its intent is
		// reused below.
		activity.snippet_arrow.performClick();
		Intent detailIntent = shadowOf(activity).getNextStartedActivity();

		StreetParkingDetailActivity detail = Robolectric.buildActivity(StreetParkingDetailActivity.class, detailIntent).setup().get();
		ImageView photo = detail.findViewById(R.id.detail_img);
		// The photo arrives from the server in the background, so the test waits until the image
		// view has a drawable.
		idleUntil(() -> photo.getDrawable() != null);
		assertEquals("Walker Street East", ((TextView) detail.findViewById(R.id.detail_title)).getText().toString());
		assertEquals("Walker Street, North Sydney, NSW, 2060", ((TextView) detail.findViewById(R.id.detail_des)).getText().toString());
		assertEquals("30m > 1h", detail.getTitle().toString());
		assertEquals(R.drawable.ant_ticketed, drawable(detail.findViewById(R.id.detail_logo)));
		assertEquals(160, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		ZoneServer.stop();
		try {
			// With the server stopped, the photo is expected without any waiting, so it must come
			// from the cache filled by the first visit.
			detail = Robolectric.buildActivity(StreetParkingDetailActivity.class, detailIntent).setup().get();
			BitmapDrawable cached = (BitmapDrawable) ((ImageView) detail.findViewById(R.id.detail_img)).getDrawable();
			assertEquals(120, cached.getBitmap().getHeight());
		} finally {
			ZoneServer.start();
		}
	}

	@Test
	public void refreshLoadsAroundTheCameraAndWaitsForARunningLoad() {
		StreetParkingMainActivity activity = startMapScreen(LATITUDE, LONGITUDE);
		activity.mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(CHATSWOOD_ZONE, 15));

		activity.refresh.performClick();
		// The second click comes while the first load is still running, so it only gets the wait
		// toast and starts no load.
		activity.refresh.performClick();
		assertEquals("Fetching data, please wait.", ShadowToast.getTextOfLatestToast());
		idleUntil(() -> !activity.isLoading);

		assertEquals("Victoria Avenue", zone(6).name);
		// After the load around CHATSWOOD_ZONE, zone 6 is known and six lines are drawn in all.
		assertEquals(6, activity.mGoogleMap.polylines.size());
	}

	@Test
	public void navBringsTheCameraBackToTheFix() {
		StreetParkingMainActivity activity = startMapScreen(LATITUDE, LONGITUDE);
		activity.mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(CHATSWOOD_ZONE, 12));

		activity.nav.performClick();

		assertCamera(activity, LATITUDE, LONGITUDE, 15);
	}

	@Test
	public void restingCameraOver2000MetresAwayLoadsTheZonesThereUntilTheScreenCloses() {
		ActivityController<StreetParkingMainActivity> controller = startMapScreenController(LATITUDE, LONGITUDE);
		StreetParkingMainActivity activity = controller.get();
		// 0.0085 degrees of latitude is about 945 m, under the 2000 m the test name gives as the
		// threshold.
		activity.mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.8300, 151.2070), 15));
		long rested = System.currentTimeMillis() + 3500;
		// The test waits 3.5 s of real time for a load that must not start.
		idleUntil(() -> activity.isLoading || System.currentTimeMillis() > rested);
		assertFalse("no load after a move of 950 m", activity.isLoading);

		activity.mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(CHATSWOOD_ZONE, 15));
		// CHATSWOOD_ZONE is about 4.7 km away, so resting there starts a load that brings in zone
		// 6.
		idleUntil(() -> zone(6) != null);

		assertEquals(6, StreetParkingMainActivity.searchDBDataOri.size());
		assertEquals(6, activity.mGoogleMap.polylines.size());

		// After destroy, the screen must not react to camera moves.
		controller.pause().stop().destroy();
		activity.mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LATITUDE, LONGITUDE), 15));
		long closed = System.currentTimeMillis() + 6000;
		idleUntil(() -> System.currentTimeMillis() > closed);
		// The test takes the latitude preference to hold the centre of the last load, so it must
		// still name CHATSWOOD_ZONE after 6 s.
		assertEquals("no load after the screen has closed", String.valueOf(CHATSWOOD_ZONE.latitude),
				PreferenceManager.getDefaultSharedPreferences(activity).getString("latitude", ""));
	}

	@Test
	public void searchMovesTheCameraToTheAddressOrSaysThereIsNone() {
		StreetParkingMainActivity activity = startMapScreen(LATITUDE, LONGITUDE);
		SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
		EditText field = find(search, EditText.class);
		field.requestFocus();
		// The search view takes a query only when its field has focus, so the focus is set on both
		// the view and the activity's shadow.
		shadowOf(activity).setCurrentFocus(field);

		search.setQuery("victoria avenue", true);
		// The test expects the wait toast and then a camera at the given point and zoom 15.
		search.setQuery("Miller Street", true);
		assertEquals("Searching data, please wait.", ShadowToast.getTextOfLatestToast());
		idleUntil(() -> activity.mGoogleMap.getCameraPosition().target.latitude == -33.7961);
		assertCamera(activity, -33.7961, 151.1825, 15);

		search.setQuery("Atlantis", true);
		// GeocoderTable finds no place whose name contains atlantis and returns an empty list,
		// which gives the no-result toast.
		idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("There"));
		assertEquals("There is no result with this address. Please try again.", ShadowToast.getTextOfLatestToast());
	}
}
