/*
 * Declares the authentication operations: setup with a connection token, changing the user
 * reference, binding and authenticating credentials, and changing a password. Credentials are
 * identified by authenticator type and id. Asynchronous calls report through BooleanCallback or
 * BindingCallback, while checks and removal return booleans directly.
 */
package app.remote.auth;

import com.fennetix.uauth.UAuthApi;

public interface AuthService {

    void init(String connectionToken, int[] authenticators, final BooleanCallback callback);

    void changeReference(String userReference, int[] acApuIdList, final BooleanCallback callback);

    void bindCredential(String userReference, String externalUserId, int acApuId, UAuthApi.AuthenticatorType type,
                        final BindingCallback callback);

    void authenticate(String userReference, int acApuId, UAuthApi.AuthenticatorType type,
                      final BindingCallback callback);

    boolean isCredentialBound(UAuthApi.AuthenticatorType type, int acApuId);

    void changePassword(int acApuId, final BindingCallback callback);

    boolean removeCredentialBinding(UAuthApi.AuthenticatorType type, int acApuId);
}
