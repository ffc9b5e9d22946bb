package stubs.crypto;

import com.fennetix.crypto.CryptoException;
import com.fennetix.crypto.CryptoKeyExportationParam;
import com.fennetix.crypto.CryptoKeyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for crypto_sdk's key store natives (a secure element on the phone): RSA keys kept in
 * memory, each private key sealed (AES-GCM) under a key derived from its name and PIN, so a wrong
 * PIN fails the MAC check (-53135). Exported public keys are TLV (DATA{FORMAT, RAW}) and signed
 * by the parent key (SIGN). The wrapped key of the PIN change is the sealed key itself.
 */
@Implements(CryptoKeyManager.class)
public class ShadowCryptoKeyManager extends ShadowCryptoCore {

    static final int NO_KEY = 1, KEY_EXISTS = 2, UNSUPPORTED = 3, FAILED = -65536, MAC_INVALID = -53135;

    /** A stored key: the id given at generation, the public key, the sealed private key, the parent. */
    static class Key {
        String id;
        PublicKey publicKey;
        byte[] sealed;
        String parent;
    }

    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    /** Forgets every key, as on a fresh phone. */
    public static void reset() {
        KEYS.clear();
    }

    @Implementation
    protected int nativeGenerateKey(int type, int size, int purpose, String keyId, String pin, String name,
                                    String unused, String parent) {
        if (type != 1) {
            return UNSUPPORTED;
        }
        if (KEYS.containsKey(name)) {
            return KEY_EXISTS;
        }
        if (parent != null && !KEYS.containsKey(parent)) {
            return NO_KEY;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(size);
            KeyPair pair = generator.generateKeyPair();
            Key key = new Key();
            key.id = keyId;
            key.publicKey = pair.getPublic();
            key.parent = parent;
            key.sealed = seal(name, pin, pair.getPrivate().getEncoded());
            KEYS.put(name, key);
            return 0;
        } catch (GeneralSecurityException e) {
            return FAILED;
        }
    }

    @Implementation
    protected int nativeExportKey(int type, String keyId, String name, String pin, CryptoKeyExportationParam param) {
        Key key = KEYS.get(name);
        if (key == null || !key.id.equals(keyId)) {
            return NO_KEY;
        }
        try {
            open(name, pin, key.sealed);
            byte[] data = tlv(0xE0, concat(tlv(0xC0, new byte[2]), tlv(0xC4, key.publicKey.getEncoded())));
            param.key_data = key.parent == null ? data : concat(data, tlv(0xE1, sign(key.parent, null, data)));
            param.auth_key_id = key.parent;
            return 0;
        } catch (CryptoException e) {
            return e.getErrorCode().code;
        }
    }

    @Implementation
    protected int nativeDeleteKey(String name) {
        return KEYS.remove(name) != null ? 0 : NO_KEY;
    }

    @Implementation
    protected int nativeHasKey(String name) {
        return KEYS.containsKey(name) ? 0 : NO_KEY;
    }

    @Implementation
    protected byte[] nativeExportWrapperKey(String name, String pin) {
        Key key = require(name);
        open(name, pin, key.sealed);
        return key.sealed.clone();
    }

    @Implementation
    protected int nativeImportWrapperKey(String name, String oldPin, String newPin, byte[] wrapped) {
        Key key = KEYS.get(name);
        if (key == null) {
            return NO_KEY;
        }
        try {
            key.sealed = seal(name, newPin, open(name, oldPin, wrapped).getEncoded());
            return 0;
        } catch (CryptoException e) {
            return e.getErrorCode().code;
        } catch (GeneralSecurityException e) {
            return FAILED;
        }
    }

    /** SHA256withRSA with the named key; throws CryptoException for an unknown key or a wrong PIN. */
    static byte[] sign(String name, String pin, byte[] data) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(open(name, pin, require(name).sealed));
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new CryptoException(FAILED);
        }
    }

    static Key require(String name) {
        Key key = KEYS.get(name);
        if (key == null) {
            throw new CryptoException(NO_KEY);
        }
        return key;
    }

    static byte[] seal(String name, String pin, byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, pinKey(name, pin), new GCMParameterSpec(128, iv));
        return concat(iv, cipher.doFinal(plain));
    }

    static PrivateKey open(String name, String pin, byte[] sealed) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, pinKey(name, pin), new GCMParameterSpec(128, sealed, 0, 12));
            byte[] plain = cipher.doFinal(sealed, 12, sealed.length - 12);
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(plain));
        } catch (AEADBadTagException e) {
            throw new CryptoException(MAC_INVALID);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(FAILED);
        }
    }

    static SecretKeySpec pinKey(String name, String pin) throws GeneralSecurityException {
        byte[] material = (name + "\0" + (pin == null ? "" : pin)).getBytes(StandardCharsets.UTF_8);
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(material), "AES");
    }

    /** One TLV entry: u16 tag and u16 length, both little-endian, then the value. */
    static byte[] tlv(int tag, byte[] value) {
        byte[] header = {(byte) tag, (byte) (tag >> 8), (byte) value.length, (byte) (value.length >> 8)};
        return concat(header, value);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
