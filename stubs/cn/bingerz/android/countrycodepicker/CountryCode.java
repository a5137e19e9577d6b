/*
 * Stand-in for the country-code picker library (cn.bingerz countrycodepicker, not served): a
 * country and its calling code as the picker hands them back. Only the members the app calls.
 */
package cn.bingerz.android.countrycodepicker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class CountryCode implements Parcelable {
    private final String region;
    private final int code;

    public CountryCode(String region, int code) {
        this.region = region;
        this.code = code;
    }

    /** The calling code with its plus sign, e.g. "+44". */
    public String getCountryCodeStr() {
        return "+" + code;
    }

    @Override
    public String toString() {
        return new Locale("", region).getDisplayCountry() + " " + getCountryCodeStr();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(region);
        dest.writeInt(code);
    }

    public static final Creator<CountryCode> CREATOR = new Creator<CountryCode>() {
        @Override
        public CountryCode createFromParcel(Parcel source) {
            return new CountryCode(source.readString(), source.readInt());
        }

        @Override
        public CountryCode[] newArray(int size) {
            return new CountryCode[size];
        }
    };
}
