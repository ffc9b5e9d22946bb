/*
 * Runs one vehicle certification step as a Resolver. It builds a request from the manager's dkd
 * hash and the device address bytes, sends it with sendAndWait, and passes the reply to certifyDk.
 * The outcome, including a send or certify failure, reaches the callback through subscribe.
 */
package app.dorletec;

import kpp.callback.Mapper;
import kpp.callback.Resolver;
import kpp.callback.ResultCallback;
import app.util.ErrorCallbacks;

import com.fennetix.dkfjava.api.DkfBase;

public class CertifyVehicleTask implements Resolver<Void> {

    public final DorleTecManager manager;

    public CertifyVehicleTask(DorleTecManager manager) {
        this.manager = manager;
    }

    @Override
    public void start(final ResultCallback<Void> callback) throws Exception {
        // construct certify request
        SwitchableLogger logger = manager.kppService.logger;
        // The debug string is built only when logging is enabled.
        if (logger.enabled) {
            logger.delegate.logDebugMessage("DorleTecManager",
                    ErrorCallbacks.newStringBuilder("Certify dk:").append(manager.deviceAddress).toString());
        }
        // String.getBytes uses the platform default charset.
        final byte[] reqContent = DkfBase.reqCertifyVehicle(manager.getDkdHash(), manager.deviceAddress.getBytes());

        manager.sendAndWait(reqContent).then(new Mapper<byte[], Void>() {
            @Override
            public Void onSuccess(byte[] data) throws Exception {
                manager.certifyDk(data);
                return null;
            }
        }).subscribe(callback);
    }

}
