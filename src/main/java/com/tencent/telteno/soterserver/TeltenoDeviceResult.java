/*
 * Parcelable result that carries an error code, a byte payload and a status between components.
 * writeToParcel and the Parcel constructor must keep the same order, errCode then data then
 * status, or the fields read back shifted.
 */
package com.tencent.telteno.soterserver;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 返回Device相关数据
 */
public class TeltenoDeviceResult implements Parcelable {

    public int errCode;
    public byte[] data;
    public int status;

    /**
     * Leaves errCode and status at 0 and data null, for the producer to fill in.
     */
    public TeltenoDeviceResult(){}

    public TeltenoDeviceResult(Parcel in) {
        errCode = in.readInt();
        data = in.createByteArray();
        status = in.readInt();
    }

    public static final Creator<TeltenoDeviceResult> CREATOR = new Creator<TeltenoDeviceResult>() {
        @Override
        public TeltenoDeviceResult createFromParcel(Parcel in) {
            return new TeltenoDeviceResult(in);
        }

        @Override
        public TeltenoDeviceResult[] newArray(int size) {
            return new TeltenoDeviceResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errCode);
        dest.writeByteArray(data);
        dest.writeInt(status);
    }

}
