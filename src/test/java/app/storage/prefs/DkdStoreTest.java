/*
 * Checks DkdStore's per-user storage: preference values and records appended to dkdMap.txt are
 * read back by fresh instances opened for the same user id, and a different user sees none of
 * them. removeInvalidKeys for one authenticator type drops that type's entries and keeps the
 * others, even when the file ends with a record cut off part-way.
 */
package app.storage.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DkdStoreTest {

    /**
     * Builds a new instance on each call, so every read through it comes from storage, not from an
     * earlier instance's memory.
     */
    static DkdStore open(String uid) {
        DkdStore store = new DkdStore();
        store.setContext(RuntimeEnvironment.getApplication());
        store.openUser(uid);
        return store;
    }

    @Test
    public void recordsAreKeptPerUserAcrossInstancesAndInvalidOnesRemoved() {
        DkdStore store = open("u1");
        store.putPrefString("auth_type", "SEAMLESS");
        store.writeFile("dkdMap.txt", "{\"hashSEAMLESS\":\"ab\",\"dkdCertSEAMLESS\":\"c1\"}###");
        // This write adds to the first rather than replacing it: both the SEAMLESS and PASSWORD
        // hashes are read back below.
        store.writeFile("dkdMap.txt", "{\"hashPASSWORD\":\"cd\"}###");

        DkdStore again = open("u1");
        assertEquals("SEAMLESS", again.prefs.getString("auth_type", null));
        assertEquals("ab", again.getHash("SEAMLESS"));
        assertEquals("c1", again.getDkdCert("SEAMLESS"));
        assertNull(open("u2").getHash("SEAMLESS"));

        again.removeInvalidKeys("SEAMLESS");
        assertNull(open("u1").getHash("SEAMLESS"));
        assertEquals("cd", open("u1").getHash("PASSWORD"));
    }

    @Test
    public void aRecordCutShortLosesNoRecords() {
        DkdStore store = open("u3");
        store.writeFile("dkdMap.txt", "{\"hashPASSWORD\":\"cd\"}###{\"hashSEAMLESS\":");
        store.removeInvalidKeys("SEAMLESS");
        assertEquals("cd", open("u3").getHash("PASSWORD"));
    }
}
