/*
 * Shows street parking zones on a Google map as coloured polylines, with a pin for zones of type
 * 12, and lets the user toggle them by time option buttons and type filters, tap a zone to see a
 * summary, open a detail or add screen, and search a place name. onCreate wires the views and map
 * listeners, centres on the GPS fix and calls CallRefresh, which runs GetRecordsAsyncTask. Its
 * onPostExecute parses the zone JSON read from preferences, draws any zone ids not yet in
 * searchDBDataOri and calls updateUI to apply the toggles. A Handler runnable polls every second
 * and fetches again once the camera has rested far enough from the last fetch point.
 * SharedPreferences carries state between these parts and to other screens: the current, old and
 * fetch coordinates, the time of the last camera move and the detail_* keys.
 */
package com.app.streetparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreetParkingMainActivity extends Activity {
    /**
     * Static, so every instance of this activity writes through the same preferences and editor;
     * onCreate reassigns both each time.
     */
    static SharedPreferences preferences;
    static SharedPreferences.Editor editor;
    GoogleMap mGoogleMap;
    MapFragment mapFragment;
    TextView option1, option2, option3, option4, option5;
    ImageView refresh, nav, add;
    RelativeLayout snippet, option1_layout, option2_layout, option3_layout, option4_layout, option5_layout;
    /**
     * Used only as the outer instance needed to construct the inner Record objects in
     * onPostExecute.
     */
    StreetParkingDataStructure streetParkingDataStructure = new StreetParkingDataStructure();
    ImageView snippet_logo, snippet_arrow;
    TextView snippet_title, snippet_description;
    /**
     * Centre used for the next fetch and as the old point after it; updated by camera moves, the
     * nav button and place search, and set from GPS in onCreate before the first CallRefresh.
     */
    LatLng nowPoint = null;
    /**
     * Time toggles; in updateUI options 1 to 5 stand for time_id 13, 5, 4, 2 and 1. All start on,
     * so every time class is shown at first.
     */
    boolean isOption1 = true, isOption2 = true, isOption3 = true, isOption4 = true, isOption5 = true;
    /**
     * Type filters from the filter dialog; in updateUI filters 1 to 4 stand for type_id 1, 2, 12
     * and 28.
     */
    boolean isFilter1 = true, isFilter2 = true, isFilter3 = true, isFilter4 = true;
    /**
     * Every zone drawn so far, each with its polyline and, for type 12, a marker; list positions
     * are the indices used by the map click and marker click handlers.
     */
    static List<StreetParkingDataStructure.Record> searchDBDataOri = new ArrayList<StreetParkingDataStructure.Record>();
    static List<StreetParkingDataStructure.Record> searchDBData = new ArrayList<StreetParkingDataStructure.Record>();
    Activity activity = null;
    static ProgressDialog psDialog;
    StreetParkingApiConnection streetParkingApiConnection;
    /**
     * Set by CallRefresh and cleared by updateUI or by the failure branches of the fetch; the
     * refresh button and the poll check it so that only one fetch runs at a time.
     */
    boolean isLoading = false;
    Handler handler;
    /**
     * Polling task that decides when the camera has moved far enough to fetch again.
     */
    Runnable update_runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_parking_main);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
        editor = preferences.edit();
        streetParkingApiConnection = new StreetParkingApiConnection(getApplication());
        // The static lists outlive this activity instance, so they are emptied here; otherwise old
        // records would keep polylines of an earlier map, and the id check in onPostExecute would
        // skip redrawing those zones on the new map.
        searchDBDataOri.clear();
        searchDBData.clear();
        mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);

        option1 = (TextView)findViewById(R.id.option1);
        option2 = (TextView)findViewById(R.id.option2);
        option3 = (TextView)findViewById(R.id.option3);
        option4 = (TextView)findViewById(R.id.option4);
        option5 = (TextView)findViewById(R.id.option5);

        option1_layout = (RelativeLayout)findViewById(R.id.option1_layout);
        option2_layout = (RelativeLayout)findViewById(R.id.option2_layout);
        option3_layout = (RelativeLayout)findViewById(R.id.option3_layout);
        option4_layout = (RelativeLayout)findViewById(R.id.option4_layout);
        option5_layout = (RelativeLayout)findViewById(R.id.option5_layout);

        refresh = (ImageView)findViewById(R.id.refresh);
        nav = (ImageView)findViewById(R.id.nav);
        add = (ImageView)findViewById(R.id.add);

        snippet = (RelativeLayout)findViewById(R.id.snippet);
        snippet_logo = (ImageView)findViewById(R.id.snippet_logo);
        snippet_arrow = (ImageView)findViewById(R.id.snippet_arrow);
        snippet_title = (TextView)findViewById(R.id.snippet_title);
        snippet_description = (TextView)findViewById(R.id.snippet_description);

        // Hidden until a zone or marker is selected.
        snippet.setVisibility(View.GONE);

        // mGoogleMap is still null here, so this call only styles the option buttons and skips the
        // visibility loop.
        updateUI();


        // Each option button flips its own time flag; updateUI then restyles the buttons and
        // reapplies visibility to every drawn zone.
        option1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isOption1 = !isOption1;
                    updateUI();
                }
            });
        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isOption2 = !isOption2;
                updateUI();
            }
        });
        option3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isOption3 = !isOption3;
                updateUI();
            }
        });
        option4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isOption4 = !isOption4;
                updateUI();
            }
        });
        option5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isOption5 = !isOption5;
                updateUI();
            }
        });
        // Refuses a manual refresh while a fetch runs, so no second task and progress dialog are
        // started on top of the first.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isLoading == false){
                    CallRefresh();
                }else{
                    Toast.makeText(StreetParkingMainActivity.this, "Fetching data, please wait.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Recentres on the device at zoom 15 and makes that point the centre for the next fetch.
        nav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GPSTracker gpsTracker = new GPSTracker(StreetParkingMainActivity.this);
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gpsTracker.getLatitude(),gpsTracker.getLongitude()), 15));
                nowPoint = new LatLng(gpsTracker.getLatitude(),gpsTracker.getLongitude());
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StreetParkingMainActivity.this, StreetParkingAddActivity.class);
                startActivity(intent);
            }
        });

        mGoogleMap = mapFragment.getMap();
        // Keeps the my-location dot but hides the built-in button and zoom controls; the nav
        // button takes the place of the location button.
        mGoogleMap.setMyLocationEnabled(true);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
        // Records each camera target as current_lat/current_lon and stamps moving_time, which the
        // poll uses to tell both how far the view has moved and how long it has been still.
        mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                nowPoint = mGoogleMap.getCameraPosition().target;
                editor.putString("current_lat", String.valueOf(nowPoint.latitude));
                editor.putString("current_lon", String.valueOf(nowPoint.longitude));
                Calendar cal = Calendar.getInstance();
                editor.putLong("moving_time", cal.getTimeInMillis());
                editor.commit();
            }
        });

        // Only type 12 zones have markers. The record that owns the tapped marker is highlighted
        // and summarised; returning true consumes the event so the map's default marker handling
        // does not run.
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // Every line is reset to width 5 first, so at most the matched zone stays at the
                // highlighted width of 15.
                snippet.setVisibility(View.GONE);
                for(int i=0; i<searchDBDataOri.size(); i++) {
                    searchDBDataOri.get(i).line.setWidth(5);
                    if(searchDBDataOri.get(i).marker!=null) {
                        if (marker.equals(searchDBDataOri.get(i).marker)) {
                            searchDBDataOri.get(i).line.setWidth(15);
                            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(searchDBDataOri.get(i).marker.getPosition().latitude, searchDBDataOri.get(i).marker.getPosition().longitude), 18));

                            // Type ids other than 1, 2, 12 and 28 leave the logo from the previous
                            // selection in place; the time text below behaves the same way for
                            // unknown time ids.
                            if (searchDBDataOri.get(i).type_id == 1)
                                snippet_logo.setImageResource(R.drawable.ant_free);
                            else if (searchDBDataOri.get(i).type_id == 2)
                                snippet_logo.setImageResource(R.drawable.ant_ticketed);
                            else if (searchDBDataOri.get(i).type_id == 12)
                                snippet_logo.setImageResource(R.drawable.ant_disabled);
                            else if (searchDBDataOri.get(i).type_id == 28)
                                snippet_logo.setImageResource(R.drawable.ant_loading_zone);
                            snippet_title.setText(searchDBDataOri.get(i).name);
                            if (searchDBDataOri.get(i).time_id == 13)
                                snippet_description.setText("1m > 30m");
                            else if (searchDBDataOri.get(i).time_id == 5)
                                snippet_description.setText("30m > 1h");
                            else if (searchDBDataOri.get(i).time_id == 4)
                                snippet_description.setText("1h > 2h");
                            else if (searchDBDataOri.get(i).time_id == 2)
                                snippet_description.setText("2h > 4h");
                            else if (searchDBDataOri.get(i).time_id == 1)
                                snippet_description.setText("All Day");
                            // A final copy is needed so the arrow's listener keeps this record
                            // after the loop index moves on.
                            final StreetParkingDataStructure.Record detail = searchDBDataOri.get(i);
                            snippet_arrow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The detail screen receives the zone through these preference
                                    // keys; detail_des joins street, suburb, state and postcode
                                    // with commas.
                                    editor.putInt("detail_time_id", detail.time_id);
                                    editor.putInt("detail_type_id", detail.type_id);
                                    editor.putString("detail_title", detail.name);
                                    editor.putString("detail_des", detail.street + ", " + detail.suburb + ", " + detail.state + ", " + String.valueOf(detail.postcode));
                                    editor.putInt("detail_id", detail.id);
                                    editor.putString("detail_img", detail.parking_image);
                                    editor.commit();
                                    Intent intent = new Intent(StreetParkingMainActivity.this, StreetParkingDetailActivity.class);
                                    startActivity(intent);
                                }
                            });
                            snippet.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Returned even when no record owns the marker, in which case the snippet simply
                // stays hidden.
                return true;
            }
        });

        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng clickCoords) {

                System.gc();

                snippet.setVisibility(View.GONE);
                // Picks the zone whose nearest polyline vertex lies closest to the tap. Only
                // vertices are compared, not the segments between them. Records that updateUI has
                // hidden are skipped.
                float distance = Float.MAX_VALUE;
                // Defaults to 0, so when no candidate passes the threshold the distance test
                // below, not id, decides whether anything is selected.
                int id = 0;
                for(int i=0; i<searchDBDataOri.size(); i++) {
                    searchDBDataOri.get(i).line.setWidth(5);
                    if(!searchDBDataOri.get(i).line.isVisible())
                        continue;
                    for(int j=0;j<searchDBDataOri.get(i).line.getPoints().size();j++) {
                        LatLng polyCoords = searchDBDataOri.get(i).line.getPoints().get(j);
                        float[] results = new float[1];

                        Location.distanceBetween(clickCoords.latitude, clickCoords.longitude, polyCoords.latitude, polyCoords.longitude, results);
                        // The first vertex of record 0 seeds distance without the threshold check;
                        // id is already 0, so the pair stays consistent. If record 0 is hidden the
                        // loop skips it and distance stays at Float.MAX_VALUE until a vertex
                        // within range is found.
                        if (i == 0 && j == 0) {
                            distance = results[0];
                        } else if (results[0] < 5f*(22f-mGoogleMap.getCameraPosition().zoom)) {
                            if (results[0] < distance) {
                                distance = results[0];
                                id = i;
                            }
                        }
                    }
                }
                System.out.print("distance:" + distance);
                // The tap range is 5 × (22 − zoom) metres, so it grows as the user zooms out: at
                // zoom 18 it is 20 m, at zoom 15 it is 35 m. The size check keeps get(id) from
                // running on an empty list.
                if(distance < 5f*(22f-mGoogleMap.getCameraPosition().zoom) && searchDBDataOri.size()>0) {
                    // The camera goes to the plain mean of the vertices; for (-37.80, 144.96) and
                    // (-37.82, 144.98) that is (-37.81, 144.97), zoomed to 18.
                    double avg_lat = 0;
                    double avg_lon = 0;
                    // Without this guard a zone with no vertices would divide by a zero count.
                    if(searchDBDataOri.get(id).line.getPoints().size()>0){
                        searchDBDataOri.get(id).line.setWidth(15);
                        for(int k=0; k<searchDBDataOri.get(id).line.getPoints().size(); k++){
                            avg_lat = avg_lat + searchDBDataOri.get(id).line.getPoints().get(k).latitude;
                            avg_lon = avg_lon + searchDBDataOri.get(id).line.getPoints().get(k).longitude;
                        }
                        avg_lat = avg_lat / searchDBDataOri.get(id).line.getPoints().size();
                        avg_lon = avg_lon / searchDBDataOri.get(id).line.getPoints().size();
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(avg_lat, avg_lon), 18));
                    }

                    if(searchDBDataOri.get(id).type_id == 1)
                        snippet_logo.setImageResource(R.drawable.ant_free);
                    else if(searchDBDataOri.get(id).type_id == 2)
                        snippet_logo.setImageResource(R.drawable.ant_ticketed);
                    else if(searchDBDataOri.get(id).type_id == 12)
                        snippet_logo.setImageResource(R.drawable.ant_disabled);
                    else if(searchDBDataOri.get(id).type_id == 28)
                        snippet_logo.setImageResource(R.drawable.ant_loading_zone);
                    snippet_title.setText(searchDBDataOri.get(id).name);
                    if(searchDBDataOri.get(id).time_id == 13)
                        snippet_description.setText("1m > 30m");
                    else if(searchDBDataOri.get(id).time_id == 5)
                        snippet_description.setText("30m > 1h");
                    else if(searchDBDataOri.get(id).time_id == 4)
                        snippet_description.setText("1h > 2h");
                    else if(searchDBDataOri.get(id).time_id == 2)
                        snippet_description.setText("2h > 4h");
                    else if(searchDBDataOri.get(id).time_id == 1)
                        snippet_description.setText("All Day");
                    final StreetParkingDataStructure.Record detail = searchDBDataOri.get(id);
                    snippet_arrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editor.putInt("detail_time_id", detail.time_id);
                            editor.putInt("detail_type_id", detail.type_id);
                            editor.putString("detail_title", detail.name);
                            editor.putString("detail_des", detail.street+", "+detail.suburb+", "+detail.state+", "+String.valueOf(detail.postcode));
                            editor.putInt("detail_id", detail.id);
                            editor.putString("detail_img", detail.parking_image);
                            editor.commit();
                            Intent intent = new Intent(StreetParkingMainActivity.this, StreetParkingDetailActivity.class);
                            startActivity(intent);
                        }
                    });
                    snippet.setVisibility(View.VISIBLE);
                }

                System.gc();
            }
        });

        // Created on the main thread, so the runnable also runs there and may open the progress
        // dialog through CallRefresh.
        handler = new Handler();
        update_runnable = new Runnable(){
            @Override
            public void run(){
                Calendar cal = Calendar.getInstance();
                // Missing keys read as "0"; onCreate writes all four keys before the first run, so
                // real values are normally present.
                double lat_c = Double.valueOf(preferences.getString("current_lat", "0"));
                double lon_c = Double.valueOf(preferences.getString("current_lon", "0"));
                double lat_old = Double.valueOf(preferences.getString("old_lat", "0"));
                double lon_old = Double.valueOf(preferences.getString("old_lon", "0"));
                float[] dist = new float[1];
                Location.distanceBetween(lat_c, lon_c, lat_old, lon_old, dist);
                // Seconds since the camera last moved; when moving_time is absent the default is
                // now, giving a gap of 0 and no refresh.
                long timeGap = cal.getTimeInMillis()/1000 - preferences.getLong("moving_time", cal.getTimeInMillis())/1000;
                // Fetches only when the camera has rested for more than 2 s, no fetch is running
                // and the target is over 2000 m from where the last fetch finished. For example,
                // panning 2.5 km and pausing for 3 s triggers one.
                if(timeGap > 2 && isLoading == false && dist[0]>2000) {
                    CallRefresh();
                }


                // Reposts itself, so polling continues until onDestroy removes it.
                handler.postDelayed(this, 1000);
            }
        };
        // The first check runs right away; later checks follow every 1000 ms.
        handler.postDelayed(update_runnable, 0);

        // Initial view: GPS position at zoom 15, which also becomes the first fetch centre.
        GPSTracker gpsTracker = new GPSTracker(this);
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gpsTracker.getLatitude(),gpsTracker.getLongitude()), 15));
        nowPoint = new LatLng(gpsTracker.getLatitude(),gpsTracker.getLongitude());
        // Old and current start out equal, so the measured distance is 0 and the poll does not
        // fetch again on top of the explicit CallRefresh below.
        editor.putString("old_lat", String.valueOf(nowPoint.latitude));
        editor.putString("old_lon", String.valueOf(nowPoint.longitude));
        editor.putString("current_lat", String.valueOf(nowPoint.latitude));
        editor.putString("current_lon", String.valueOf(nowPoint.longitude));
        editor.commit();
        CallRefresh();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.street_parking_main, menu);


        // Wires the action bar SearchView to this activity's searchable configuration; submitted
        // text is geocoded instead of filtering the list.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("Search");
        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                System.out.println("112");
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                // While a lookup is running the submit is refused with a toast and false is
                // returned, which leaves the query to the SearchView's default handling.
                boolean result = true;
                if(running){
                    Toast.makeText(StreetParkingMainActivity.this, "Searching data, please wait.", Toast.LENGTH_SHORT).show();
                    result = false;
                }else {
                    fetchCityLocation(StreetParkingMainActivity.this, query);
                    disappearKeyboard();
                }
                return result;
            }
        };
        searchView.setOnQueryTextListener(textChangeListener);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The checkboxes start from the current filters; only Set copies them back and reapplies
        // visibility, while Cancel leaves the filters as they were.
        if(id == R.id.action_filter){
            AlertDialog.Builder filterDialog = new AlertDialog.Builder(this);
            filterDialog.setTitle("Filter");
            View child = getLayoutInflater().inflate(R.layout.dialog_street_parking_filter, null);
            final CheckBox checkbox1 = (CheckBox)child.findViewById(R.id.checkbox1);
            final CheckBox checkbox2 = (CheckBox)child.findViewById(R.id.checkbox2);
            final CheckBox checkbox3 = (CheckBox)child.findViewById(R.id.checkbox3);
            final CheckBox checkbox4 = (CheckBox)child.findViewById(R.id.checkbox4);
            checkbox1.setChecked(isFilter1);
            checkbox2.setChecked(isFilter2);
            checkbox3.setChecked(isFilter3);
            checkbox4.setChecked(isFilter4);
            filterDialog.setView(child);
            filterDialog.setPositiveButton("Set", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    isFilter1 = checkbox1.isChecked();
                    isFilter2 = checkbox2.isChecked();
                    isFilter3 = checkbox3.isChecked();
                    isFilter4 = checkbox4.isChecked();
                    updateUI();
                }
            });
            filterDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            AlertDialog dialog = filterDialog.show();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            return true;
        }else if(id == R.id.action_search){

            // Consumed here because the SearchView in the action bar handles searching itself.
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides the soft keyboard using the window of the currently focused view; called after a
     * search submit.
     */
    public void disappearKeyboard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

    /**
     * Styles each option button as pressed (white text) or plain (black text), then shows a zone's
     * line and marker only when its time option and its type filter are both on. For example,
     * time_id 4 with type_id 2 needs isOption3 and isFilter2; zones with any other time or type id
     * are always hidden.
     */
    public void updateUI(){
        if(isOption1) {
            option1.setTextColor(Color.parseColor("#ffffff"));
            option1.setBackgroundResource(R.drawable.key_1m30m_pressed);
        } else{
            option1.setTextColor(Color.parseColor("#000000"));
            option1.setBackgroundResource(R.drawable.key_1m30m);
        }
        if(isOption2) {
            option2.setTextColor(Color.parseColor("#ffffff"));
            option2.setBackgroundResource(R.drawable.key_30m1h_pressed);
        } else{
            option2.setTextColor(Color.parseColor("#000000"));
            option2.setBackgroundResource(R.drawable.key_30m1h);
        }
        if(isOption3) {
            option3.setTextColor(Color.parseColor("#ffffff"));
            option3.setBackgroundResource(R.drawable.key_1h2h_pressed);
        } else{
            option3.setTextColor(Color.parseColor("#000000"));
            option3.setBackgroundResource(R.drawable.key_1h2h);
        }
        if(isOption4) {
            option4.setTextColor(Color.parseColor("#ffffff"));
            option4.setBackgroundResource(R.drawable.key_2h4h_pressed);
        } else{
            option4.setTextColor(Color.parseColor("#000000"));
            option4.setBackgroundResource(R.drawable.key_2h4h);
        }
        if(isOption5) {
            option5.setTextColor(Color.parseColor("#ffffff"));
            option5.setBackgroundResource(R.drawable.key_all_day_pressed);
        } else{
            option5.setTextColor(Color.parseColor("#000000"));
            option5.setBackgroundResource(R.drawable.key_all_day);
        }

        if(mGoogleMap != null) {
            for(int i=0; i<searchDBDataOri.size(); i++){
                // The time check comes first; a zone that fails it is hidden without the type
                // filters being looked at.
                if((searchDBDataOri.get(i).time_id == 13 && isOption1) || (searchDBDataOri.get(i).time_id == 5 && isOption2) || (searchDBDataOri.get(i).time_id == 4 && isOption3) || (searchDBDataOri.get(i).time_id == 2 && isOption4) || (searchDBDataOri.get(i).time_id == 1 && isOption5)){
                    if((isFilter1 && searchDBDataOri.get(i).type_id == 1) || (isFilter2 && searchDBDataOri.get(i).type_id == 2) || (isFilter3 && searchDBDataOri.get(i).type_id == 12) || (isFilter4 && searchDBDataOri.get(i).type_id == 28)){
                        searchDBDataOri.get(i).line.setVisible(true);
                        if(searchDBDataOri.get(i).marker!=null)
                            searchDBDataOri.get(i).marker.setVisible(true);
                    }else{
                        searchDBDataOri.get(i).line.setVisible(false);
                        if(searchDBDataOri.get(i).marker!=null)
                            searchDBDataOri.get(i).marker.setVisible(false);
                    }
                }else{
                    searchDBDataOri.get(i).line.setVisible(false);
                    if(searchDBDataOri.get(i).marker!=null)
                        searchDBDataOri.get(i).marker.setVisible(false);
                }
            }
        }
        // This is where a successful fetch clears isLoading, since onPostExecute ends its success
        // path with updateUI; toggling an option runs the same line.
        isLoading = false;
        System.gc();

    }

    /**
     * Stores the current centre as latitude/longitude just before the fetch, which is called
     * without arguments, then marks loading and shows a modal dialog until the task finishes.
     */
    public void CallRefresh(){
        editor.putString("latitude", String.valueOf(nowPoint.latitude));
        editor.putString("longitude", String.valueOf(nowPoint.longitude));
        editor.commit();
        isLoading = true;
        psDialog = ProgressDialog.show(StreetParkingMainActivity.this, "Message",
                "Fetching data, please wait...");
        new GetRecordsAsyncTask().execute();
    }

    /**
     * Runs the zone list request off the main thread and turns the response into map objects on
     * the main thread.
     */
    class GetRecordsAsyncTask extends AsyncTask<String, Integer, Integer> {
        int requestResult = 0;
        @Override
        protected Integer doInBackground(String... param) {
            // The result code is kept in a field because doInBackground returns null;
            // onPostExecute reads this field rather than its argument.
            requestResult = streetParkingApiConnection.GetParkingZoneList();

            return null;
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The poll measures its 2000 m from this point, and it is taken from nowPoint when the
            // fetch ends, not when it started, so a pan made during the fetch counts as already
            // covered.
            editor.putString("old_lat", String.valueOf(nowPoint.latitude));
            editor.putString("old_lon", String.valueOf(nowPoint.longitude));
            editor.commit();
            // Codes 0 and 2 only report an error; codes 1 and 3 both read and parse the stored
            // response.
            if(requestResult == 0){
                //No internet
                Toast.makeText(StreetParkingMainActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
                psDialog.dismiss();
                isLoading = false;
            }else if(requestResult == 1 || requestResult == 3){
                // The response body is read back from preferences under the request's name rather
                // than from the task result.
                String strResult = preferences.getString("GetParkingZoneList", "");

                try {
                    JSONObject resultJSONObject = new JSONObject(strResult);
                    JSONArray records = resultJSONObject.getJSONArray("records");

                    for (int i = 0; i < records.length(); i++) {
                        JSONObject recordJSON = records.getJSONObject(i);
                        StreetParkingDataStructure.Record record = streetParkingDataStructure.new Record();
                        record.id = recordJSON.getInt("id");
                        // Zones are matched by id, so fetching an area that overlaps an earlier
                        // one draws no duplicate lines; already drawn zones are not updated from
                        // the new data.
                        boolean isIncluded = false;
                        for(int j=0; j<searchDBDataOri.size(); j++){
                            if(searchDBDataOri.get(j).id == recordJSON.getInt("id")){
                                isIncluded = true;
                                break;
                            }
                        }
                        if(isIncluded == false) {
                            record.catalogue_id = recordJSON.getString("catalogue_id");
                            record.name = recordJSON.getString("name");
                            record.street = recordJSON.getString("street");
                            record.postcode = recordJSON.getInt("postcode");
                            record.type_id = recordJSON.getInt("type_id");
                            record.type_name = recordJSON.getString("type_name");
                            record.type_image = recordJSON.getString("type_image");

                            record.time_id = recordJSON.getInt("time_id");
                            record.time_name = recordJSON.getString("time_name");
                            record.time_color = recordJSON.getString("time_color");

                            record.latitude = recordJSON.getDouble("latitude");
                            record.longitude = recordJSON.getDouble("longitude");
                            record.parking_image = recordJSON.getString("parking_image");

                            JSONArray cordinatesJSON = recordJSON.getJSONArray("cordinates");
                            List<LatLng> cordinates = new ArrayList<LatLng>();
                            for (int j = 0; j < cordinatesJSON.length(); j++) {
                                JSONObject cordinate = cordinatesJSON.getJSONObject(j);
                                LatLng co = new LatLng(cordinate.getDouble("lat"), cordinate.getDouble("lng"));
                                cordinates.add(co);
                            }
                            record.cordinates = cordinates;

                            record.suburb = recordJSON.getString("suburb");
                            record.state = recordJSON.getString("state");

                            // Each zone's colour comes from its time_color string, and every
                            // stored record receives a line here before it is added to the list.
                            Polyline line = mGoogleMap.addPolyline(new PolylineOptions()
                                    .addAll(record.cordinates)
                                    .width(5)
                                    .color(Color.parseColor(record.time_color)));
                            record.line = line;

                            // Disabled zones with at least one vertex also get a pin at the mean
                            // of their vertices; the size check avoids dividing by zero.
                            if(record.type_id == 12 && record.cordinates.size()>=1){

                                double avg_lat = 0;
                                double avg_lon = 0;
                                for(int k=0; k<record.cordinates.size(); k++){
                                    avg_lat = avg_lat + record.cordinates.get(k).latitude;
                                    avg_lon = avg_lon + record.cordinates.get(k).longitude;
                                }
                                avg_lat = avg_lat / record.cordinates.size();
                                avg_lon = avg_lon / record.cordinates.size();
                                Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(avg_lat, avg_lon))
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_disabled)));
                                record.marker = marker;
                            }

                            // Added only after its line and optional marker exist, which the
                            // handlers above rely on when they call line methods without a null
                            // check.
                            searchDBDataOri.add(record);
                        }
                    }

                } catch (JSONException e) {
                    // Parsing stops at the first bad record; zones already added in this pass stay
                    // on the map and in the list.
                    e.printStackTrace();
                    editor.commit();
                    Toast.makeText(StreetParkingMainActivity.this, "An error occurred during fetching data. Please try again later.", Toast.LENGTH_SHORT).show();
                }
                // New polylines appear visible by default, so this pass is needed to hide zones
                // excluded by the current toggles; it also clears isLoading.
                updateUI();
                psDialog.dismiss();
            }else if(requestResult == 2){
                //error occurs
                Toast.makeText(StreetParkingMainActivity.this, "An error occurred during fetching data. Please try again later.", Toast.LENGTH_SHORT).show();
                psDialog.dismiss();
                isLoading = false;
            }

        }
    }

    /**
     * Geocodes a typed place name in the background and moves the camera to the first match at
     * zoom 15. It sets nowPoint but does not fetch; the poll fetches later if the new view is over
     * 2000 m from the last fetch point and the camera has been still.
     */
    public void fetchCityLocation(final Context context, final String address) {
        if(running == false) {
            AsyncTask<Void, Void, LatLng> task = new AsyncTask<Void, Void, LatLng>() {

                @Override
                protected void onPreExecute() {
                // Set in onPreExecute, which runs on the calling thread before execute returns, so
                // a second submit sees running as true at once.
                running = true;

                }

                @Override
                protected LatLng doInBackground(Void... params) {
                    LatLng point = null;
                    if (Geocoder.isPresent()) {
                        try {
                            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                            // Asks for at most 5 matches and uses only the first; no geocoder, no
                            // match or any exception all give a null point and the "no result"
                            // toast.
                            List<Address> addresses = geocoder.getFromLocationName(address, 5);
                            if (addresses.size() > 0) {
                                point = new LatLng(
                                        addresses.get(0).getLatitude(),
                                        addresses.get(0).getLongitude());
                            }
                        } catch (Exception e) {

                        }
                    }
                    return point;
                }

                @Override
                protected void onPostExecute(LatLng point) {
                    // Cleared before the result is checked, so a failed lookup also allows a new
                    // search.
                    running = false;
                    if (point != null) {
                        nowPoint = new LatLng(
                                point.latitude,
                                point.longitude);
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(nowPoint.latitude,nowPoint.longitude), 15));
                    } else {
                        Toast.makeText(StreetParkingMainActivity.this, "There is no result with this address. Please try again.", Toast.LENGTH_SHORT)
                                .show();
                    }
                }

            };

            task.execute();
        }
    }

    /**
     * True while a place lookup is in progress; read by the search submit handler and by
     * fetchCityLocation.
     */
    private boolean running = false;

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onDestroy(){
        // Stops the self-reposting poll; without this the handler would keep running it after the
        // activity is destroyed.
        handler.removeCallbacks(update_runnable);
        super.onDestroy();
    }


}
