/*
 * Parcelable pair of a long session id and an int result code. The constructor reads them in the
 * order writeToParcel writes them, long first and then int. Swapping either side corrupts both
 * values.
 */
package com.tencent.telteno.soterserver;

import android.os.Parcel;
import android.os.Parcelable;

public class TeltenoSessionResult implements Parcelable {

    public long sessionId;
    public int resultCode;

    /**
     * Leaves sessionId and resultCode at 0 until they are set.
     */
    public TeltenoSessionResult(){}

    public TeltenoSessionResult(Parcel in) {
        sessionId = in.readLong();
        resultCode = in.readInt();
    }

    public static final Creator<TeltenoSessionResult> CREATOR = new Creator<TeltenoSessionResult>() {
        @Override
        public TeltenoSessionResult createFromParcel(Parcel in) {
            return new TeltenoSessionResult(in);
        }

        @Override
        public TeltenoSessionResult[] newArray(int size) {
            return new TeltenoSessionResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        dest.writeInt(resultCode);
    }

}
