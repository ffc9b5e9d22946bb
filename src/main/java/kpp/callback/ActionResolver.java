package kpp.callback;

import com.fennetix.kppsdkv2.service.KPPService$8$1$1;

/**
 * Wraps a token action as a resolver; the token must be the concrete action type cast below or
 * start throws ClassCastException.
 */
public final class ActionResolver implements Resolver<Void> {
    public final Token token;

    public ActionResolver(Token action) {
        this.token = action;

    }

    @Override
    public void start(ResultCallback<Void> callback) throws Exception {
        KPPService$8$1$1 action = (KPPService$8$1$1) token;
        try {
            action.perform();
            // Resolves with null because the action has no result value.
            callback.onSuccess(null);
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }
}
