/*
 * Bridges a VoidCallback to a promise: success resolves it with null, and failure rejects it with
 * the same exception. The AuthManager argument is not kept.
 */
package app.dorletec;

import kpp.callback.Promise;
import kpp.callback.VoidCallback;

public class ResultCallbackAdapter implements VoidCallback {

    public final Promise<Void> future;

    public ResultCallbackAdapter(AuthManager authManager, Promise<Void> future) {
        this.future = future;
    }

    @Override
    public void onSuccess() {
        future.resolve(null);
    }

    @Override
    public void onFailure(Exception e) {
        future.reject(e);
    }

}
