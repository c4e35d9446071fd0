/*
 * Lets the user outline a parking zone by long-pressing the map to drop pins, then confirm the
 * outline in two presses of the tick action. Pins collect in marker_list. The first press (step 0
 * to 1) needs at least two pins and redraws them as one polyline. The second press writes the pins
 * as a JSON array into the "cordinates" preference, which
 * StreetParkingApiConnection.AddParkingZone later sends, and opens the photo screen. Back at step
 * 1 asks before discarding the pins and returning to step 0.
 */
package com.app.streetparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreetParkingAddActivity extends Activity {

	/**
	 * Shared by every instance and rebound to the default preferences in each onCreate, the same
	 * store StreetParkingApiConnection reads.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;

	GoogleMap mGoogleMap;
	MapFragment mapFragment;
	/**
	 * Static, so it outlives the activity instance. Points stay in tap order, which is also the
	 * order the polyline joins them and the order they are serialized.
	 */
	static List<LatLng> marker_list = new ArrayList<LatLng>();
	LatLng nowPoint = null;
	/**
	 * 0 while pins are being dropped, 1 once the outline is shown as a polyline. Both the tick
	 * handler and the back key branch on it.
	 */
	int step = 0;
	/**
	 * The tick and back handlers assume this is already set when they change the icon of item 0.
	 */
	Menu actionMenu = null;
	ImageView add_des;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_street_parking_add);

		// fix portrait orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();
		// Cleared because the pins of an earlier Add screen belong to an earlier map instance.
		marker_list.clear();

		add_des = (ImageView) findViewById(R.id.add_des);

		mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.map));
		// The map is fetched synchronously, so the rest of onCreate expects it to be ready here.
		mGoogleMap = mapFragment.getMap();
		mGoogleMap.setMyLocationEnabled(true);
		mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
		mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
		// A long press only ever adds a pin. Pins can be removed only all at once, through the
		// back dialog.
		mGoogleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

			@Override
			public void onMapLongClick(LatLng point) {
				mGoogleMap.addMarker(new MarkerOptions().position(point).draggable(false)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_sp)));
				marker_list.add(point);
			}

		});

		// The tracker's fix is used only as the default when no current_lat or current_lon is
		// saved.
		GPSTracker gpsTracker = new GPSTracker(StreetParkingAddActivity.this);

		// For example, if "current_lat" is absent and the tracker reports -33.86, String.valueOf
		// gives "-33.86" and Double.valueOf parses it back. Any saved value must therefore parse
		// as a double. The zoom level is 18.
		mGoogleMap.moveCamera(CameraUpdateFactory
				.newLatLngZoom(
						new LatLng(Double.valueOf(preferences.getString("current_lat", String.valueOf(gpsTracker.getLatitude()))),
								Double.valueOf(preferences.getString("current_lon", String.valueOf(gpsTracker.getLongitude())))),
						18));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.street_parking_add, menu);
		actionMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.action_tick) {
			if (step == 0) {
				// One pin shows the toast and stays at step 0. Two pins, forming a single segment,
				// are enough to advance.
				if (marker_list.size() < 2) {
					Toast.makeText(StreetParkingAddActivity.this, "Please drop at least two pins to continue.", Toast.LENGTH_SHORT)
							.show();
				} else {
					step = 1;
					// Removes the pin markers so only the line remains. marker_list keeps the
					// points for the second press.
					mGoogleMap.clear();
					mGoogleMap.addPolyline(new PolylineOptions().addAll(marker_list).width(5).color(Color.parseColor("#87BA4F")));
					// Item 0 is the tick action. Its new icon signals that the next press saves
					// the outline and moves on.
					actionMenu.getItem(0).setIcon(R.drawable.action_next);
					add_des.setImageResource(R.drawable.this_mapped_park);
				}
			} else {
				// Each point becomes an object with string "latitude" and "longitude" values, so
				// two pins give a two-element array. A JSONException skips only that point.
				JSONArray arr = new JSONArray();
				for (int i = 0; i < marker_list.size(); i++) {
					JSONObject obj = new JSONObject();
					try {
						obj.put("latitude", String.valueOf(marker_list.get(i).latitude));
						obj.put("longitude", String.valueOf(marker_list.get(i).longitude));
						arr.put(obj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				editor.putString("cordinates", arr.toString());
				// commit writes synchronously, so the value is stored before the photo screen can
				// read it.
				editor.commit();
				Intent intent = new Intent(StreetParkingAddActivity.this, StreetParkingAddPhotoActivity.class);
				// This activity is not finished, so returning from the photo screen lands here
				// again at step 1 with the same line.
				startActivity(intent);
			}
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// At step 0 the key falls through to the default handling. Only at step 1 is the
		// confirmation dialog shown.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (step == 1)) {
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(StreetParkingAddActivity.this);
			alertDialog.setCancelable(false);
			alertDialog.setTitle("Your Changes Will Be Lost");
			alertDialog.setMessage("Would you like to return to the Map View?");

			alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Clears both the drawn line and the stored points, so the outline starts from
					// scratch. A previously committed "cordinates" value is left in place.
					mGoogleMap.clear();
					marker_list.clear();
					actionMenu.getItem(0).setIcon(R.drawable.action_tick);
					step = 0;
					add_des.setImageResource(R.drawable.add_type);
				}
			});

			alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alertDialog.show();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
