/*
 * Starts the SK begin step: it derives the key id from the manager's device address and stored DKD
 * hash, packs an ECDH P-256 SK begin request, and sends it through sendAndWait. The parsed reply,
 * or any failure, settles the callback through SkBeginResultCallback.
 */
package app.dorletec;

import kpp.callback.Resolver;
import kpp.callback.ResultCallback;

import com.fennetix.dkfjava.api.DkfBase;
import com.fennetix.dkfjava.utils.EnumClass;

public class SkBeginAction implements Resolver<Void> {
    public final DorleTecManager owner;
    public SkBeginAction(DorleTecManager dorleTecManager) {
        owner = dorleTecManager;
    }
    @Override
    public void start(ResultCallback<Void> callback) throws Exception {
        owner.kppService.logger.logDebugMessage(DorleTecManager.TAG, "Sk begin" + owner.deviceAddress);
        byte []dkId = DkfBase.dkIdGet(owner.deviceAddress.getBytes(), owner.getDkdHash());
        byte[] skBeginPack = DkfBase.skGenBeginPack(EnumClass.DHAlgType.ALG_ECDH, EnumClass.EcCurve.N_256, dkId);
        owner.sendAndWait(skBeginPack).then(new SkBeginResultCallback(this)).subscribe(callback);
    }
}
