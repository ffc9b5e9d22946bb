package stubs.dkfjava;

import com.fennetix.dkfjava.api.DkfBase;
import com.fennetix.dkfjava.utils.EnumClass;
import com.fennetix.dkfjava.utils.KppException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native library dkf_java that DkfBase loads: a Robolectric shadow whose static
 * initializer replaces the System.loadLibrary call and whose methods do the natives' work in Java
 * (key-data store, secure-session state machine, request/response packing). Errors are thrown as
 * KppException with the library's status codes.
 * <p>
 * Type-5 payloads, shared with the vehicle stand-in: a request is [op][body], a reply is
 * [op | 0x80][status int32 BE][body], status 0 = ok; a non-zero status is thrown as it is.
 */
@Implements(DkfBase.class)
public class ShadowDkfBase {
    public static final int SK_BEGIN = 1, SK_END = 2, CERTIFY = 3, HEART = 4, VEH_OP = 5;
    public static final int BAD_PARAM = 0x8C000002, STATUS_ERROR = 0x8C00000D, DK_INVALID = 0x8E000004,
            DKD_NOT_FOUND = 0x8E000007;
    public static final byte[] DEVICE_ID = "DKF-STANDIN-0001".getBytes(StandardCharsets.US_ASCII);

    static long handle;
    static byte[] kss, dkdCert, nonceA;
    static final List<byte[]> dks = new ArrayList<>();
    static boolean began, established;
    static int heartCounter;

    @Resetter
    public static void reset() {
        handle = 0;
        kss = dkdCert = nonceA = null;
        dks.clear();
        began = established = false;
        heartCounter = 0;
    }

    /**
     * Empty: Robolectric runs this in place of DkfBase's own static initializer, so none of that
     * code runs.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * The pairing answer, computed the same way by the vehicle: random XOR FNV-1a(key).
     */
    @Implementation
    public static int bleAuthDataGen(int random, byte[] key) {
        int h = 0x811C9DC5;
        for (byte b : key) {
            h = (h ^ (b & 0xFF)) * 0x01000193;
        }
        return random ^ h;
    }

    /**
     * A type-5 reply in the shared format.
     */
    public static byte[] reply(int op, int status, byte[] body) {
        return ByteBuffer.allocate(5 + body.length).put((byte) (op | 0x80)).putInt(status).put(body).array();
    }

    @Implementation
    protected static long init(byte[] config) throws KppException {
        check(config != null, BAD_PARAM);
        return handle = System.identityHashCode(config) | 1L;
    }

    @Implementation
    protected static void destroy() {
        reset();
    }

    @Implementation
    protected static byte[] deviceIdGet() {
        return DEVICE_ID.clone();
    }

    @Implementation
    protected static void kssInstall(byte[] key) throws KppException {
        check(handle != 0, STATUS_ERROR);
        check(key != null && key.length > 0, BAD_PARAM);
        kss = key.clone();
    }

    /**
     * Takes a DKD certificate only when the installed KSS key signed it.
     */
    @Implementation
    protected static void dkdInstall(byte[] der) throws KppException {
        check(kss != null, STATUS_ERROR);
        try {
            CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der))
                    .verify(new JcaPEMKeyConverter().getPublicKey(SubjectPublicKeyInfo.getInstance(kss)));
        } catch (Exception e) {
            check(false, BAD_PARAM);
        }
        dkdCert = der.clone();
    }

    /**
     * A 13-byte header (version 1, DER length, 8 bytes of the DER's SHA-256) then the stored DER.
     */
    @Implementation
    protected static byte[] dkdCertGet(byte[] req) throws KppException {
        check(dkdCert != null, DKD_NOT_FOUND);
        return ByteBuffer.allocate(13 + dkdCert.length).put((byte) 1).putInt(dkdCert.length)
                .put(sha256(dkdCert), 0, 8).put(dkdCert).array();
    }

    /**
     * The ids (16 bytes each) of the DKs not installed yet; a DK starts with its id.
     */
    @Implementation
    protected static byte[] dkIdCheck(byte[] hash, byte[] ids) throws KppException {
        check(hash != null && ids != null && ids.length % 16 == 0, BAD_PARAM);
        ByteArrayOutputStream missing = new ByteArrayOutputStream();
        for (int i = 0; i < ids.length; i += 16) {
            byte[] id = Arrays.copyOfRange(ids, i, i + 16);
            if (dks.stream().noneMatch(dk -> Arrays.equals(id, Arrays.copyOf(dk, 16)))) {
                missing.write(id, 0, 16);
            }
        }
        return missing.toByteArray();
    }

    @Implementation
    protected static void dkInstall(byte[] dk) throws KppException {
        check(dk != null && dk.length > 16, DK_INVALID);
        dks.add(dk.clone());
    }

    @Implementation
    protected static void deviceDataRemove(byte[] data) {
        dkdCert = null;
        dks.clear();
    }

    @Implementation
    protected static byte[] dkIdGet(byte[] addr, byte[] hash) throws KppException {
        check(addr != null && hash != null, BAD_PARAM);
        return Arrays.copyOf(sha256(addr, hash), 16);
    }

    @Implementation
    protected static byte[] skGenBeginPack(EnumClass.DHAlgType alg, EnumClass.EcCurve curve, byte[] dkId) throws KppException {
        check(alg != null && alg.value == 1 && curve != null && curve.value == 2 && dkId != null && dkId.length == 16, BAD_PARAM);
        nonceA = new byte[16];
        new SecureRandom().nextBytes(nonceA);
        return ByteBuffer.allocate(35).put((byte) SK_BEGIN).put((byte) alg.value).put((byte) curve.value)
                .put(dkId).put(nonceA).array();
    }

    /**
     * Returns the session key material: SHA-256 of our nonce, the vehicle's nonce and the address.
     */
    @Implementation
    protected static byte[] skGenBeginParse(byte[] addr, byte[] rsp) throws KppException {
        byte[] nonceV = body(rsp, SK_BEGIN);
        check(addr != null && nonceV.length >= 16, BAD_PARAM);
        check(nonceA != null, STATUS_ERROR);
        began = true;
        return sha256(nonceA, Arrays.copyOf(nonceV, 16), addr);
    }

    @Implementation
    protected static byte[] skGenEndPack(byte[] certType, byte[] data, byte[] sigData, byte[] sig) throws KppException {
        check(began, STATUS_ERROR);
        check(certType != null && certType.length > 0 && data != null && sig != null, BAD_PARAM);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SK_END);
        out.write(certType[0]);
        for (byte[] part : new byte[][]{data, sigData == null ? new byte[0] : sigData, sig}) {
            out.write(part.length >> 8);
            out.write(part.length);
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Implementation
    protected static void skGenEndParse(byte[] rsp) throws KppException {
        body(rsp, SK_END);
        check(began, STATUS_ERROR);
        established = true;
    }

    @Implementation
    protected static byte[] skDestroy() {
        began = established = false;
        nonceA = null;
        return new byte[0];
    }

    @Implementation
    protected static byte[] reqKeepHeart() throws KppException {
        check(established, STATUS_ERROR);
        return ByteBuffer.allocate(5).put((byte) HEART).putInt(++heartCounter).array();
    }

    @Implementation
    protected static long rspHeart(byte[] rsp) throws KppException {
        byte[] body = body(rsp, HEART);
        check(body.length >= 4, BAD_PARAM);
        return ByteBuffer.wrap(body).getInt();
    }

    @Implementation
    protected static byte[] reqCertifyVehicle(byte[] hash, byte[] addr) throws KppException {
        check(hash != null && addr != null, BAD_PARAM);
        return ByteBuffer.allocate(1 + hash.length + addr.length).put((byte) CERTIFY).put(hash).put(addr).array();
    }

    @Implementation
    protected static void rspCertifyVehicle(byte[] rsp) throws KppException {
        body(rsp, CERTIFY);
    }

    @Implementation
    protected static byte[] reqVehicleOp(byte[] op) throws KppException {
        check(established, STATUS_ERROR);
        check(op != null, BAD_PARAM);
        return ByteBuffer.allocate(1 + op.length).put((byte) VEH_OP).put(op).array();
    }

    @Implementation
    protected static byte[] rspVehicleOp(byte[] rsp) throws KppException {
        return body(rsp, VEH_OP);
    }

    static byte[] body(byte[] rsp, int op) throws KppException {
        check(rsp != null && rsp.length >= 5 && (rsp[0] & 0xFF) == (op | 0x80), BAD_PARAM);
        int status = ByteBuffer.wrap(rsp, 1, 4).getInt();
        check(status == 0, status);
        return Arrays.copyOfRange(rsp, 5, rsp.length);
    }

    static void check(boolean ok, int code) throws KppException {
        if (!ok) {
            throw new KppException(String.format("dkf error %08x", code), code);
        }
    }

    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) {
                md.update(p);
            }
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
