/*
 * Holds an account's e-mail address and its verification flag. Gson fills both fields from the
 * "address" and "verify_status" keys, and the object travels between components as a Parcelable.
 */
package com.zenranor.blehunter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * E-mail address of an account; verifyStatus is 1 once the address is verified, else 0.
 */
public class Email implements Parcelable {
    @SerializedName("address")
    public String address;
    @SerializedName("verify_status")
    public int verifyStatus;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The address is written before the status; the Parcel constructor reads them back in this
        // same order, so changing only one side swaps the values.
        dest.writeString(address);
        dest.writeInt(verifyStatus);
    }

    public static final Creator<Email> CREATOR = new Creator<Email>() {
        @Override
        public Email createFromParcel(Parcel source) {
            // Rebuilds through the Parcel constructor, so both sides keep one field order.
            return new Email(source);
        }

        @Override
        public Email[] newArray(int size) {
            return new Email[size];
        }
    };

    public Email() {
    }

    public Email(String address, int verifyStatus) {
        this.address = address;
        this.verifyStatus = verifyStatus;
    }

    public Email(Parcel source) {
        this.address = source.readString();
        this.verifyStatus = source.readInt();
    }
}
