/*
 * Runs a DK list update in steps that come back through a callback. startUpdate parses the Base64
 * DKD certificate and registers the adapter with the card manager under the certificate serial.
 * The fetched ids come back to verifyDkIds, which packs them, hashes the certificate and asks
 * DkfBase.dkIdCheck which ids to request. The DKs for those ids are then requested and come back
 * to installDks. The listener and certificateBase64 stored by startUpdate are shared by these
 * later steps, so startUpdate must run first.
 */
package app.dorletec;

import app.telteno.ByteUtils;
import kpp.ipc.DkListCallback;
import kpp.ipc.DkListInterface;
import kpp.ipc.KPPUpdateDkListCallback;
import app.transport.util.HexUtil;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.fennetix.dkfjava.api.DkfBase;
import com.fennetix.dkfjava.utils.KppException;
import com.fennetix.kppsdkv2.digitalkey.KPPManager;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import com.fennetix.kppsdkv2.service.KPPService;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class DkListManager {

    public static final String TAG = "Xa";
    /**
     * Cleared by reportError and onUpdateSuccess; volatile so that other threads see the change.
     */
    public volatile boolean updating = false;
    /**
     * Stored by startUpdate and decoded again in verifyDkIds to hash the certificate.
     */
    public String certificateBase64 = null;
    /**
     * While null, startUpdate reports 3005001 and registers nothing.
     */
    public DkListInterface cardManager = null;
    /**
     * The single adapter, passed to both the id registration and the list registration.
     */
    public DkListCallback callback;
    public Handler handler;

    /**
     * Replaced by each startUpdate; while it is null, results are only dropped.
     */
    public KPPUpdateDkListCallback listener;

    public KPPService kppService;

    public DkListManager(KPPService kppService) {
        this.kppService = kppService;
        // The main looper, so verify and install tasks run on the main thread.
        handler = new Handler(Looper.getMainLooper());
        callback = new DkListCallbackAdapter(this);
    }

    public static void processDkIds(DkListManager manager, List list) {
        manager.verifyDkIds(list);
    }

    public static Handler getHandler(DkListManager manager) {
        return manager.handler;
    }

    public static void installDkListOn(DkListManager manager, List list) {
        manager.installDks(list);
    }

    /**
     * Reports an update failure to the listener
     */
    public void reportError(KPPException exception) {
        // Cleared before the listener check, so it also ends when no listener is set or the call
        // throws.
        updating = false;
        try {
            if (listener != null) {
                listener.onUpdateError(exception);
                // Logged after the callback, so a RemoteException skips the log line.
                Logger.logError(TAG, "update dk list failed" + exception.getCode() + "\t" + exception.getDescription());
            }
        } catch (RemoteException ignored) {
        }
    }

    /**
     * Reports a successful update to the listener
     */
    public void onUpdateSuccess() {
        updating = false;
        try {
            if (listener != null) {
                listener.onUpdateSuccess();
                Logger.logDebug(TAG, "update dk list success");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a DK list update for the given DKD certificate
     *
     * @param listener receives the update result
     */
    public void startUpdate(String certificateBase64, KPPUpdateDkListCallback listener) {
        // Stored before the null check, so that the 3005001 error reaches this listener.
        this.listener = listener;
        this.certificateBase64 = certificateBase64;
        if (cardManager == null) {
            reportError(new KPPException(3005001, "DKListInterface is not initialized!"));
            return;
        }
        try {
            KPPManager.getInstance().logger.logDebugMessage("local_dkdCert", certificateBase64);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(Base64.decode(certificateBase64, Base64.DEFAULT)));
            Logger.logDebug(TAG, "Waiting for App get dk id list");

            // The serial goes to uppercase hex, e.g. 6699 becomes "1A2B". The ids arrive later
            // through callback.onFetched.
            cardManager.registerCallback(cert.getSerialNumber().toString(16).toUpperCase(), callback);
        } catch (Exception e) {
            // Decode, certificate or remote failures all become 3001001 with the cause's message.
            reportError(new KPPException(3001001, e.getMessage()));
        }
    }

    /**
     * install list of dk
     *
     * @param dks specified dks
     */
    public final void installDks(List<String> dks) {
        // Keeps installing after an install failure so every DK is tried; only the first install
        // error is reported.
        boolean success = true;
        KppException exception = null;
        for (String dk : dks) {
            byte[] dkBytes = null;
            try {
                dkBytes = Base64.decode(dk, Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
                // A bad Base64 DK reports an error and ends the update before any install with null
                // bytes.
                reportError(new KPPException(3003001, "DK invalid"));
                return;
            }
            try {
                DkfBase.dkInstall(dkBytes);
                // Runs after each DK that installs, not once per update.
                kppService.requestInstructionList();
            } catch (KppException e) {
                success = false;
                KPPManager.getInstance().logger.logErrorMessage(TAG, "Install DK failed");
                // Only the first failure is kept for the report.
                if (exception == null) {
                    exception = e;
                }
            }
        }
        if (success) {
            onUpdateSuccess();
        } else {
            // The first DKF error code is converted with ByteUtils.convertValue(code, 12) for the
            // report.
            int code = ByteUtils.convertValue(exception.getCode(), 12);
            reportError(new KPPException(code, "install dk failed: " + exception.getMessage()));
        }
    }

    /**
     * 校验从App侧同步下来的dk list
     *
     * @param dkBase64IdList 待处理的dk list
     */
    public final void verifyDkIds(List<String> dkBase64IdList) {
        try {
            if (dkBase64IdList == null) {
                // A null list is reported to the listener directly as 3002001.
                listener.onUpdateError(new KPPException(3002001, "dk id list is null"));
                return;
            }

            // Holds 16 bytes per id; e.g. 3 ids give a 48-byte buffer, filled in list order.
            ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16 * dkBase64IdList.size()]);
            for (String dkId : dkBase64IdList) {
                // Each id is parsed with HexUtil.fromHex and must yield exactly 16 bytes. Any
                // other length stops the update with 3002002.
                byte[] dk = HexUtil.fromHex(dkId.toCharArray());
                if (dk.length != 16) {
                    reportError(new KPPException(3002002, "Found bad DKID " + dkId));
                    return;
                }
                byteBuffer.put(dk);
            }
            X509Certificate cert;
            byte[] dkcHash;
            try {
                byte[] dkcBytes = Base64.decode(certificateBase64, Base64.DEFAULT);
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                // The certificate is parsed here only for its serial, which is used in the later
                // registration.
                cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(dkcBytes));
                dkcHash = Base64.decode(certificateBase64, Base64.DEFAULT);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(dkcHash);
                // SHA-256 is taken over the decoded certificate bytes, not over the Base64 text.
                dkcHash = digest.digest();
            } catch (Exception e) {
                reportError(new KPPException(2003001, "Parse DKD cert failed"));
                return;
            }
            try {
                // DkfBase.dkIdCheck takes the certificate hash and the packed ids. Its result must
                // be a whole number of 16-byte ids.
                byte[] dkIdList = DkfBase.dkIdCheck(dkcHash, byteBuffer.array());
                if (dkIdList.length % 16 != 0) {
                    reportError(new KPPException(3002002, "Found bad dk id"));
                    return;
                }

                List<String> dks = new ArrayList<>();
                ByteBuffer dkIds = ByteBuffer.wrap(dkIdList);
                byte[] buff = new byte[16];
                // Splits the result into 16-byte ids and turns each back into hex; e.g. 32 bytes
                // give two strings.
                while (dkIds.hasRemaining()) {
                    dkIds.get(buff);
                    dks.add(HexUtil.toHex(buff));
                }
                // With no ids left there is nothing to request or install, so the update ends as a
                // success.
                if (dks.size() == 0) {
                    onUpdateSuccess();
                    return;
                }
                Logger.logDebug(TAG, "Waiting for App get dk list");
                // The DKs for these ids arrive through callback.onUpdated and are installed by
                // installDks.
                cardManager.registerListCallback(cert.getSerialNumber().toString(16).toUpperCase(), dks, callback);
            } catch (Exception e) {
                e.printStackTrace();
                // Any DKF or remote failure in this step is reported as 3002003.
                reportError(new KPPException(3002003, "Parse DKD cert failed"));
            }
        } catch (Exception e) {
            // Errors outside the inner blocks (a malformed DK id) are reported as a bad id.
            e.printStackTrace();
            reportError(new KPPException(3002002, "Found bad DKID " + e.getMessage()));
        }
    }
}
