package app.scan.cache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scanned device entry; toJson and ScanRecordCache.load use the same two keys.
 */
public class ScanRecord {

    public String mac;
    public String bluetoothName;

    public ScanRecord(String mac, String bluetoothName) {
        this.mac = mac;
        this.bluetoothName = bluetoothName;
    }

    /**
     * Leaves both fields null, for load to fill in.
     */
    public ScanRecord() {

    }

    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        // A null field is left out of the object; load reads a missing bluetoothName as null and
        // fails on a missing mac.
        jsonObject.put("mac", mac);
        jsonObject.put("bluetoothName", bluetoothName);
        return jsonObject;
    }
}
