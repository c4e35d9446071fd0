/*
 * Collects one photo of the zone, picked from storage or taken with the camera, then sends the
 * zone to the server. Tapping the image opens a chooser whose camera option writes to a fixed file
 * on external storage. onActivityResult decodes the result, rotates it by its EXIF orientation,
 * halves its size, shows it and stores it as a Base64 PNG under "parking_zone_pic". The next
 * action runs only once an image is set. It starts AddParkingAsyncTask, whose background call
 * sends that preference together with "cordinates". The result then decides between a toast and
 * restarting at the main screen.
 */
package com.app.streetparking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.IntentCompat;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class StreetParkingAddPhotoActivity extends Activity {

	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;

	/**
	 * Built over the application, so it reads the same default preferences this screen writes.
	 */
	StreetParkingApiConnection streetParkingApiConnection;

	/**
	 * Set only after a decoded bitmap has been shown and stored. It gates the next action.
	 */
	boolean hasAddedImg = false;

	ImageView add_img;

	/**
	 * The last accepted, resized image. It is recycled before being replaced.
	 */
	Bitmap imgBitmap = null;

	/**
	 * Static so the inner task's onPostExecute can dismiss it.
	 */
	static ProgressDialog psDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_street_parking_add_photo);

		// fix portrait orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();

		streetParkingApiConnection = new StreetParkingApiConnection(getApplication());

		add_img = (ImageView) findViewById(R.id.add_img);
		add_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent galleryIntent = new Intent();
				// Show only images
				galleryIntent.setType("image/*");
				// Choose from Gallery
				galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
				// The same path onActivityResult falls back to, so a photo the camera saves there
				// can be read back.
				String imgFileName = "file://" + Environment.getExternalStorageDirectory() + "/streetparkingtemp.png";
				Intent newCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // action to open camera
				newCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(imgFileName));
				String pickTitle = "Select or take a new Picture";
				Intent chooserIntent = Intent.createChooser(galleryIntent, pickTitle);
				// Offers the camera beside the gallery targets in one chooser. Request code 1 is
				// what onActivityResult checks before decoding.
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { newCameraIntent });
				startActivityForResult(chooserIntent, 1);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.street_parking_add_photo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.action_next) {
			if (hasAddedImg) {
				// The dialog stays up until the task's onPostExecute dismisses it.
				psDialog = ProgressDialog.show(StreetParkingAddPhotoActivity.this, "Message", "Processing, please wait...");
				new AddParkingAsyncTask().execute();
			} else {
				Toast.makeText(StreetParkingAddPhotoActivity.this, "Please select a photo to process further.", Toast.LENGTH_SHORT)
						.show();
			}
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves the previous image and hasAddedImg unchanged.
		if (resultCode == RESULT_OK) {
			String filePath;
			Bitmap bitmap = null;
			Uri selectedImageUri = Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/streetparkingtemp.png");
			// The output file's URI stays when the camera returns neither a URI nor a thumbnail.
			if (data != null && (data.getData() != null || data.hasExtra("data"))) {
				// When only a "data" extra comes back, getData is null. The URI then becomes null
				// and the thumbnail branch below is used.
				selectedImageUri = data.getData();
			}

			if (requestCode == 1) {
				if (selectedImageUri != null) {
					ParcelFileDescriptor parcelFileDescriptor;
					try {
						parcelFileDescriptor = getContentResolver().openFileDescriptor(selectedImageUri, "r");
						FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
						// If the file is missing or cannot be decoded, bitmap stays null and the
						// method returns before anything is stored.
						bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
						parcelFileDescriptor.close();
						System.gc();
					} catch (FileNotFoundException e2) {
						e2.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					if (data.getExtras() != null) {
						Bundle bundle = data.getExtras();
						bitmap = bundle.getParcelable("data");
					}
					System.gc();
				}
			}

			// get exif
			try {
				// Any exception here is swallowed, including an unresolvable path or a null
				// bitmap, and the image is then used unrotated.
				filePath = GenerateImageFromDeviceService.getPath(this.getApplicationContext(), selectedImageUri);
				ExifInterface exif = new ExifInterface(filePath);
				// Only the three pure rotations are mapped. Flipped, transposed or undefined
				// orientations leave out_rotate at 0.
				int ort = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
				int out_rotate = 0;
				if (ort == ExifInterface.ORIENTATION_ROTATE_90) {
					out_rotate = 90;
				} else if (ort == ExifInterface.ORIENTATION_ROTATE_180) {
					out_rotate = 180;
				} else if (ort == ExifInterface.ORIENTATION_ROTATE_270) {
					out_rotate = 270;
				}
				if (out_rotate != 0) {
					Matrix m = new Matrix();
					m.postRotate(out_rotate);
					// Builds a filtered, rotated copy and recycles the source. For example, a
					// 4000x3000 image tagged ROTATE_90 becomes 3000x4000.
					Bitmap rotate_bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
					bitmap.recycle();
					bitmap = rotate_bitmap;
					System.gc();
				}
			} catch (Exception e) {

			}

			if (bitmap == null) {
				return;
			}
			if (imgBitmap != null) {
				imgBitmap.recycle();
			}
			// Passes half the height, then half the width. A 3000x4000 image gives
			// getResizedBitmap(bitmap, 2000, 1500).
			imgBitmap = GenerateImageFromDeviceService.getResizedBitmap(bitmap, bitmap.getHeight() / 2, bitmap.getWidth() / 2);
			bitmap.recycle();

			add_img.setImageBitmap(imgBitmap);
			hasAddedImg = true;
			System.gc();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect on the output.
			imgBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] imageBytes = baos.toByteArray();
			String newData = Base64.encodeToString(imageBytes, Base64.DEFAULT);
			// AddParkingZone sends this string as the parking_zone_pic form field.
			editor.putString("parking_zone_pic", newData);
			editor.commit();
			System.gc();
		}
	}

	/**
	 * Runs the upload off the UI thread. doInBackground returns null, so the status travels in
	 * requestResult instead.
	 */
	class AddParkingAsyncTask extends AsyncTask<String, Integer, Integer> {
		int requestResult = 0;

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			psDialog.dismiss();

			// 0 comes from the failed connectivity probe and 2 from a request or server error. 1,
			// and also 3, restart the main screen.
			if (requestResult == 0) {
				Toast.makeText(StreetParkingAddPhotoActivity.this,
						"Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
			} else if ((requestResult == 1) || (requestResult == 3)) {
				Intent mStartActivity = new Intent(StreetParkingAddPhotoActivity.this, StreetParkingMainActivity.class);
				ComponentName mComponentName = mStartActivity.getComponent();
				// The restart intent clears the task, so the Add screens are no longer reachable
				// with back.
				Intent mIntent = IntentCompat.makeRestartActivityTask(mComponentName);
				startActivity(mIntent);
				finish();
			} else if (requestResult == 2) {
				Toast.makeText(StreetParkingAddPhotoActivity.this, "Request Failed.", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Integer doInBackground(String... param) {

			// AddParkingZone makes blocking network calls, which is why it runs here on the worker
			// thread.
			requestResult = streetParkingApiConnection.AddParkingZone();

			return null;
		}

	}
}
