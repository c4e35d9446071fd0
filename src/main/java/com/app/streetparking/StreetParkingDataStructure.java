/*
 * Plain holder types for parking data: a zone Record with its place, type, time, outline and the
 * map objects drawn for it, plus entries for parking types and times. All fields have package
 * access and empty, zero or null defaults.
 */
package com.app.streetparking;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/**
 * The nested classes are non-static, so creating one needs an enclosing StreetParkingDataStructure
 * instance.
 */
public class StreetParkingDataStructure {
	public class Record {
		int id = 0;
		String catalogue_id = "";
		String name = "";
		String street = "";
		int postcode = 0;
		int type_id = 0;
		String type_name = "";
		String type_image = "";
		Bitmap type_image_bitmap = null;
		int time_id = 0;
		String time_name = "";
		String time_color = "";
		double latitude = 0;
		double longitude = 0;
		String parking_image = "";
		Bitmap parking_image_bitmap = null;
		List<LatLng> cordinates = null;
		String suburb = "";
		String state = "";
		Polyline line = null;
		Marker marker = null;
	}

	public class ParkingTypeList {
		int id = 0;
		String name = "";
		String parking_sign_pic = "";
		Bitmap parking_sign_pic_bitmap = null;
	}

	public class ParkingTimeList {
		int id = 0;
		String name = "";
		String color = "";
	}
}
