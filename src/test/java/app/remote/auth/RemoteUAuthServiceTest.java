/*
 * Tests UAuthApiRouter, which serves SEAMLESS credentials from its local AuthServiceImpl and sends
 * the other authenticator types to a RemoteUAuthApi. In the first test the remote is a Proxy over
 * a binder that forwards transactions to a RemoteUAuthService wrapping a second AuthServiceImpl,
 * so every routed call is parcelled. PIN prompts are answered with typePin after the call has
 * started. The second test gives the router a remote that throws DeadObjectException from every
 * method.
 */
package app.remote.auth;

import static com.fennetix.uauth.UAuthApi.AuthenticatorType.PASSWORD;
import static com.fennetix.uauth.UAuthApi.AuthenticatorType.SEAMLESS;
import static com.fennetix.uauth.UAuthTestHelper.typePin;
import static com.fennetix.uauth.UAuthTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.RemoteException;

import com.fennetix.uauth.UAuthTestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RemoteUAuthServiceTest {

    /** What a BindingCallback received. */
    static class Completion {
        int code;
        String parameters;
        String message;
    }

    /**
     * Starts the call, types each PIN in order, then blocks until the callback has stored its
     * Completion. The PINs must match the prompts the call raises: a bind takes the new PIN and
     * its confirmation.
     */
    static Completion await(java.util.function.Consumer<BindingCallback> call, String... pins) {
        AtomicReference<Completion> result = new AtomicReference<>();
        call.accept((code, parameters, message) -> {
            Completion completion = new Completion();
            completion.code = code;
            completion.parameters = parameters;
            completion.message = message;
            result.set(completion);
        });
        for (String pin : pins) {
            typePin(pin);
        }
        return waitFor(result::get);
    }

    static Boolean awaitBoolean(java.util.function.Consumer<BooleanCallback> call) {
        AtomicReference<Boolean> result = new AtomicReference<>();
        call.accept(result::set);
        return waitFor(result::get);
    }

    @Test
    public void routerKeepsSeamlessLocalAndSendsTheRestThroughTheBinderToTheApp() {
        Application app = UAuthTestHelper.freshPhone();
        RemoteUAuthService service = new RemoteUAuthService(new AuthServiceImpl(app));
        // a binder that does not hand out the local object, as one from another process
        Binder crossProcess = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        RemoteUAuthApi proxy = RemoteUAuthApi.RemoteUAuthApiStub.asInterface(crossProcess);
        assertNotSame(service, proxy);
        UAuthApiRouter router = new UAuthApiRouter(proxy, new AuthServiceImpl(app));

        // With a null context, init through the router reports false.
        assertFalse(awaitBoolean(cb -> router.init(null, new int[]{2}, cb)));
        // A password bind takes the PIN twice and returns code 0 with parameters containing a
        // CRYPTO-type entry.
        Completion bound = await(cb -> router.bindCredential("user", "bm9uY2U=", 2, PASSWORD, cb), "123456", "123456");
        assertEquals(0, bound.code);
        assertTrue(bound.parameters.contains("\"type\":\"CRYPTO\""));
        assertTrue(router.isCredentialBound(PASSWORD, 2));
        // changePassword takes the old PIN, then the new one twice; the following authenticate
        // must use the new PIN.
        assertEquals(0, await(cb -> router.changePassword(2, cb), "123456", "654321", "654321").code);
        assertEquals(0, await(cb -> router.authenticate("business", 2, PASSWORD, cb), "654321").code);
        assertTrue(router.removeCredentialBinding(PASSWORD, 2));
        assertFalse(router.isCredentialBound(PASSWORD, 2));
        assertTrue(awaitBoolean(cb -> router.changeReference("bob", new int[]{2}, cb)));

        // With no remote, a SEAMLESS bind still succeeds locally, while a PASSWORD bind is refused
        // with -1, null parameters and that message, and leaves nothing bound.
        UAuthApiRouter alone = new UAuthApiRouter(null, new AuthServiceImpl(app));
        assertEquals(0, await(cb -> alone.bindCredential("user", "bm9uY2U=", 2, SEAMLESS, cb)).code);
        assertTrue(alone.isCredentialBound(SEAMLESS, 2));
        Completion refused = await(cb -> alone.bindCredential("user", "bm9uY2U=", 2, PASSWORD, cb));
        assertEquals(-1, refused.code);
        assertNull(refused.parameters);
        assertEquals("No remote UAuth available", refused.message);
        assertFalse(alone.isCredentialBound(PASSWORD, 2));
        assertFalse(awaitBoolean(cb -> alone.init(null, new int[]{2}, cb)));
    }

    @Test
    public void aDeadRemoteAnswersInitAndChangeReferenceWithFalse() {
        Application app = UAuthTestHelper.freshPhone();
        RemoteUAuthApi dead = (RemoteUAuthApi) Proxy.newProxyInstance(RemoteUAuthApi.class.getClassLoader(),
                new Class[]{RemoteUAuthApi.class}, (proxy, method, args) -> {
                    throw new DeadObjectException();
                });
        UAuthApiRouter router = new UAuthApiRouter(dead, new AuthServiceImpl(app));
        // A DeadObjectException from the remote must end in a false callback, not an exception
        // thrown into the test.
        assertFalse(awaitBoolean(cb -> router.init(null, new int[]{2}, cb)));
        assertFalse(awaitBoolean(cb -> router.changeReference("bob", new int[]{2}, cb)));
    }
}
