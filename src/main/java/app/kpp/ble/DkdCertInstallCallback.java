/*
 * Handles the outcome of a dkd certificate install request received as an IPC stub and settles a
 * Promise. onWarning decodes the Base64 certificate and saves three values in a JSON map keyed by
 * the service's auth type: its SHA-256 hash, its uppercase hex serial number and the raw text.
 * Only after that is the certificate installed. A parse or store failure rejects with 2003001
 * before any install is tried. The service pass flag is set true on success, and false on install
 * failure or on onResult.
 */
package app.kpp.ble;

import kpp.callback.Promise;
import app.transport.util.HexUtil;
import kpp.ipc.RootCACallback2;
import app.util.ErrorCallbacks;

import android.util.Base64;

import com.fennetix.dkfjava.api.DkfBase;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import com.fennetix.kppsdkv2.service.KPPService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONObject;

public class DkdCertInstallCallback extends RootCACallback2.Stub {

    /**
     * Settled by onWarning, which resolves or rejects, and by onResult, which rejects.
     */
    public final Promise callback;
    public final KPPService service;

    public DkdCertInstallCallback(KPPService service, Promise callback) {
        this.service = service;
        this.callback = callback;
    }

    /**
     * Root CA lists are ignored by this callback.
     */
    @Override
    public void onRootCaList(String[] rootCas) {

    }

    /**
     * Status updates are ignored.
     */
    @Override
    public void onStatus(int status, String message) {

    }

    @Override
    public void onWarning(String dkdCert) {
        service.logger.logInfoMessage(KPPService.TAG, "base 64 dkdCert: " + dkdCert);
        try {
            // Record hash, serial number and certificate for the current auth type.
            JSONObject dkdMap = new JSONObject();
            // The hash covers the Base64-decoded bytes, not the Base64 text.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(Base64.decode(dkdCert, Base64.DEFAULT));
            dkdMap.put("hash" + KPPService.getAuthType(service), HexUtil.toHex(digest.digest()));
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            InputStream certInput = new ByteArrayInputStream(Base64.decode(dkdCert, Base64.DEFAULT));
            X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(certInput);
            // The BigInteger serial is written in base 16 and uppercased, so 255 becomes FF; the
            // auth type suffix keeps keys for different auth types apart.
            dkdMap.put("sn" + KPPService.getAuthType(service), cert.getSerialNumber().toString(16).toUpperCase());
            dkdMap.put("dkdCert" + KPPService.getAuthType(service), dkdCert);
            // Runs before the writes, with the same auth type used in the key suffixes.
            service.dkdStore.removeInvalidKeys(KPPService.getAuthType(service));
            service.dkdStore.writeFile("dkdMap.txt", String.valueOf(dkdMap));
            // A second write of "###" to the same file name follows the JSON text, and what the
            // file ends up holding depends on writeFile.
            service.dkdStore.writeFile("dkdMap.txt", "###");
            service.logger.logInfoMessage(KPPService.TAG, "dkd cert is: " + HexUtil.toHexString(Base64.decode(dkdCert, Base64.DEFAULT), true));
            service.logger.logInfoMessage(KPPService.TAG, "dkd cert is: " + Base64.decode(dkdCert, Base64.DEFAULT).length);


        } catch (Exception e){
            e.printStackTrace();
            // Any failure in hashing, parsing or storing ends here, so an undecodable or non-X.509
            // certificate is rejected with 2003001 and never reaches dkdInstall.
            callback.reject(new KPPException(2003001, e.getMessage()));
            return;
        }

        try {
            // The Base64 is decoded again and the raw bytes go to the installer; this step is
            // reached only if the metadata step succeeded.
            DkfBase.dkdInstall(Base64.decode(dkdCert, Base64.DEFAULT));
            service.logger.logInfoMessage(KPPService.TAG, "Install dkd cert success");
        } catch (Exception e) {
            e.printStackTrace();
            // Install failure clears the echo flag and rejects with 2003002.
            KPPService.passFlag(service, false);
            service.logger.logErrorMessage(KPPService.TAG, ErrorCallbacks.newStringBuilder( "Install dkd cert failure").append(e.getMessage()).toString());
            callback.reject(new KPPException(2003002, e.getMessage()));
            return;
        }

        // Set true only after dkdInstall returns without throwing.
        KPPService.passFlag(service, true);
        // Success resolves with null; failures reject with a KPPException.
        callback.resolve(null);
    }

    @Override
    public void onResult(int result, String dkd) {
        // Clears the pass flag and rejects with the reported result code, using the dkd string as
        // the message.
        KPPService.passFlag(service, false);
        callback.reject(new KPPException(result, dkd));
    }
}
