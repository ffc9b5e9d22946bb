package app.dorletec;

import kpp.callback.Mapper;
import kpp.callback.Recoverer;
import kpp.ipc.PreInstructionListener;
import app.telteno.ByteUtils;

import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import java.util.Map;

/**
 * Receives the pre-instruction list and sync results from the remote side and drives the
 * InstructionManager through pull, dk sync and finish steps.
 */
public class SyncCallback extends PreInstructionListener.Stub {

    public final InstructionManager session;

    public SyncCallback(InstructionManager instructions) {
        session = instructions;
    }

    @Override
    public void onListReceived(Map instructionTypeMap) {
        // A pending vehicle-info request is answered once and then cleared, so a later list or
        // error cannot notify it twice.
        try {
            if (session.vehicleInfo != null) {
                session.vehicleInfo.onSuccess();
                session.vehicleInfo = null;
            }
        } catch (RemoteException e) {
        }

        session.syncInstructionMap(instructionTypeMap);

        // The list is only sent when a device is ready and the connected device has a pending
        // request entry; otherwise it stays stored until then.
        if (session.device != null && session.device.isConnected() &&
                session.instructionReqMap.containsKey(ByteUtils.getFirstDeviceName())) {
            session.sendInstructionList();
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        session.service.logger.logErrorMessage(InstructionManager.TAG,
                "get pre instruction list failed! " + errMsg);
        // A RemoteException from the waiting caller is ignored so that finish() below still runs.
        try {
            if (session.vehicleInfo != null) {
                session.vehicleInfo.onError(new KPPException(errCode, errMsg));
                session.vehicleInfo = null;
            }
        } catch (RemoteException e) {
        }
        session.service.connectSecureSession();
    }

    @Override
    public void onSyncSuccess(String orderId) {
        try {
            session.service.logger.logDebugMessage(InstructionManager.TAG,
                    "sync instruction success,try to build secure session");
            // A successful sync resets the retry budget used by SendInstructionTask.
            session.retryCount = 0;
            // 指令待下拉继续下拉
            if (session.needPullAgain) {
                session.service.logger.logDebugMessage(InstructionManager.TAG,
                        "need sync instruction");
                // The flag is cleared after the new request is issued and the method returns, so
                // finish() is deferred until the next onSyncSuccess.
                session.remote.getInstructionList(orderId, session.callback);
                session.needPullAgain = false;
                return;
            }

            // 同步dkv
            if (session.needSyncDk) {
                try {
                    session.service.logger.logDebugMessage(InstructionManager.TAG,
                            "callback app sync dk");
                    // A successful dk sync does nothing here, and only a failed one ends the
                    // service; the method returns without calling finish() or clearing the pending
                    // entry.
                    session.syncInstructionAgain().chain(new Mapper<Void, Void>() {
                        @Override
                        public Void onSuccess(Void v) throws Exception {
                            return null;
                        }
                    }, new Recoverer<Void>() {
                        @Override
                        public Void onFailure(Exception e) throws Exception {
                            session.service.connectSecureSession();
                            return null;
                        }
                    });
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    // If requestSync itself throws, the service is failed with code 3001001
                    // instead of being finished.
                    session.service.reportDkListError(
                            new KPPException(3001001, e.getMessage())
                    );
                }
                return;
            }

            // The end-of-sync state is only reported when instruction types are recorded, and this
            // assumes device is non-null whenever the map is non-empty.
            if (session.instructionTypeMap != null && session.instructionTypeMap.size() > 0) {
                session.service.onBleEvent(session.device.bleDevice.getAlias(),
                        BleEventInterface.State.SYNC_DKV_END, null);
                session.instructionTypeMap.remove(orderId);
            }

            // The order is forward success, finish, then drop the pending entry for this orderId.
            // A RemoteException from forwarding is ignored so that finish and removal still run.
            try {
                session.remote.forwardInstructionSuccess();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            session.service.connectSecureSession();
            session.pendingInstructionMap.remove(orderId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSyncFailure(int errorCode, String errorMsg) {
        try {
            session.service.logger.logErrorMessage(InstructionManager.TAG,
                    "upload pre instruction list failed! " + errorMsg);
            // A failure while a re-pull or dk sync was pending clears both flags and forwards the
            // error, without finishing the service.
            if (session.needPullAgain || session.needSyncDk) {
                session.needPullAgain = false;
                session.needSyncDk = false;
                session.remote.forwardInstructionFailure(errorCode, errorMsg);
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            // If that forwarding throws, the method stops before finish() is reached.
            return;
        }
        try {
            if (session.instructionTypeMap != null && session.instructionTypeMap.size() > 0) {
                session.service.onBleEvent(session.device.bleDevice.getAlias(),
                        BleEventInterface.State.SYNC_DKV_END, null);
            }
            session.service.connectSecureSession();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
