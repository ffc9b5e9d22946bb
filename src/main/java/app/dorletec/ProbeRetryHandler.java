/*
 * After the secure session is rebuilt, starts the sk exchange again through the DorleTecManager
 * that owns the failure handler.
 */
package app.dorletec;

import kpp.callback.Mapper;
import kpp.callback.Promise;

public class ProbeRetryHandler implements Mapper<Void, Promise<Void>> {

    public final SkBeginFailureHandler owner;

    public ProbeRetryHandler(SkBeginFailureHandler handler) {
        owner = handler;
    }

    @Override
    public Promise<Void> onSuccess(Void value) throws Exception {
        return owner.owner.beginSkExchange();
    }

}
