/*
 * Immutable body carrying a device id with a longitude and latitude, both kept as strings.
 */
package com.zenranor.blehunter.rxApi.model;

public class FindRequestBody {
	public final String deviceId;
	public final String longitude;
	public final String latitude;

	public FindRequestBody(String deviceId, String longitude, String latitude) {
		this.deviceId = deviceId;
		this.longitude = longitude;
		this.latitude = latitude;
	}
}
