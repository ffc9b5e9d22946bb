/*
 * Serves pre-instruction requests arriving over IPC by calling a local PreInstructionInterface.
 * The two list operations take a remote PreInstructionListener and wrap it in a new
 * PreInstructionCallbackAdapter, so the local implementation reports through ordinary callback
 * methods and the results travel back to the caller that asked. The two forward calls carry no
 * callback and just relay success, or a failure rebuilt from its code and description.
 */
package app.kpp.callback.stub;

import kpp.ipc.PreInstructionListener;
import kpp.ipc.PreInstructionService;

import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.callback.PreInstructionInterface;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import java.util.List;

public class PreInstructionStub extends PreInstructionService.PreInstructionServiceStub {

    public final PreInstructionInterface preInstruction;

    public PreInstructionStub(PreInstructionInterface preInstruction) {
        this.preInstruction = preInstruction;
    }

    @Override
    public void getInstructionList(String instructionType, PreInstructionListener onRemoteInstructionCallback) throws RemoteException {
        // One adapter per call, so concurrent requests never answer each other's listeners.
        preInstruction.getInstructionList(instructionType, new PreInstructionCallbackAdapter(onRemoteInstructionCallback));
    }

    @Override
    public void uploadInstructionResponseList(String instructionType, List<String> successInstruction,
                                              PreInstructionListener onRemoteInstructionCallback) throws RemoteException {
        // successInstruction is handed on as received from IPC, without copying.
        preInstruction.uploadInstructionResponseList(instructionType, successInstruction,
                new PreInstructionCallbackAdapter(onRemoteInstructionCallback));
    }

    @Override
    public void forwardInstructionSuccess() throws RemoteException {
        preInstruction.forwardInstructionSuccess();
    }

    @Override
    public void forwardInstructionFailure(int code, String description) throws RemoteException {
        preInstruction.forwardInstructionFailure(new KPPException(code, description));
    }
}
