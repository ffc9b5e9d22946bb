/*
 * Tests KPPManager.init against the real binding of KPPService under Robolectric. recorder()
 * builds an init callback that appends either "success" or the failure code to results. The first
 * test polls until success arrives and checks isInitialized. The second declares KPPService
 * unbindable and expects failure code 1001001.
 */
package com.fennetix.kppsdkv2.digitalkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.fennetix.kppsdkv2.digitalkey.callback.KPPSdkInitCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.RootCACallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import com.fennetix.kppsdkv2.example.Host;
import com.fennetix.kppsdkv2.service.KPPService;
import com.fennetix.uauth.UAuthTestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class KPPManagerTest {
    /**
     * Callbacks append here while the test thread reads the list, so a copy-on-write list is used.
     */
    final List<Object> results = new CopyOnWriteArrayList<>();

    KPPSdkInitCallback recorder() {
        return new KPPSdkInitCallback() {
            @Override
            public void onKppSdkInitFailure(KPPException exception) {
                // The code is stored as an Integer, which is why the assertion compares against
                // List.of((Object) 1001001).
                results.add(exception.getCode());
            }

            @Override
            public void onKppSdkInitSuccess() {
                results.add("success");
            }

            @Override
            public void onGetRootCA(RootCACallback callback) {
            }
        };
    }

    @Test
    public void initBindsKppServiceAndReportsSuccess() throws Exception {
        Host host = new Host("AA:BB:CC:00:00:02", "LSVCAR000000002");
        UAuthTestHelper.freshPhone();
        KPPManager.getInstance().init(host.app, recorder());
        // The binding completes asynchronously, so the test polls for "success" instead of
        // asserting at once.
        assertTrue(Host.waitFor(() -> results.contains("success")));
        assertTrue(KPPManager.getInstance().isInitialized());
    }

    @Test
    public void initReportsTheFailureWhenTheServiceCannotBeBound() {
        UAuthTestHelper.freshPhone();
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), KPPService.class));
        KPPManager.getInstance().init(RuntimeEnvironment.getApplication(), recorder());
        // No waiting here: the failure must already be recorded by the time init returns.
        assertEquals(List.of((Object) 1001001), results);
    }
}
