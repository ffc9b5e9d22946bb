package app.keymaster.legacy;

import com.fennetix.uauth.model.AttestablePubKeyModel;
import com.fennetix.uauth.model.ISignatureResult;

/**
 * Key backend of the fingerprint authenticator: an app key that attests the auth keys, and one
 * auth key per scene that signs only after the user put a finger on the sensor.
 */
public interface KeyProvider {

    boolean isSupported();

    /**
     * The outcome is carried in KeyResult.errCode; only 0 is success, so check isSuccess rather
     * than null.
     */
    KeyResult generateAppKey();

    KeyResult deleteAppKey();

    boolean hasAppKey();

    /**
     * Returns a model instead of a KeyResult, so a failure here carries no error code.
     */
    AttestablePubKeyModel exportAppPublicKey();

    KeyResult generateAuthKey(String authKeyName);

    KeyResult removeAuthKey(String authKeyName, boolean autoAsk);

    boolean hasAuthKey(String authKeyName);

    boolean isAuthKeyValid(String authKeyName, boolean autoDelIfNotValid);

    AttestablePubKeyModel getAuthKeyModel(String authKeyName);

    /**
     * A signing session on the auth key, to be unlocked with SignatureSession.authenticate.
     */
    SignatureSession getSignatureSession(String authKeyName);

    /**
     * Finishes the session and returns the signed data with its signature.
     */
    ISignatureResult getSignatureResult(SignatureSession session);
}
