/*
 * Wraps a UAuthApi.AuthenticatorType as a Parcelable so it can cross process boundaries.
 * writeToParcel stores only the enum ordinal, and the Parcel constructor, reached through CREATOR,
 * turns that int back into a constant through values(), so sender and receiver must list the
 * constants in the same order.
 */
package com.fennetix.uauth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * AuthenticatorType class that can be passed to remote process.
 */
public class RemoteAuthenticatorType implements Parcelable {
  public static final Creator<RemoteAuthenticatorType> CREATOR = new Creator<RemoteAuthenticatorType>() {
    public RemoteAuthenticatorType createFromParcel(Parcel source) {
      return new RemoteAuthenticatorType(source);
    }

    public RemoteAuthenticatorType[] newArray(int size) {
      return new RemoteAuthenticatorType[size];
    }
  };

  public final UAuthApi.AuthenticatorType authenticatorType;

  public RemoteAuthenticatorType(UAuthApi.AuthenticatorType authenticatorType) {
    this.authenticatorType = authenticatorType;
  }

  public RemoteAuthenticatorType(Parcel source) {
    // For example, a stored ordinal of 2 yields the third constant; an int outside the values()
    // range throws ArrayIndexOutOfBoundsException.
    authenticatorType = UAuthApi.AuthenticatorType.values()[source.readInt()];
  }

  public UAuthApi.AuthenticatorType getAuthenticatorType() {
    return authenticatorType;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(authenticatorType.ordinal());
  }
}
