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

/**
 * Sends one Base64 instruction to the device and blocks the task until a reply or a final error
 * arrives.
 */
public class SendInstructionTask extends Task {
    public final InstructionManager session;
    public final String encodedInstruction;
    public final Promise resultHandle;

    public SendInstructionTask(InstructionManager instructions, String encodedData, Promise result) {
        session = instructions;
        encodedInstruction = encodedData;
        resultHandle = result;
    }

    @Override
    public void execute() throws Exception {
        session.service.logger.logDebugMessage(InstructionManager.TAG, "Begin send instructionMap");
        final byte[] bytes = Base64.decode(encodedInstruction, Base64.DEFAULT);
        // result.get() at the end holds this task until one of the handlers sets a value or an
        // error, and this keeps tasks in order.
        BlockingResult<byte[]> result = new BlockingResult<>();
        session.waitingResponse = true;
        session.sendRequest(bytes).chain(new Mapper<byte[], Void>() {
            @Override
            public Void onSuccess(byte[] pkg) throws Exception {
                session.onInstructionResponse(pkg);
                result.setValue(pkg);
                resultHandle.resolve(pkg);
                // After a reply, the next list send is started.
                session.sendInstructionList();
                return null;
            }
        }, new Recoverer<Void>() {
            @Override
            public Void onFailure(Exception e) throws Exception {
                // The caller's promise is rejected on every failed attempt, including ones that
                // are retried.
                result.setError(e);
                // report error
                resultHandle.reject(e);
                SwitchableLogger logger = session.service.logger;
                if (logger.enabled) {
                    logger.delegate.logErrorMessage(
                            InstructionManager.TAG,
                            ErrorCallbacks.newStringBuilder("send ins failed at : ").append(session.retryCount).toString(),
                            e
                    );
                }
                // There are up to 2 retries (3 attempts in all) before
                // BUILD_SECURE_SESSION_FAILURE is reported and the counter is reset.
                if (session.retryCount < 2) {
                    session.retryCount++;
                    session.sendInstructionList();
                } else {
                    session.retryCount = 0;
                    session.service.logger.logErrorMessage(InstructionManager.TAG, "No response from T-box");
                    session.service.onBleEvent(session.device.bleDevice.getAlias(),
                            BleEventInterface.State.BUILD_SECURE_SESSION_FAILURE,
                            new KPPException(6002001, "No response from T-box"));
                }
                return null;
            }
        }).catchError(new Recoverer<Void>() {
            @Override
            public Void onFailure(Exception e) throws Exception {
                // Exceptions thrown by the handlers above are rethrown after unblocking result,
                // and a null connected device only adds a log line.
                if (ByteUtils.getFirstDeviceName() == null) {
                    session.service.logger.logErrorMessage(InstructionManager.TAG,"Active or accidental disconnect,return");
                }
                result.setError(e);
                throw e;
            }
        });
        result.get();
    }
}
