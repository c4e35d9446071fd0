/*
 * Wraps the backend calls, using the default shared preferences as both input and output.
 * AddParkingZone posts the saved "cordinates" and "parking_zone_pic" as a form. GetParkingZoneList
 * builds a query from saved search fields and stores the raw reply. DownloadImage fetches the
 * "detail_img" URL and caches it as Base64 under a key built from "detail_id". Each call first
 * runs hasActiveInternetConnection and returns 0 for no connection, 1 for success and 2 for
 * failure.
 */
package com.app.streetparking;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class StreetParkingApiConnection {

	/**
	 * Base that every endpoint URL is appended to.
	 */
	String apiLink = "http://backend.zonemap.example";

	private Application application;

	/**
	 * Default preferences of the given application, so values the activities have committed are
	 * visible here.
	 */
	SharedPreferences preferences;
	SharedPreferences.Editor editor;

	public StreetParkingApiConnection(Application application) {
		super();
		this.application = application;
		preferences = PreferenceManager.getDefaultSharedPreferences(application);
		editor = preferences.edit();
	}
	
	// add parking zone
	public int AddParkingZone() {
		String url = apiLink + "/index.php/parking_list/ws_addParkingZone";
		// A new client for each call. Its connection manager is shut down in the finally block.
		HttpClient client = new DefaultHttpClient();
		int returnValue = 0;

		if (hasActiveInternetConnection()) {
			HttpPost request = new HttpPost(url);

			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// A missing key is sent as an empty string rather than left out.
			param.add(new BasicNameValuePair("cordinates", preferences.getString("cordinates", "")));
			System.out.println("params:" + param);
			param.add(new BasicNameValuePair("parking_zone_pic", preferences.getString("parking_zone_pic", "")));
			try {
				// Form encoding as UTF-8, so Base64 characters such as '+' and '/' are
				// percent-encoded in the body.
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(param, HTTP.UTF_8);
				request.setEntity(ent);
				HttpResponse httpResponse = null;
				try {
					httpResponse = client.execute(request);
					int code = httpResponse.getStatusLine().getStatusCode();
					String message = httpResponse.getStatusLine().getReasonPhrase();
					System.out.println("message:" + message);
					// Any 2xx or 3xx status counts as received. The body then decides between 1
					// and 2.
					if ((code >= 200) && (code <= 399)) {
						System.out.println("code " + code + " with AddParkingZone");
						HttpEntity httpEntity = httpResponse.getEntity();
						returnValue = 1;
						if (httpEntity != null) {
							String strResult = EntityUtils.toString(httpEntity);
							System.out.println("AddParkingZone strResult:" + strResult);
							// A body containing the text "PHP" is downgraded to 2, even with
							// status 200.
							if (strResult.contains("PHP")) {
								returnValue = 2;
							}
						}
					} else {
						System.out.println("err with AddParkingZone");
						returnValue = 2;
					}
				} catch (ClientProtocolException e) {
					returnValue = 2;
					e.printStackTrace();
				} catch (IOException e) {
					returnValue = 2;
					e.printStackTrace();
				} finally {
					client.getConnectionManager().shutdown();
				}
			} catch (UnsupportedEncodingException e1) {
				returnValue = 2;
				e1.printStackTrace();
			}
		} else {
			returnValue = 0;
		}
		/*
		 * 0: connection error 1: okay 2: error
		 */
		return returnValue;
	}

	public int GetParkingZoneList() {
		// Values are appended without URL encoding, so they must already be query-safe. For
		// example, latitude "-33.8", longitude "151.2" and no type or time give
		// "...?Latitude=-33.8&longitude=151.2&parking_type=&parking_time=".
		String url = apiLink + "/index.php/parking_list/ws_parkingZoneList?Latitude=";
		url += preferences.getString("latitude", "");
		url += "&longitude=";
		url += preferences.getString("longitude", "");
		url += "&parking_type=";
		url += preferences.getString("parking_type", "");
		url += "&parking_time=";
		url += preferences.getString("parking_time","");
		System.out.println("url:" + url);
		HttpClient client = new DefaultHttpClient();
		int returnValue = 0;

		if (hasActiveInternetConnection()) {
			HttpGet request = new HttpGet(url);

			HttpResponse httpResponse = null;
			try {
				httpResponse = client.execute(request);
				int code = httpResponse.getStatusLine().getStatusCode();
				String message = httpResponse.getStatusLine().getReasonPhrase();
				System.out.println("message:" + message);
				if ((code >= 200) && (code <= 399)) {
					System.out.println("code " + code + " with GetParkingZoneList");
					HttpEntity httpEntity = httpResponse.getEntity();
					returnValue = 1;
					if (httpEntity != null) {
						String strResult = EntityUtils.toString(httpEntity);
						System.out.println("GetParkingZoneList strResult:" + strResult);
						// Callers parse the raw body from "GetParkingZoneList". A missing entity
						// keeps the old stored value and still returns 1.
						editor.putString("GetParkingZoneList", strResult);
						editor.commit();
					}
				} else {
					System.out.println("err with GetParkingZoneList");
					returnValue = 2;
				}
			} catch (ClientProtocolException e) {
				returnValue = 2;
				e.printStackTrace();
			} catch (IOException e) {
				returnValue = 2;
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}
		} else {
			returnValue = 0;
		}
		/*
		 * 0: connection error 1: okay 2: error
		 */
		return returnValue;
	}

	public int DownloadImage() {
		int returnValue = 0;
		// When this is unset, the empty string makes new URL throw MalformedURLException, which
		// returns 2.
		String imgUrl = preferences.getString("detail_img", "");

		if (hasActiveInternetConnection()) {
			URL img_value = null;
			try {
				img_value = new URL(imgUrl);
				try {
					Bitmap preview_bitmap = null;
					HttpURLConnection myConn = (HttpURLConnection) img_value.openConnection();

					myConn.setDoInput(true);
					myConn.connect();
					InputStream is = myConn.getInputStream();
					if (is != null) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						preview_bitmap = BitmapFactory.decodeStream(is, null, options);
						is.close();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						if (preview_bitmap != null) {
							preview_bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
							byte[] imageBytes = baos.toByteArray();
							String newData = Base64.encodeToString(imageBytes, Base64.DEFAULT);
							returnValue = 1;
							// The key is "img_" plus detail_id, so id 42 gives "img_42", and a
							// missing id gives "img_0".
							editor.putString("img_" + preferences.getInt("detail_id", 0), newData);
							editor.commit();
						} else {
							returnValue = 2;
						}
					} else {
						returnValue = 2;
					}
					// Skipped when an IOException is thrown after the connection opens.
					myConn.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
					returnValue = 2;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				returnValue = 2;
			}
		} else {
			returnValue = 0;
		}
		return returnValue;
	}

	/**
	 * Reports a connection only on HTTP 200 from a fixed public URL, with a 1.5 s connect timeout.
	 * Other codes, redirects and any IOException give false. The probe blocks, so callers must run
	 * it off the main thread.
	 */
	public boolean hasActiveInternetConnection() {
		boolean hasConnection = false;
		try {
			HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
			urlc.setRequestProperty("User-Agent", "Test");
			urlc.setRequestProperty("Connection", "close");
			urlc.setConnectTimeout(1500);
			urlc.connect();
			if (urlc.getResponseCode() == 200) {
				hasConnection = true;
			}
			urlc.disconnect();
		} catch (IOException e) {

		}
		return hasConnection;
	}

}
