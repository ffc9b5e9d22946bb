/*
 * Manages the current user's authenticator binding and the dkd certificate kept in DkdStore.
 * prepareUser records the user id, opens that user's storage and asks uauthClient to change
 * reference for scene 2. needsCertificate decides whether a new certificate is required by
 * checking the credential binding first and then the stored certificate's X.509 validity.
 * bindDevice binds a credential through the given AuthService and, on success, records the scene
 * and the auth type in preferences. uauthClient must be assigned before prepareUser or
 * needsCertificate runs, and prepareUser should run before bindDevice, because bindDevice puts
 * userId into the bind object.
 */
package app.dorletec;

import app.remote.auth.AuthService;
import app.remote.auth.BindingCallback;
import app.remote.auth.BooleanCallback;
import kpp.callback.Mutex;
import kpp.callback.Promise;
import app.storage.prefs.DkdStore;

import android.content.SharedPreferences;
import android.util.Base64;
import android.text.TextUtils;

import com.fennetix.dkfjava.api.DkfBase;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import com.fennetix.uauth.UAuthApi;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthManager {

    public final Mutex taskQueue = new Mutex();
    public DkdStore storage = new DkdStore();
    /**
     * Set by prepareUser; bindDevice and ChangeReferenceTask read it, so it must be set before
     * either of them runs.
     */
    public String userId;

    public AuthService uauthClient;

    public Promise<Void> prepareUser(final String id) {
        Promise<Void> result = new Promise<>();
        userId = id;
        storage.openUser(userId);
        // The promise resolves with null whatever the bound flag is, and it is never rejected, so
        // callers learn only that the call came back.
        uauthClient.changeReference(userId, new int[]{2}, new BooleanCallback() {
            @Override
            public void onResult(Boolean bound) {
                result.resolve(null);
            }
        });
        return result;
    }

    /*
     returns true when no user credential or no valid dkd certificate exists for the type
     */
    public boolean needsCertificate(UAuthApi.AuthenticatorType type) {
        String typeName = type.name();
        String certHex = storage.getDkdCert(typeName);
        try {
            // An exception from the binding check is treated the same as an unbound credential, so
            // the method returns true.
            if (!uauthClient.isCredentialBound(type, 2)) {
                Logger.logInfo("KPP-AuthManager", "no user credential for type " + typeName);
                // A certificate stored without a bound credential is stale, so its keys are
                // removed before a new certificate is requested.
                if (certHex != null) {
                    Logger.logInfo("KPP-AuthManager", "dkd cert of type " + typeName + " needs to be deleted");
                    storage.removeInvalidKeys(typeName);
                }
                return true;
            }
        } catch (Exception e) {
            return true;
        }

        if (certHex == null) {
            Logger.logInfo("KPP-AuthManager", "dkd cert of type " + typeName + " does not exist");
            return true;
        }

        try {
            // The first 13 bytes of the returned array are dropped before parsing. For example, a
            // 500-byte array leaves 487 bytes of certificate. An array shorter than 13 bytes makes
            // the array size negative, and the generic catch turns that into true.
            byte[] compressedCert = DkfBase.dkdCertGet(Base64.decode(certHex, Base64.DEFAULT));
            byte[] dkdCert = new byte[compressedCert.length - 13];
            System.arraycopy(compressedCert, 13, dkdCert, 0, dkdCert.length);

            ByteArrayInputStream is = new ByteArrayInputStream(dkdCert);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) factory.generateCertificate(is);
            // An expired or not-yet-valid certificate throws a CertificateException subclass,
            // which falls through to return true.
            certificate.checkValidity();

            Logger.logInfo("KPP-AuthManager", "valid dkd cert of type " + typeName);
            // auth_type is recorded only once a valid certificate has been confirmed.
            storage.putPrefString("auth_type", typeName);
            return false;
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 绑定设备的方法
     */
    public Promise<String> bindDevice(AuthService authService, String deviceName, String mobile, String pinCode, final UAuthApi.AuthenticatorType type) {
        // Settles with the credential string on bind success, or rejects with a KPPException whose
        // code depends on where the failure happened.
        final Promise<String> result = new Promise<>();

        String bindObj;
        try {
            JSONObject obj = new JSONObject();
            obj.put("deviceId", deviceName);
            obj.put("userId", userId);
            obj.put("subMobile", mobile);
            bindObj = String.valueOf(obj);
        } catch (JSONException e) {
            result.reject(e);
            return result;
        }

        Logger.logInfo("KPP-AuthManager", "bind object " + bindObj);
        final String typeName = type.name();
        Logger.logInfo("bind auth_type", typeName);
        if (TextUtils.isEmpty(typeName)) {
            result.reject(new KPPException(2001003, "Invalid type"));
            return result;
        }

        try {
            // Keys for this type are cleared before binding starts, so a failed bind still leaves
            // no old keys behind.
            storage.removeInvalidKeys(typeName);
            authService.bindCredential(bindObj, "#########sampleNonce", 2, type, new BindingCallback() {
                @Override
                public void onComplete(int statusCode, String cred, String debugMsg) {
                    if (statusCode == 0) {
                        // The stored set is copied before it is changed, because the Android
                        // SharedPreferences API says the set returned by getStringSet must not be
                        // modified. The entry added has the form type name, comma, 2.
                        Set<String> scenes = new HashSet<>(storage.prefs.getStringSet("scenes", new HashSet<String>()));
                        scenes.add(type.name() + "," + 2);
                        SharedPreferences.Editor editor = storage.prefs.edit();
                        editor.putStringSet("scenes", scenes);
                        editor.commit();
                        storage.putPrefString("auth_type", typeName);
                        Logger.logDebug("KPP-AuthManager", "auth type is: " + typeName);
                        result.resolve(cred);
                    } else {
                        Logger.logError("KPP-AuthManager", "uauth bind failed");
                        // The status codes map as follows: 103 becomes busy, 108 becomes
                        // mismatched new passwords, and -65525, 24 or 12 become a user cancel. Any
                        // other nonzero code becomes 2004001 with the code and the debug message.
                        if (statusCode == 103) {
                            result.reject(new KPPException(2002006, "authenticate is busy"));
                            return;
                        } else if (statusCode == 108) {
                            result.reject(new KPPException(2002007, "different new passwords"));
                            return;
                        } else if (statusCode == -65525 || statusCode == 24 || statusCode == 12) {
                            result.reject(new KPPException(2002002, "user canceled"));
                            return;
                        }
                        result.reject(new KPPException(2004001, "Uauth bind fail error code: " + statusCode + "error msg: " + debugMsg));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // A synchronous failure from bindCredential or removeInvalidKeys also rejects with
            // 2004001, using the exception's message.
            result.reject(new KPPException(2004001, e.getMessage()));
        }

        return result;
    }
}
