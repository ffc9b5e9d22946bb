package stubs.crypto;

import com.fennetix.crypto.CryptoKeyOperation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for crypto_sdk's attest native: signs the data with the named key (SHA256withRSA),
 * after the PIN opened it.
 */
@Implements(CryptoKeyOperation.class)
public class ShadowCryptoKeyOperation extends ShadowCryptoCore {

    @Implementation
    protected byte[] nativeAttest(String name, String pin, byte[] data) {
        return ShadowCryptoKeyManager.sign(name, pin, data);
    }
}
