/*
 * Sends one Base64-encoded instruction and blocks the task until the send settles. On a response
 * it lets the manager handle the reply, resolves the caller's promise, and moves on to the
 * instruction list. On failure it rejects the promise and retries through sendInstructionList
 * while retryCount is below 2. After that it resets the counter and reports a secure-session
 * failure.
 */
package app.dorletec;

import kpp.callback.Mapper;
import kpp.callback.Promise;
import kpp.callback.Recoverer;
import app.task.BlockingResult;
import app.task.Task;
import app.telteno.ByteUtils;
import app.util.ErrorCallbacks;

import android.util.Base64;

import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class SendInstructionTask extends Task {
    public final InstructionManager manager;
    public final String encodedInstruction;
    public final Promise promise;

    public SendInstructionTask(InstructionManager instructions, String encodedData, Promise result) {
        manager = instructions;
        encodedInstruction = encodedData;
        promise = result;
    }

    @Override
    public void execute() throws Exception {
        manager.service.logger.logDebugMessage(InstructionManager.TAG, "Begin send instructionMap");
        final byte[] bytes = Base64.decode(encodedInstruction, Base64.DEFAULT);
        // The handlers below fill this in, and the get call at the end of execute waits on it.
        BlockingResult<byte[]> result = new BlockingResult<>();
        // Marks the manager as waiting for a reply before the request goes out.
        manager.waitingResponse = true;
        manager.sendRequest(bytes).chain(new Mapper<byte[], Void>() {
            @Override
            public Void onSuccess(byte[] pkg) throws Exception {
                manager.onInstructionResponse(pkg);
                result.setValue(pkg);
                promise.resolve(pkg);
                manager.sendInstructionList();
                return null;
            }
        }, new Recoverer<Void>() {
            @Override
            public Void onFailure(Exception e) throws Exception {
                result.setError(e);
                // report error
                promise.reject(e);
                SwitchableLogger logger = manager.service.logger;
                if (logger.enabled) {
                    logger.delegate.logErrorMessage(
                            InstructionManager.TAG,
                            ErrorCallbacks.newStringBuilder("send ins failed at : ").append(manager.retryCount).toString(),
                            e
                    );
                }
                // With retryCount starting at 0, failures at 0 and 1 each lead to a retry. The
                // failure seen at 2 resets the count and raises BUILD_SECURE_SESSION_FAILURE with
                // code 6002001.
                if (manager.retryCount < 2) {
                    manager.retryCount++;
                    manager.sendInstructionList();
                } else {
                    manager.retryCount = 0;
                    manager.service.logger.logErrorMessage(InstructionManager.TAG, "No response from T-box");
                    manager.service.onBleEvent(manager.device.bleDevice.getAlias(),
                            BleEventInterface.State.BUILD_SECURE_SESSION_FAILURE,
                            new KPPException(6002001, "No response from T-box"));
                }
                return null;
            }
        }).catchError(new Recoverer<Void>() {
            @Override
            public Void onFailure(Exception e) throws Exception {
                // This runs only if the success or failure handler itself throws. The error is
                // recorded and then rethrown.
                if (ByteUtils.getFirstDeviceName() == null) {
                    manager.service.logger.logErrorMessage(InstructionManager.TAG,"Active or accidental disconnect,return");
                }
                result.setError(e);
                throw e;
            }
        });
        result.get();
    }
}
