/*
 * Runs the SDK's DK list update end to end against the stub key server, with an app-side
 * DKListInterface that answers from that server. update() starts one update and records its
 * outcome under "update". setDkListInterface() installs answers that the fault field can spoil one
 * step at a time. The single test depends on its order, because each step works on state the
 * earlier steps leave behind: login, then the interface, then enrolment, then the spoiled and
 * clean downloads. At the end no recorded result may be left unawaited.
 */
package com.fennetix.kppsdkv2.digitalkey;

import static org.junit.Assert.assertEquals;

import com.fennetix.kppsdkv2.digitalkey.callback.DKListCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.DKListInterface;
import com.fennetix.kppsdkv2.digitalkey.callback.KPPUpdateDkListCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.KeyServer;

@RunWith(RobolectricTestRunner.class)
public class DkListTest {
    /**
     * Harness for the running test; tearDown closes it.
     */
    AppSteps app;
    /**
     * How the app's answer goes wrong: "id" adds a bad DK id, "fetch" fails the id download, "dk"
     * spoils the first DK, "b64" makes it no Base64.
     */
    String fault;

    @After
    public void tearDown() {
        // app is still null if the test failed before assigning it.
        if (app != null) {
            app.close();
        }
    }

    /**
     * A success records the bare name. A failure records the name together with the exception,
     * which the assertions read as "update <code>".
     */
    void update() throws Exception {
        app.kpp.updateDkList(new KPPUpdateDkListCallback() {
            @Override
            public void onUpdateListSuccess() {
                app.add("update");
            }

            @Override
            public void onUpdateListFailure(KPPException e) {
                app.add("update", e);
            }
        });
    }

    /**
     * The app fetches the DK ids and DKs the key server issued to the DKD (two of them).
     */
    void setDkListInterface() throws Exception {
        KeyServer server = AppSteps.server;
        app.kpp.setDKListInterface(new DKListInterface() {
            @Override
            public void downLoadDKIdList(String dkdSerial, DKListCallback callback) {
                // Two DKs are issued the first time the DKD has none, so later calls get the same
                // pair back.
                if (server.dkIds(dkdSerial).isEmpty()) {
                    server.issueDk(dkdSerial);
                    server.issueDk(dkdSerial);
                }
                // Read again after issuing, so the first call already lists the new ids.
                ArrayList<String> ids = server.dkIds(dkdSerial);
                if ("id".equals(fault)) {
                    // The "id" fault appends an id that the server never issued.
                    ids.add("0A0B");
                }
                if ("fetch".equals(fault)) {
                    // The "fetch" fault answers with a failure in place of the ids; the test
                    // expects this same code, 3001002, back from the update.
                    callback.onGetDkIdListFailure(new KPPException(3001002, "server busy"));
                } else {
                    callback.onGetDkIdListSuccess(ids);
                }
            }

            @Override
            public void downLoadDKList(String dkdSerial, List<String> ids, DKListCallback callback) {
                // The count shows how many ids the SDK asks for, which tells the test how many DKs
                // were still not installed.
                app.add("download " + ids.size());
                ArrayList<String> dks = server.dks(dkdSerial, ids);
                if ("dk".equals(fault)) {
                    // "AAAA" is valid Base64 but not a DK. The five characters of "AAAAA" are not
                    // a whole Base64 group.
                    dks.set(0, "AAAA");
                }
                if ("b64".equals(fault)) {
                    dks.set(0, "AAAAA");
                }
                callback.onGetDkListSuccess(dks);
            }
        });
    }

    /**
     * Only the DKs not installed yet are downloaded; a bad one fails the update but the others
     * still install.
     */
    @Test
    public void updateInstallsTheDksTheAppDownloads() throws Exception {
        app = new AppSteps().init().login();
        update();
        // With no DKListInterface set yet, the update fails with 3005001.
        assertEquals("update 3005001", app.await("update"));
        setDkListInterface();
        update();
        // With an interface but no enrolment, the update fails with 3001001.
        assertEquals("update 3001001", app.await("update"));
        app.enrol();
        fault = "id";
        update();
        assertEquals("update 3002002", app.await("update"));
        fault = "fetch";
        update();
        assertEquals("update 3001002", app.await("update"));
        fault = "dk";
        update();
        // Both DKs are asked for; the spoiled first one fails the update with 3004001.
        assertEquals("download 2", app.await("download"));
        assertEquals("update 3004001", app.await("update"));
        fault = "b64";
        update();
        // Only one id is asked for, because the good DK from the previous step is installed; the
        // Base64 fault gives 3003001.
        assertEquals("download 1", app.await("download"));
        assertEquals("update 3003001", app.await("update"));
        fault = null;
        update();
        // The DK spoiled twice is downloaded once more and now installs.
        assertEquals("download 1", app.await("download"));
        assertEquals("update", app.await("update"));
        update();
        // Nothing is left to install, so no "download" result is recorded; the empty list below
        // proves it.
        assertEquals("update", app.await("update"));
        assertEquals(List.of(), app.results);
    }
}
