/*
 * Thin wrapper over DkfBase sk begin parsing and DK id lookup. Both pass the SK id as its bytes in
 * the platform default charset. It also keeps a synchronized map from vehicle address to DKD hash.
 */
package app.dorletec;

import com.fennetix.dkfjava.api.DkfBase;
import com.fennetix.dkfjava.utils.KppException;

import java.util.HashMap;
import java.util.Map;

public class DkfWrapper {
    public final AuthManager provider;
    /**
     * The DKD hash each vehicle address builds its secure session with.
     */
    public final Map<String, byte[]> keyEntries = new HashMap<>();

    public DkfWrapper(AuthManager provider) {

        this.provider = provider;
    }

    public byte[] genSkBegin(String skId, byte[] carPublicKey) throws KppException {
        return DkfBase.skGenBeginParse(skId.getBytes(), carPublicKey);
    }

    public byte[] getDkId(String skId, byte[] mkdSk) throws KppException {
        return DkfBase.dkIdGet(skId.getBytes(), mkdSk);
    }

    public synchronized void putKeyEntry(String address, byte[] dkdHash) {
        // A second put for the same address replaces the earlier hash; getKeyEntry gives null for
        // an address with no entry.
        keyEntries.put(address, dkdHash);
    }

    public synchronized byte[] getKeyEntry(String address) {
        return keyEntries.get(address);
    }

}
