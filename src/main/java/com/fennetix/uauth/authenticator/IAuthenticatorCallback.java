/*
 * Single-method callback that receives an authenticator's non-null result of type T.
 */
package com.fennetix.uauth.authenticator;

import androidx.annotation.NonNull;

public interface IAuthenticatorCallback<T> {
    void onResult(@NonNull T t);
}
