/*
 * Logs the parsed reply of a vehicle operation in hex and resolves the promise that sendRequest
 * returned with it; the null it returns is ignored.
 */
package app.dorletec;

import app.transport.util.HexUtil;
import kpp.callback.Mapper;

public class OperateSuccessCallback implements Mapper<byte[], byte[]> {
    public final OperateTask task;
    public OperateSuccessCallback(OperateTask task) {
        this.task = task;
    }
    @Override
    public byte[] onSuccess(byte[] data) throws Exception {
        task.owner.kppService.logger.logDebugMessage(DorleTecManager.TAG, HexUtil.toHex(data) + "");
        task.promise.resolve(data);
        return null;
    }
}
