/*
 * Keeps scanned device records in memory keyed by string and persists them as one JSON object in
 * scanRecordV2.txt. load replaces the map with the file's contents and save writes the whole map
 * back, so records added in memory survive only if save runs before the next load.
 */
package app.scan.cache;

import app.telteno.ByteUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanRecordCache {

    public Map<String, ScanRecord> records = new HashMap<>();

    public void load() {
        final String text = ByteUtils.readFile("scanRecordV2.txt");
        // Cleared first, so when readFile yields null the cache ends up empty rather than holding
        // stale entries.
        records.clear();
        if (text == null) return;
        try {
            final JSONObject root = new JSONObject(text);
            final Iterator<String> it = root.keys();
            while (it.hasNext()) {
                final String key = it.next();
                // Each value must be an object with a string field mac; bluetoothName is left out
                // for a device without a name and reads back as null.
                final JSONObject jsonObject = root.getJSONObject(key);
                final ScanRecord record = new ScanRecord();
                record.mac = jsonObject.getString("mac");
                record.bluetoothName = jsonObject.optString("bluetoothName", null);
                records.put(key, record);
            }
        } catch (JSONException e) {
            // One malformed entry discards everything, including records already read, so load is
            // all or nothing.
            records.clear();
        }
    }

    public boolean save() {
        final JSONObject root = new JSONObject();
        try {
            for (final Map.Entry<String, ScanRecord> entry : records.entrySet()) {
                root.put(entry.getKey(), entry.getValue().toJson());
            }
        } catch (final JSONException e) {
            // On a serialisation error the file is left as it was.
            return false;
        }
        // The old file is deleted before writing; true reports only that the JSON was built, as
        // the outcome of the write is not examined.
        ByteUtils.deleteFile("scanRecordV2.txt");
        ByteUtils.writeFile("scanRecordV2.txt", root.toString());
        return true;
    }
}
