package kpp.callback;

/**
 * Wraps a token action as a resolver.
 */
public final class ActionResolver implements Resolver<Void> {
    public final Token token;

    public ActionResolver(Token action) {
        this.token = action;

    }

    @Override
    public void start(ResultCallback<Void> callback) throws Exception {
        try {
            token.execute();
            // Resolves with null because the action has no result value.
            callback.onSuccess(null);
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }
}
