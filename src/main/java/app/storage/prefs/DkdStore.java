/*
 * Keeps per-user data in two places: a private SharedPreferences file named from the uid, and a
 * private file "dkdMap.txt" plus userId that holds JSON records joined by "###". setContext comes
 * first, then openUser, because the preference calls need prefs and every file name ends in
 * userId. getHash and getDkdCert scan the records and return the first value found for the tagged
 * key. removeInvalidKeys rewrites the file without the records that carry any key for a tag.
 */
package app.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ErrorCallbacks;

public class DkdStore
{
    public SharedPreferences prefs = null;
    public Context context = null;
    public String userId;

    /**
     * Drops the open preferences, so openUser must run again before putPrefString.
     */
    public void setContext(Context context) {
        this.context = context;
        this.prefs = null;
    }

    /**
     * Sets userId as well, which also becomes the suffix of every file name used below.
     */
    public void openUser(String uid) {
        prefs = context.getSharedPreferences("KppData_" + uid, Context.MODE_PRIVATE);
        userId = uid;
    }

    /**
     * commit writes synchronously; prefs is null until openUser has run.
     */
    public void putPrefString(String key, String value)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * Keeps only records with none of "hash", "sn" or "dkdCert" joined to keyTag, for example
     * dropping any record holding "hashA" when keyTag is "A". A missing file leaves everything
     * untouched.
     */
    public void removeInvalidKeys(String keyTag)
    {
        try {
            StringBuilder sb = new StringBuilder();
            String dkdMapString = readFile("dkdMap.txt");
            if (dkdMapString != null) {
                for (String dkd : dkdMapString.split("###")) {
                    if (dkd == null) continue;
                    // One record that is not valid JSON throws, and the catch below skips the
                    // rewrite, leaving the map as it was.
                    JSONObject jsObject = new JSONObject(dkd);
                    if (jsObject.has("hash" + keyTag) || jsObject.has("sn" + keyTag) || jsObject.has("dkdCert" + keyTag))
                    {
                        Log.d("", "have inValid DK");
                    } else {
                        sb.append(dkd);
                        sb.append("###");
                    }
                }
                // The delete must come first because writeFile appends; without it the kept
                // records would be added after the old content.
                deleteFile("dkdMap.txt");
                writeFile("dkdMap.txt", sb.toString());
            }
        } catch (Exception e) {
            Log.e("deleteDK", "delete failed" + e);
        }
    }

    /**
     * Reads the whole file and returns null on any failure, including a missing file.
     */
    public String readFile(String key) {
        String tempKey = ErrorCallbacks.newStringBuilder(key).append(userId).toString();

        Log.d("read file uid", userId);
        if(tempKey == null)
            return null;

        try (FileInputStream fileInputStream = context.openFileInput(tempKey)) {
            byte[] buffer = new byte[1024];
            int readSize;
            // Decoded once at the end, so a character split across two chunks stays whole.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while((readSize = fileInputStream.read(buffer)) != -1)
                bytes.write(buffer, 0, readSize);
            // Decodes with the platform default charset, the same one that value.getBytes() uses
            // in writeFile.
            return bytes.toString();
        } catch (Exception e){
            return null;
        }
    }

    /**
     * MODE_APPEND adds to the end of any existing file; failures are only printed, and the caller
     * is not told.
     */
    public void writeFile(String key, String value) {
        try (FileOutputStream outputStream = context.openFileOutput(key + userId, Context.MODE_APPEND)) {
            outputStream.write(value.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean deleteFile(String key) {
        String tempKey = ErrorCallbacks.newStringBuilder(key).append(userId).toString();

        return context.deleteFile(tempKey);
    }

    /**
     * The first record holding the key wins. Null comes back when the file is missing, nothing
     * matches, or a record fails to parse.
     */
    public String getHash(String keyTag) {
        try {
            String dkdMapString = readFile("dkdMap.txt");
            if (dkdMapString == null) {
                return null;
            }
            for (String dkd: dkdMapString.split("###")) {
                if (dkd == null) continue;
                JSONObject jsObject = new JSONObject(dkd);
                if (jsObject.has("hash" + keyTag)) {
                    return jsObject.getString("hash" + keyTag);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    public String getDkdCert(String keyTag ) {
        try {
            String dkdMapString = readFile("dkdMap.txt");
            // With no file, readFile gives null and split throws; the generic catch turns that
            // into a null result.
            for (String dkd: dkdMapString.split("###")) {
                if (dkd == null) continue;
                JSONObject jsObject = new JSONObject(dkd);
                if (jsObject.has("dkdCert" + keyTag)) {
                    return jsObject.getString("dkdCert" + keyTag);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
