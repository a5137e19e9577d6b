/*
 * Body for uploading the user's current position together with a list of locator id strings.
 */
package com.zenranor.blehunter.rxApi.model;

import com.zenranor.blehunter.entity.GeoPoint;
import com.zenranor.blehunter.db.entity.LocationRecord;

import java.util.List;

public class FriendPositionRequestBody {
	public final LocationRecord position;
	public final List<String> locators;

	public static FriendPositionRequestBody createRequestBody(GeoPoint geoPoint, List<String> locators) {
		// The timestamp is in whole seconds. Integer division by 1000 truncates, so 12345678 ms
		// becomes 12345.
		LocationRecord record = new LocationRecord((System.currentTimeMillis() / 1000), geoPoint.getLatitude(), geoPoint.getLongitude());
		return  new FriendPositionRequestBody(record, locators);
	}

	private FriendPositionRequestBody(LocationRecord position, List<String> locators) {
		this.position = position;
		this.locators = locators;
	}
}
