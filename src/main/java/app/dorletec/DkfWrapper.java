package app.dorletec;

import com.fennetix.dkfjava.api.DkfBase;
import com.fennetix.dkfjava.utils.KppException;

/**
 * Thin wrapper over DkfBase that passes the SK id as bytes in the platform default charset.
 */
public class DkfWrapper {
    public final AuthManager provider;

    public DkfWrapper(AuthManager provider) {

        this.provider = provider;
    }

    public byte[] genSkBegin(String skId, byte[] carPublicKey) throws KppException {
        return DkfBase.skGenBeginParse(skId.getBytes(), carPublicKey);
    }

    public byte[] getDkId(String skId, byte[] mkdSk) throws KppException {
        return DkfBase.dkIdGet(skId.getBytes(), mkdSk);
    }

}
