/*
 * Holds one calibration record as four strings (VIN, vehicle code, data and hash) and implements
 * Parcelable so Android can pass it between components; CREATOR rebuilds it through the Parcel
 * constructor.
 */
package com.fennetix.kppsdkv2.digitalkey.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Calibration data object.
 */
public class CalibrationData implements Parcelable {

    public String vin;

    public String vehicleCode;

    public String data;

    public String hash;

    /**
     * Arguments take hash before data, the reverse of the parcel order, so callers must pass them
     * by position with care.
     */
    public CalibrationData(String vin, String code, String hash, String data) {
        this.vin = vin;
        this.vehicleCode = code;
        this.data = data;
        this.hash = hash;
    }

    /**
     * Reads strings in exactly the order writeToParcel writes them; changing one order without the
     * other would swap fields on the receiving side.
     */
    public CalibrationData(Parcel in) {
        this.vin = in.readString();
        this.vehicleCode = in.readString();
        this.data = in.readString();
        this.hash = in.readString();
    }

    public static final Creator<CalibrationData> CREATOR = new Creator<CalibrationData>() {
        @Override
        public CalibrationData createFromParcel(Parcel in) {
            return new CalibrationData(in);
        }

        @Override
        public CalibrationData[] newArray(int size) {
            return new CalibrationData[size];
        }
    };

    public String getVin() {
        return vin;
    }

    public String getData() {
        return data;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public String toString() {
        // The hash field is labelled hashCode in this text.
        return "CalibrationData{" +
                "vin='" + vin + '\'' +
                ", vehicleCode='" + vehicleCode + '\'' +
                ", data='" + data + '\'' +
                ", hashCode='" + hash + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vin);
        dest.writeString(vehicleCode);
        dest.writeString(data);
        dest.writeString(hash);
    }
}
