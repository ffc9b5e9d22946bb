/*
 * Static helpers used across the wrapper, grouped by what they touch. The task helpers wrap a
 * request in a task, attach the callback and queue it on the TaskManager singleton. The
 * anti-brute-force helpers keep a failure count and a last-freeze timestamp in the default
 * SharedPreferences. The byte helpers use little-endian order and parse TLV payloads. The
 * preference and file helpers use the static preferences and appContext fields, which must be
 * assigned before any of them is called.
 */
package app.telteno;

import app.dorletec.Logger;
import app.transport.BleManager;
import app.transport.DeviceManager;
import app.codes.Code7001Map;
import app.codes.Code7003Map;
import app.codes.Code7004Map;
import app.codes.Code7005Map;
import app.codes.Code7006Map;
import app.codes.Code7007Map;
import app.codes.Code8001Map;
import app.codes.Code9001Map;
import app.codes.Code9002Map;
import app.codes.Code3004Map;
import app.kpp.errors.tlv.TlvContainer;
import app.telteno.wrapper.core.result.AuthorizeResult;
import app.telteno.wrapper.core.result.InitResult;
import app.telteno.wrapper.core.result.ResultCallback;
import app.telteno.wrapper.core.task.AuthenticatorCompat;
import app.telteno.wrapper.core.task.AuthorizeRequest;
import app.telteno.wrapper.core.task.InitParam;
import app.telteno.wrapper.core.task.InitTask;
import app.telteno.wrapper.core.task.TaskManager;
import app.telteno.wrapper.core.worker.TaskWorker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.fennetix.ble_sdk.ble.data.BleDevice;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ByteUtils {
    /**
     * Backing store for getPreference, putPreference and remove; these throw NullPointerException
     * while it is unset.
     */
    public static SharedPreferences preferences;
    /**
     * Used by readFile, writeFile and deleteFile, which open files in this context's private
     * storage.
     */
    public static Context appContext;

    public static void checkArgument (String message, boolean flag)
    {
        if (!flag) {
            // A null message gives the no-argument error rather than an empty-message one.
            throw (message == null ? new TeltenoAssertionError() : new TeltenoAssertionError(message));
        }
    }
    public static void checkTrue (boolean flag)
    {
        if (!flag) {
            throw new TeltenoAssertionError();
        }
    }

    public static void addInitTask(Context context, ResultCallback<InitResult> callback, @NonNull InitParam prime) {
        final InitTask initTask = new InitTask(context, prime);
        // The callback is set before queueing so it is already in place when the task runs; if
        // addTask refuses the task, only a log line results and this code never calls the
        // callback.
        initTask.callback = callback;
        if (!TaskManager.getInstance().addTask(initTask, new InitResult())) {
            Logger.logError("Telteno.TeltenoWrapperApi", "telteno: add init task failed.");
        }
    }

    public static void requestAuthorization(ResultCallback<AuthorizeResult> callback, @NonNull AuthorizeRequest request) {
        Logger.logInfo("Telteno.TeltenoWrapperApi", String.format("telteno: request authorize provide challenge. scene: %d", request.scene));
        final AuthenticatorCompat requestAuthorizeAndSignTask = new AuthenticatorCompat(request);
        requestAuthorizeAndSignTask.callback = callback;
        if (!TaskManager.getInstance().addTask(requestAuthorizeAndSignTask, new AuthorizeResult())) {
            Logger.logDebug("Telteno.TeltenoWrapperApi", "telteno: add requestAuthorizeAndSign task failed.");
        }
    }

    /**
     * Chooses a code map by command and returns that map's toCode result, for example command 3
     * goes through Code7003Map; any command outside 0 to 12 returns value unchanged.
     */
    public static int convertValue(int value, int command){
        switch (command) {
            case 0:
            case 1:
                return Code7001Map.toCode(value);

            case 2:
            case 3:
                return Code7003Map.toCode(value);

            case 4:
                return Code7004Map.toCode(value);


            case 5:
                return Code7005Map.toCode(value);


            case 6:
                return Code7006Map.toCode(value);

            case 7:
                return Code7007Map.toCode(value);

            case 8:
            case 9:
                return Code8001Map.toCode(value);

            case 10:
                return Code9001Map.toCode(value);

            case 11:
                return Code9002Map.toCode(value);

            case 12:
                return Code3004Map.toCode(value);

        }
        return value;

    }

    public static void release() {
        // Pending tasks are cancelled before the worker is released.
        TaskManager.getInstance().cancelAllTasks();
        TaskWorker.getInstance().release();
    }

    public static int checkPermission(Context context, String permission) {

        if (context == null) {
            Logger.logError("Telteno.FingerprintManagerCompatApi23", "telteno: check self permission: context is null");
            // -1 is the same value as PackageManager.PERMISSION_DENIED, so callers see a null
            // context or empty name as a denial.
            return -1;
        }

        if (isEmpty(permission)) {
            Logger.logError("Telteno.FingerprintManagerCompatApi23", "telteno: requested permission is null or nil");
            return -1;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger.logDebug("Telteno.FingerprintManagerCompatApi23", "telteno: below 23. directly return.");
            // Before API 23 there are no runtime permissions, so the check reports granted.
            return PackageManager.PERMISSION_GRANTED;
        }

        return context.checkSelfPermission(permission);
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static int getFailTimes(Context context) {
        // Defaults to 0 when nothing was stored; unlike setFailTimes there is no null check on
        // context.
        int failTime = PreferenceManager.getDefaultSharedPreferences(context).getInt("key_fail_times", 0);
        Logger.logInfo("Telteno.TeltenoAntiBruteForceStrategy", "telteno: current retry time: " + failTime);
        return failTime;
    }

    public static void setFailTimes(Context context, int failTime) {
        Logger.logInfo("Telteno.TeltenoAntiBruteForceStrategy", "telteno: setting to time: " + failTime);
        // Negative counts are ignored and the stored value stays unchanged.
        if (failTime < 0) {
            Logger.logWarn("Telteno.TeltenoAntiBruteForceStrategy", "telteno: illegal fail time");
            return;
        }
        if (context == null) {
            Logger.logError("Telteno.TeltenoAntiBruteForceStrategy", "telteno: context is null");
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("key_fail_times", failTime);
        // apply() writes in the background, so a read right after sees the new value in memory,
        // but the disk write may not have finished.
        editor.apply();
    }

    public static void setLastFreezeTime(Context context, long time) {
        Logger.logInfo("Telteno.TeltenoAntiBruteForceStrategy", "telteno: setting last freeze time: " + time);
        // -1 is accepted because resetAntiBruteForce stores it to mean no freeze; anything lower
        // is rejected.
        if (time < -1) {
            Logger.logWarn("Telteno.TeltenoAntiBruteForceStrategy", "telteno: illegal setLastFreezeTime");
            return;
        }
        if (context == null) {
            Logger.logError("Telteno.TeltenoAntiBruteForceStrategy", "telteno: context is null");
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("key_last_freeze_time", time);
        editor.apply();
    }

    public static void resetAntiBruteForce(Context context) {
        setLastFreezeTime(context, (long) -1);
        setFailTimes(context, 0);
    }

    public static boolean isFreezeExpired(Context context) {
        long currentMs = System.currentTimeMillis();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Long lastTime = preferences.getLong("key_last_freeze_time", -1);
        Logger.logInfo("Telteno.TeltenoAntiBruteForceStrategy", "telteno: current last freeze time: " + lastTime);
        // Whole seconds, truncated: 30,999 ms gives 30 and so not yet expired, 31,000 ms gives 31.
        // With the -1 default the difference is the full current epoch time, far above 30, so an
        // unset freeze counts as expired.
        int tweenSec = (int)((currentMs - lastTime) / 1000);
        Logger.logInfo("Telteno.TeltenoAntiBruteForceStrategy", "telteno: tween sec after last freeze: " + tweenSec);
        if (tweenSec > 30) {
            Logger.logDebug("Telteno.TeltenoAntiBruteForceStrategy", "telteno: after last freeze");
            return true;
        }
        return false;
    }

    public static boolean isRetryAvailable(Context context) {
        // Five or more stored failures block retries; a count of 4 still allows one.
        if (getFailTimes(context) < 5) {
            Logger.logInfo("Telteno.TeltenoAntiBruteForceStrategy", "telteno: fail time available");
            return true;
        }
        return false;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() <= 0;
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() <= 0;
    }

    public static boolean isEmpty(byte[] arr) {
        return arr == null || arr.length <= 0;
    }

    public static long elapsedMillis(long startTime) {
        // startTime must come from System.nanoTime(); the division truncates, so 2,500,000 ns
        // gives 2 ms.
        return (System.nanoTime() - startTime) / 1000 / 1000;
    }

    public static long elapsedMillis2(long startTime) {
        return (System.nanoTime() - startTime) / 1000 / 1000;
    }

    public static String md5Hex(byte[] in) {
        char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(in);
            byte[] digest = digester.digest();
            char[] digestChar = new char[2 * digest.length];
            int k = 0;
            for (byte b : digest) {
                // The byte is promoted to a sign-extended int before the shift, so the mask keeps
                // only the high nibble: 0xAB yields 'a' and then 'b', and 16 digest bytes become
                // 32 lowercase hex characters.
                digestChar[k++] = hexDigits[b >>> 4 & 0XF];
                digestChar[k++] = hexDigits[b & 0XF];
            }
            return new String(digestChar);
        } catch (Exception ex) {
        }
        // Any failure, including one inside update, returns null instead of throwing.
        return null;
    }

    public static String sha256Base64(byte[] in) {
        MessageDigest digester = null;
        try {
            digester = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        digester.update(in);
        byte[] digest = digester.digest();
        // Base64.DEFAULT wraps lines and ends the text with a newline, so the 32-byte digest gives
        // 44 characters plus a trailing newline.
        return Base64.encodeToString(digest, Base64.DEFAULT);
    }

    /**
     * Little-endian, lowest byte first: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}, the same
     * result as intToBytes.
     */
    public static byte[] intToBytes2(int value) {
        byte[] intBuffer = new byte[4];
        intBuffer[3] = (byte) (value >> 24);
        intBuffer[2] = (byte) (value >> 16);
        intBuffer[1] = (byte) (value >> 8);
        intBuffer[0] = (byte) value;
        return intBuffer;
    }

    public static byte[] intToBytes(int val) {
        byte[] buffer = new byte[4];
        buffer[3] = (byte) (val >> 24);
        buffer[2] = (byte) (val >> 16);
        buffer[1] = (byte) (val >> 8);
        buffer[0] = (byte) val;
        return buffer;
    }

    /**
     * Reverses intToBytes using only the first four bytes; the masks stop sign extension, and a
     * shorter array throws.
     */
    public static int bytesToInt(byte[] arr) {
        return (arr[0] & 0xFF) |
                ((arr[1] & 0xFF) << 8)  |
                ((arr[2] & 0xFF) << 16) |
                ((arr[3] & 0xFF) << 24);
    }

    /**
     * buffer needs four bytes from offset onward. The arithmetic shift does not matter because
     * each step keeps only the low 8 bits.
     */
    public static void writeIntLittleEndian(int val, byte[] buffer, int offset) {
        for(int i=0; i<4; i++) {
            buffer[offset+i] = (byte)(val & 0xFF);
            val >>= 8;
        }
    }

    /**
     * Takes every byte of the buffer as little-endian, so {0x01, 0x02} gives 0x0201 = 513; up to
     * four bytes the bits never overlap, so += acts like OR.
     */
    public static int readIntLittleEndian(byte[] buffer) {
        int val = 0;
        for(int i=0; i<buffer.length; i++) {
            val += (buffer[i] & 0xFF) << (i*8);
        }
        return val;
    }

    /**
     * Layout is chunk0's length as four little-endian bytes, then chunk0, then chunk1. Only
     * chunk0's length is stored, so a reader takes all remaining bytes as chunk1: 3 and 2 bytes
     * give 9 bytes, starting {3, 0, 0, 0}.
     */
    public static byte[] concatWithLength(byte[] chunk0, byte[] chunk1) {
        byte[] buffer = new byte[chunk0.length + chunk1.length + 4];

        byte[] int32LE = new byte[4];
        writeIntLittleEndian(chunk0.length, int32LE, 0);

        System.arraycopy(int32LE, 0, buffer, 0, 4);
        System.arraycopy(chunk0, 0, buffer, 4, chunk0.length);
        System.arraycopy(chunk1, 0, buffer, 4 + chunk0.length, chunk1.length);

        return buffer;
    }

    public static String getFirstDeviceName() {
        DeviceManager devMgr = BleManager.Holder.INSTANCE.devices;
        List<BleDevice> list = null;
        if (devMgr != null) {
            list = devMgr.getDevices();
        }
        // A missing manager and an empty list both return null.
        if (list == null || list.size() == 0) {
            return null;
        } else {
            // pick the first device
            return list.get(0).getAlias();
        }
    }

    public static Map<Short, Object> parseTlv(byte[] in) {
        try {
            // Failures from TlvContainer, a null input, or a value too short for its tag end up in
            // the catch below and come out as a RuntimeException.
            Map<Short, byte[]> raw = TlvContainer.parse(in, 0, in.length).entries;
            Map<Short, Object> output = new HashMap<>();

            for (Map.Entry<Short, byte[]> entry : raw.entrySet()) {
                switch (entry.getKey()) {
                    case 0xA1:
                    case 0xC3: {
                        output.put(entry.getKey(), new String(entry.getValue(), StandardCharsets.UTF_8));
                        break;
                    }
                    case 0xA5:
                    case 0xC0:
                    case 0xF1: {
                        // Stored as the signed little-endian short widened to int, so {0xFF, 0xFF}
                        // becomes -1.
                        output.put(entry.getKey(), bytesToShort(entry.getValue()));
                        break;
                    }
                    case 0xE0:
                    case 0xE1:
                    case 0xAD:
                    case 0xAE:
                    case 0xC4: {
                        output.put(entry.getKey(), entry.getValue());
                        break;
                    }
                    case 0xAF: {
                        ByteBuffer bb = ByteBuffer.wrap(entry.getValue());
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                        // Only the first four bytes are read, as a little-endian int.
                        output.put(entry.getKey(), bb.getInt());
                        break;
                    }
                    default:
                        // Any tag not listed above fails the whole parse; the catch wraps this
                        // again, so the caller gets this message as the cause.
                        throw new RuntimeException("Failed to parse tlv");
                }
            }
            // An input with no entries gives null, not an empty map.
            return output.size() == 0 ? null : output;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads only the first two bytes; fewer than two throw BufferUnderflowException.
     */
    public static int bytesToShort(byte[] arr) {
        ByteBuffer bb = ByteBuffer.wrap(arr);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getShort();
    }

    public static String getPreference(String key) {
        return preferences.getString(key, null);
    }

    public static void putPreference(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key,value);
        // commit() writes synchronously, unlike the apply() used by the fail-count helpers.
        editor.commit();
    }

    public static void remove(String key) {
        preferences.edit().remove(key).commit();
    }

    public static String readFile(String filename) {
        if(filename == null) return null;
        try (FileInputStream in = appContext.openFileInput(filename)) {
            byte[] bytes = new byte[1024];
            // Decoded once at the end, so a character split across two chunks stays whole.
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            int len = 0;
            while((len = in.read(bytes)) != -1) {
                sb.write(bytes, 0, len);
            }
            // Decoded with the platform default charset, the same one writeFile encodes with.
            return sb.toString();
        } catch(Exception e) {
            e.printStackTrace();
            // A missing file or read error prints the stack trace and returns null.
            return null;
        }
    }

    public static void writeFile(String filename, String content) {
        // MODE_APPEND adds to any existing content instead of replacing it; errors are printed and
        // swallowed.
        try (FileOutputStream out = appContext.openFileOutput(filename, Context.MODE_APPEND)) {
            out.write(content.getBytes());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean deleteFile(String filename) {
        // Returns false when nothing was deleted, for example when the file does not exist.
        return appContext.deleteFile(filename);
    }
}
