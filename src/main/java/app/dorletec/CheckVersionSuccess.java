/*
 * Success mapper of a version check: it logs the reply as hex and hands it to the blocking result
 * and the task's promise. It then lets KeyManager.handleVersionResponse act on the reply with the
 * task's status callback.
 */
package app.dorletec;

import kpp.callback.Mapper;
import app.task.BlockingResult;
import app.transport.util.HexUtil;
import app.util.ErrorCallbacks;

public class CheckVersionSuccess implements Mapper<byte[], Void> {

    public final BlockingResult result;
    public final CheckVersionTask task;

    public CheckVersionSuccess(CheckVersionTask task, BlockingResult result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public Void onSuccess(byte[] value) throws Exception {
        KeyManager.getKppService(task.connector).logger.logDebugMessage(KeyManager.TAG, ErrorCallbacks.newStringBuilder("Check vehicle result").append(HexUtil.toHex(value)).toString());
        // Setting the value releases CheckVersionTask.execute from its wait.
        result.setValue(value);
        task.promise.resolve(value);
        KeyManager.handleVersionResponse(task.connector, value, task.statusCallback);
        return null;
    }
}
