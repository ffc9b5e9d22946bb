package com.fennetix.kppsdkv2.digitalkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface;
import com.fennetix.kppsdkv2.digitalkey.callback.CarOperationCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarOperationTest {
    AppSteps app;

    @After
    public void tearDown() {
        if (app != null) {
            app.close();
        }
    }

    static void operate(AppSteps app, String name, byte[] data) throws Exception {
        app.kpp.operateCar(data, new CarOperationCallback() {
            @Override
            public void onOperationSuccess(byte[] reply) {
                app.add(name + " " + new String(reply));
            }

            @Override
            public void onOperationFailure(KPPException e) {
                app.add(name, e);
            }
        });
    }

    @Test
    public void anOperationBuildsTheSecureSessionAndASecondReusesIt() throws Exception {
        app = new AppSteps().init().login().enrol().connect();
        operate(app, "unlock", "UNLOCK".getBytes());
        assertEquals("unlock UNLOCK", app.await("unlock"));
        assertTrue(app.eventCame(BleEventInterface.State.BUILD_SECURE_SESSION_SUCCESS));
        assertTrue(app.kpp.isSecureSessionReady());
        operate(app, "lock", "LOCK".getBytes());
        assertEquals("lock LOCK", app.await("lock"));
    }
}
