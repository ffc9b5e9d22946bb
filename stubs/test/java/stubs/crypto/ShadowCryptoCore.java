package stubs.crypto;

import com.fennetix.crypto.CryptoCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library crypto_sdk that CryptoCore loads: skips loadLibrary, and every
 * handle opens fine. The key natives are in ShadowCryptoKeyManager and ShadowCryptoKeyOperation.
 */
@Implements(CryptoCore.class)
public class ShadowCryptoCore {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int nativeInit() {
        return 0;
    }

    @Implementation
    protected void nativeDestroy() {
    }
}
