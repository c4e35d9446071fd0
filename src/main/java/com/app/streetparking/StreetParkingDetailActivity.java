/*
 * Shows one parking spot's details, all read from the default SharedPreferences: a type icon,
 * title, description, an image and a time-limit label used as the activity title. The image comes
 * from a Base64 string stored under "img_" plus the spot's detail_id. If that string is empty, a
 * DownloadImgAsyncTask is queued on the main thread. It calls the API connection in the
 * background, then decodes whatever is stored under the same key.
 */
package com.app.streetparking;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class StreetParkingDetailActivity extends Activity {
	StreetParkingApiConnection streetParkingApiConnection;
	/**
	 * Static so the inner task reads the same preferences; it is assigned in onCreate before the
	 * task can be started.
	 */
	static SharedPreferences preferences;
	/**
	 * Kept as a field so onPostExecute can set the downloaded bitmap after onCreate has returned.
	 */
	ImageView detail_img;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_parking_detail);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        streetParkingApiConnection = new StreetParkingApiConnection(getApplication());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
        
        ImageView detail_logo = (ImageView)findViewById(R.id.detail_logo);
        detail_img = (ImageView)findViewById(R.id.detail_img);
        TextView detail_title = (TextView)findViewById(R.id.detail_title);
        TextView detail_des = (TextView)findViewById(R.id.detail_des);
        
        // Only type ids 1, 2, 12 and 28 pick an icon; any other id leaves the layout's default
        // logo, e.g. 12 shows the disabled icon.
        if (preferences.getInt("detail_type_id", 1) == 1){
        	detail_logo.setImageResource(R.drawable.ant_free);
		} else if (preferences.getInt("detail_type_id", 1) == 2){
			detail_logo.setImageResource(R.drawable.ant_ticketed);
		} else if (preferences.getInt("detail_type_id", 1) == 12){
			detail_logo.setImageResource(R.drawable.ant_disabled);
		} else if (preferences.getInt("detail_type_id", 1) == 28){
			detail_logo.setImageResource(R.drawable.ant_loading_zone);
		}
        detail_title.setText(preferences.getString("detail_title", ""));
        detail_des.setText(preferences.getString("detail_des", ""));
        
        // With detail_id 7 the key is "img_7"; an empty string means no cached image, so the
        // download branch runs.
        if (!preferences.getString("img_" + preferences.getInt("detail_id", 0), "").equals("")){
        	byte []imgbyte = Base64.decode(preferences.getString("img_" + preferences.getInt("detail_id", 0), "").getBytes(), Base64.DEFAULT);
			InputStream is = new ByteArrayInputStream(imgbyte);
			detail_img.setImageBitmap(BitmapFactory.decodeStream(is));
        } else {
        	// A zero delay still defers starting the task until onCreate has returned and the
        	// looper reaches the posted Runnable.
        	final Handler handler = new Handler();
    		Runnable updateRunnable = new Runnable() {
    			@SuppressWarnings("unchecked")
				@Override
    			public void run() {
    				new DownloadImgAsyncTask().execute();
    			}
    		};
    		
    		handler.postDelayed(updateRunnable, 0L);
        	
        }
        
        // Only time ids 1, 2, 4, 5 and 13 set a title, e.g. 5 gives "30m > 1h"; other ids keep the
        // default title.
        if (preferences.getInt("detail_time_id", 1) == 1){
        	setTitle("All Day");
		} else if (preferences.getInt("detail_time_id", 1) == 2){
			setTitle("2h > 4h");
		} else if (preferences.getInt("detail_time_id", 1) == 4){
			setTitle("1h > 2h");
		} else if (preferences.getInt("detail_time_id", 1) == 5){
			setTitle("30m > 1h");
		} else if (preferences.getInt("detail_time_id", 1) == 13){
			setTitle("1m > 30m");
		}

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    class DownloadImgAsyncTask extends AsyncTask< String, Integer, Integer> {
		
		/**
		 * doInBackground returns null, so onPostExecute reads this field rather than its result
		 * argument.
		 */
		int requestResult = 0;
		@Override
		protected Integer doInBackground(String... args) {
			requestResult = streetParkingApiConnection.DownloadImage();
			return null;
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// A code of 0, or any code other than 1 or 3, leaves the image view unchanged.
			if (requestResult != 0) {
				if (requestResult == 1 || requestResult == 3) {
					byte []imgbyte = Base64.decode(preferences.getString("img_" + preferences.getInt("detail_id", 0), "").getBytes(), Base64.DEFAULT);
					InputStream is = new ByteArrayInputStream(imgbyte);
					detail_img.setImageBitmap(BitmapFactory.decodeStream(is));
				} 
			}
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			
		}

	}
}
