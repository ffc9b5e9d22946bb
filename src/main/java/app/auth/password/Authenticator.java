package app.auth.password;

import com.fennetix.uauth.UAuthApi.IAuthenticatorStateCallback;
import com.fennetix.uauth.authenticator.IAuthenticatorCallback;
import com.fennetix.uauth.model.AuthenticateResult;
import com.fennetix.uauth.model.BindingResult;
import com.fennetix.uauth.model.PasswordChangeResult;

/**
 * One kind of user authentication (PIN, fingerprint or seamless) behind UAuthApi: it keeps one
 * key per allowed scene, binds it, signs with it and removes it.
 */
public interface Authenticator {

    /**
     * Stores the account and the allowed scenes and prepares the key backend.
     */
    void initBiometric(String account, int[] allowedScenes, IAuthenticatorCallback<Boolean> callback);

    /**
     * Switches to another account and set of allowed scenes.
     */
    void prepareBiometric(String account, int[] allowedScenes, IAuthenticatorCallback<Boolean> callback);

    /**
     * Binds the scene key and signs the raw bytes as the nonce.
     */
    void bindRaw(String account, byte[] data, Integer scene, IAuthenticatorCallback<BindingResult> callback,
                 IAuthenticatorStateCallback stateCallback);

    /**
     * Binds the scene key and signs the binding subject built from the nonce.
     */
    void bind(String account, String data, Integer scene, IAuthenticatorCallback<BindingResult> callback,
              IAuthenticatorStateCallback stateCallback);

    /**
     * Signs the authentication subject built from data with the bound scene key.
     */
    void authenticate(String data, Integer scene, IAuthenticatorCallback<AuthenticateResult> callback,
                      IAuthenticatorStateCallback stateCallback);

    /**
     * True when the scene is allowed and its key exists.
     */
    boolean isSceneBound(Integer scene);

    /**
     * Removes the scene key; true when it was deleted.
     */
    boolean removeSceneKey(Integer scene);

    /**
     * In FingerprintAuthenticator this only cancels a running prompt; the account, the scenes and
     * the keys stay.
     */
    void reset();

    /**
     * Stops a running prompt; for a fingerprint the callback then gets -65525.
     */
    void cancel();

    /**
     * FingerprintAuthenticator has no password and always answers PasswordChangeResult(false).
     */
    void changePassword(Integer scene, IAuthenticatorCallback<PasswordChangeResult> callback,
                        IAuthenticatorStateCallback stateCallback);
}
