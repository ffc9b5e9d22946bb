/*
 * Runs the action synchronously inside start and reports null on success, or the thrown exception
 * as a failure.
 */
package kpp.callback;

/**
 * Wraps an action as a resolver.
 */
public final class ActionResolver implements Resolver<Void> {
    public final Action action;

    public ActionResolver(Action action) {
        this.action = action;

    }

    @Override
    public void start(ResultCallback<Void> callback) throws Exception {
        try {
            action.execute();
            callback.onSuccess(null);
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }
}
