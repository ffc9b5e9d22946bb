/*
 * Helpers that build error text and report a code and message to an authenticator callback as a
 * BindingResult.
 */
package app.util;

import com.fennetix.uauth.authenticator.IAuthenticatorCallback;
import com.fennetix.uauth.model.BindingResult;

public class ErrorCallbacks {

    public static String appendException(Exception ex, StringBuilder sb) {
        // sb is changed in place; the return value is its full accumulated text.
        sb.append(ex.toString());
        return sb.toString();
    }

    public static StringBuilder newStringBuilder(String s) {
        return new StringBuilder().append(s);
    }

    public static void notifyResult(int errorCode, String msg, IAuthenticatorCallback callback) {
        callback.onResult(new BindingResult(errorCode, msg));
    }
}
