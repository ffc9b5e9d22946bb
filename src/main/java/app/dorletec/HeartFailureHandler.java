/*
 * Handles a failed heartbeat send: it records the error in the BlockingResult that startHeart
 * waits on, then asks BleManager to reconnect the link's BLE device. It returns null so the chain
 * continues as a success.
 */
package app.dorletec;

import app.transport.BleManager;
import kpp.callback.Recoverer;
import app.task.BlockingResult;

public class HeartFailureHandler implements Recoverer<Void> {
    public final BlockingResult result;
    public final DorleTecManager owner;
    public HeartFailureHandler(DorleTecManager dorleTecManager, BlockingResult result) {
        owner = dorleTecManager;
        this.result = result;
    }
    @Override
    public Void onFailure(Exception e) throws Exception {
        result.setError(e);
        //when heart keep fail,we do a reconnect
        BleManager.Holder.INSTANCE.reconnect(DorleTecManager.getDeviceLink(owner).bleDevice, new LogCallback(this));
        return null;
    }
}
