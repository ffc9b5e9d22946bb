/*
 * Saves scan records through one ScanRecordCache and loads them into a second instance, so the
 * round trip goes through the stored file rather than memory, including a record whose name is
 * null. It then overwrites that file with a record holding only a name and checks that load leaves
 * the already-filled map empty instead of keeping the old entries.
 */
package app.scan.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.robolectric.RuntimeEnvironment;

import app.telteno.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanRecordCacheTest {

    @Test
    public void recordsSurviveANewInstanceAndABadFileClearsTheMap() {
        // Set before the cache is built; the test's own file calls at the end also go through
        // ByteUtils and this context.
        ByteUtils.appContext = RuntimeEnvironment.getApplication();
        ScanRecordCache cache = new ScanRecordCache();
        cache.records.put("VIN000001", new ScanRecord("AA:BB:CC:DD:EE:01", "KEY-VIN000001"));
        assertTrue(cache.save());
        cache.records.put("VIN000002", new ScanRecord("AA:BB:CC:DD:EE:02", "KEY-VIN000002"));
        // A device that advertised no name.
        cache.records.put("VIN000003", new ScanRecord("AA:BB:CC:DD:EE:03", null));
        assertTrue(cache.save());

        ScanRecordCache reloaded = new ScanRecordCache();
        reloaded.load();
        assertEquals(3, reloaded.records.size());
        assertEquals("AA:BB:CC:DD:EE:02", reloaded.records.get("VIN000002").mac);
        assertNull(reloaded.records.get("VIN000003").bluetoothName);

        ByteUtils.appContext.deleteFile("scanRecordV2.txt");
        ByteUtils.writeFile("scanRecordV2.txt", "{\"VIN000001\":{\"bluetoothName\":\"x\"}}");
        reloaded.load();
        assertEquals(0, reloaded.records.size());
    }
}
