/*
 * Runs after authentication resolves and tells the SkEndHandler's SecureSessionCallback that the
 * secure session was built, then yields null.
 */
package app.dorletec;

import kpp.callback.Mapper;

public class SecureSessionSuccess implements Mapper<Void, Void> {

    public final SkEndHandler sessionHandler;

    public SecureSessionSuccess(SkEndHandler handler) {
        sessionHandler = handler;
    }

    @Override
    public Void onSuccess(Void value) throws Exception {
        sessionHandler.callback.buildSecureSessionSuccess();
        return null;
    }

}
