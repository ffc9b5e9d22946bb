/*
 * Parcelable export result laid out the same way as the device result: errCode, then the data
 * bytes, then status. The write order and the read order must stay in step.
 */
package com.tencent.telteno.soterserver;

import android.os.Parcel;
import android.os.Parcelable;

public class TeltenoExportResult implements Parcelable {

    public int errCode;
    public byte[] data;
    public int status;

    /**
     * Leaves errCode and status at 0 and data null, for the producer to fill in.
     */
    public TeltenoExportResult(){}

    public TeltenoExportResult(Parcel in) {
        errCode = in.readInt();
        data = in.createByteArray();
        status = in.readInt();
    }

    public static final Creator<TeltenoExportResult> CREATOR = new Creator<TeltenoExportResult>() {
        @Override
        public TeltenoExportResult createFromParcel(Parcel in) {
            return new TeltenoExportResult(in);
        }

        @Override
        public TeltenoExportResult[] newArray(int size) {
            return new TeltenoExportResult[size];
        }
    };

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errCode);
        dest.writeByteArray(data);
        dest.writeInt(status);
    }

}
