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
            if (session.getVehicleInfo() != null) {
                session.getVehicleInfo().onSuccess();
                session.setVehicleInfo(null);
            }
        } catch (RemoteException e) {
        }

        session.syncInstructions(instructionTypeMap);

        // The list is only sent when a device is ready and the connected device has a pending
        // request entry; otherwise it stays stored until then.
        if (session.getDevice() != null && session.getDevice().ready &&
                session.getInstructionReqMap().containsKey(ByteUtils.getFirstDeviceName())) {
            session.sendInstructionList();
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        session.getService().logger.logErrorMessage(InstructionManager.TAG,
                "get pre instruction list failed! " + errMsg);
        // A RemoteException from the waiting caller is ignored so that finish() below still runs.
        try {
            if (session.getVehicleInfo() != null) {
                session.getVehicleInfo().onError(new KPPException(errCode, errMsg));
                session.setVehicleInfo(null);
            }
        } catch (RemoteException e) {
        }
        session.getService().finish();
    }

    @Override
    public void onSyncSuccess(String orderId) {
        try {
            session.getService().logger.logDebugMessage(InstructionManager.TAG,
                    "sync instruction success,try to build secure session");
            // A successful sync resets the retry budget used by SendInstructionTask.
            session.retryCount = 0;
            // 指令待下拉继续下拉
            if (session.isNeedPullAgain()) {
                session.getService().logger.logDebugMessage(InstructionManager.TAG,
                        "need sync instruction");
                // The flag is cleared after the new request is issued and the method returns, so
                // finish() is deferred until the next onSyncSuccess.
                session.getRemote().requestInstructions(orderId, session.getCallback());
                session.setNeedPullAgain(false);
                return;
            }

            // 同步dkv
            if (session.needSyncDk) {
                try {
                    session.getService().logger.logDebugMessage(InstructionManager.TAG,
                            "callback app sync dk");
                    // A successful dk sync does nothing here, and only a failed one ends the
                    // service; the method returns without calling finish() or clearing the pending
                    // entry.
                    session.requestSync().chain(new Mapper<Void, Void>() {
                        @Override
                        public Void onSuccess(Void v) throws Exception {
                            return null;
                        }
                    }, new Recoverer<Void>() {
                        @Override
                        public Void onFailure(Exception e) throws Exception {
                            session.getService().finish();
                            return null;
                        }
                    });
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    // If requestSync itself throws, the service is failed with code 3001001
                    // instead of being finished.
                    session.getService().fail(
                            new KPPException(3001001, e.getMessage())
                    );
                }
                return;
            }

            // The end-of-sync state is only reported when instruction types are recorded, and this
            // assumes getDevice() is non-null whenever the map is non-empty.
            if (session.getInstructionTypeMap() != null && session.getInstructionTypeMap().size() > 0) {
                session.getService().notifyState(session.getDevice().info.getId(),
                        BleEventInterface.State.SYNC_DKV_END, null);
                session.getInstructionTypeMap().remove(orderId);
            }

            // The order is forward success, finish, then drop the pending entry for this orderId.
            session.getRemote().forwardInstructionSuccess();
            session.getService().finish();
            session.getPendingMap().remove(orderId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSyncFailure(int errorCode, String errorMsg) {
        try {
            session.getService().logger.logErrorMessage(InstructionManager.TAG,
                    "upload pre instruction list failed! " + errorMsg);
            // A failure while a re-pull or dk sync was pending clears both flags and forwards the
            // error, without finishing the service.
            if (session.isNeedPullAgain() || session.needSyncDk) {
                session.setNeedPullAgain(false);
                session.needSyncDk = false;
                session.getRemote().forwardInstructionFailure(errorCode, errorMsg);
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            // If that forwarding throws, the method stops before finish() is reached.
            return;
        }
        try {
            if (session.getInstructionTypeMap() != null && session.getInstructionTypeMap().size() > 0) {
                session.getService().notifyState(session.getDevice().info.getId(),
                        BleEventInterface.State.SYNC_DKV_END, null);
            }
            session.getService().finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
