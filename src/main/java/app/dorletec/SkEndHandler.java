/*
 * Runs once the sk end step succeeds. With SEAMLESS auth, or with an operation pending on the
 * secure session, it authenticates with the session key and reports build success afterwards.
 * Otherwise it reports sk begin success, marks sk end ready and resolves at once with null.
 */
package app.dorletec;

import kpp.callback.Mapper;
import kpp.callback.Promise;
import app.util.ErrorCallbacks;

import android.text.TextUtils;

import com.fennetix.kppsdkv2.digitalkey.callback.SecureSessionCallback;

public class SkEndHandler implements Mapper<Void, Promise<Void>> {

    public final SecureSessionCallback callback;
    public final DorleTecManager owner;

    public SkEndHandler(DorleTecManager owner, SecureSessionCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public Promise<Void> onSuccess(Void value) throws Exception {
        SwitchableLogger logger = owner.kppService.logger;
        String message = ErrorCallbacks.newStringBuilder("Sk end:").append(owner.deviceAddress).toString();
        if (logger.enabled) {
            logger.delegate.logDebugMessage("DorleTecManager", message);
        }
        String authType = owner.kppService.readAuthType();
        // TextUtils.equals accepts a null auth type and returns false, so in that case only the
        // pending-operation check decides.
        if (TextUtils.equals("SEAMLESS", authType) || owner.secureSession.isHasOperation()) {
            Promise<Void> promise = owner.authenticate(owner.authService, owner.sessionKey, authType);
            return promise.then(new SecureSessionSuccess(this));
        } else {
            callback.buildToSkBeginSuccess();
            owner.secureSession.setSkEndReady(true);
            return Promise.ofValue(null);
        }
    }
}
