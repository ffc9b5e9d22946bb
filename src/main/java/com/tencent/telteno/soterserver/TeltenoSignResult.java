/*
 * Parcelable signing result: errCode, then the signature bytes, then status, read back in the same
 * order as they are written. A null signature is written by writeByteArray as a null array and
 * recreated as null.
 */
package com.tencent.telteno.soterserver;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 返回签名数据
 */
public class TeltenoSignResult implements Parcelable {

    public int errCode;
    public byte[] signature;
    public int status;

    /**
     * Leaves errCode and status at 0 and signature null, for the producer to fill in.
     */
    public TeltenoSignResult(){}

    public TeltenoSignResult(Parcel in) {
        errCode = in.readInt();
        signature = in.createByteArray();
        status = in.readInt();
    }

    public static final Creator<TeltenoSignResult> CREATOR = new Creator<TeltenoSignResult>() {
        @Override
        public TeltenoSignResult createFromParcel(Parcel in) {
            return new TeltenoSignResult(in);
        }

        @Override
        public TeltenoSignResult[] newArray(int size) {
            return new TeltenoSignResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errCode);
        dest.writeByteArray(signature);
        dest.writeInt(status);
    }

}
