/*
 * Pairs an authorisation request, fixed at construction, with a callback that is set afterwards
 * and receives the AuthorizeResult.
 */
package app.telteno.wrapper.core.task;

import app.telteno.wrapper.core.result.AuthorizeResult;
import app.telteno.wrapper.core.result.ResultCallback;

/**
 * Authorises a request and signs it.
 */
public class AuthenticatorCompat {
    public final AuthorizeRequest request;
    public ResultCallback<AuthorizeResult> callback;

    public AuthenticatorCompat(AuthorizeRequest request) {
        this.request = request;
    }
}
