/*
 * Describes an area recognised by a Wi-Fi network, with a display name and an SSID loaded from
 * JSON. isValid requires both values, and the Parcelable methods pass them between Android
 * components.
 */
package com.zenranor.blehunter.db.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class SilentWiFiRegion  implements Parcelable {

    @SerializedName("name")
	public String name;
    
    @SerializedName("ssid")
	public String ssid;

	public SilentWiFiRegion() {

	}

	public boolean isValid() {
		// TextUtils.isEmpty treats null and "" alike, so a missing name or SSID makes the region
		// invalid.
		return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(ssid);
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor reads name before ssid, so this order must stay the same.
		dest.writeString(this.name);
		dest.writeString(this.ssid);
	}

	public SilentWiFiRegion(Parcel in) {
		this.name = in.readString();
		this.ssid = in.readString();
	}

	public static final Creator<SilentWiFiRegion> CREATOR = new Creator<SilentWiFiRegion>() {
		@Override
		public SilentWiFiRegion createFromParcel(Parcel source) {
			return new SilentWiFiRegion(source);
		}

		@Override
		public SilentWiFiRegion[] newArray(int size) {
			return new SilentWiFiRegion[size];
		}
	};
}
