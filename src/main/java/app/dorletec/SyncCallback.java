/*
 * IPC listener that receives the outcome of fetching and syncing pre-instruction lists and drives
 * InstructionManager from it. A received list answers any pending vehicleInfo request, is stored,
 * and is sent when the device is connected and a request exists for the first device name. Sync
 * success checks its flags in a fixed order: re-pull if needPullAgain is set, else resync if
 * needSyncDk is set, else finish by reporting SYNC_DKV_END, forwarding success and connecting the
 * secure session. Failure clears both flags and forwards the error when either was set; otherwise
 * it finishes and connects.
 */
package app.dorletec;

import kpp.callback.Mapper;
import kpp.callback.Recoverer;
import kpp.ipc.PreInstructionListener;
import app.telteno.ByteUtils;

import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import java.util.Map;

public class SyncCallback extends PreInstructionListener.Stub {

    public final InstructionManager manager;

    public SyncCallback(InstructionManager instructions) {
        manager = instructions;
    }

    @Override
    public void onListReceived(Map instructionTypeMap) {
        try {
            // vehicleInfo is cleared after one answer so a request is answered only once. If
            // onSuccess throws RemoteException, the clearing line is skipped and the field stays
            // set.
            if (manager.vehicleInfo != null) {
                manager.vehicleInfo.onSuccess();
                manager.vehicleInfo = null;
            }
        } catch (RemoteException e) {
        }

        manager.syncInstructionMap(instructionTypeMap);

        // The list is sent only for a connected device that has a request queued under the first
        // device name.
        if (manager.device != null && manager.device.isConnected() &&
                manager.instructionReqMap.containsKey(ByteUtils.getFirstDeviceName())) {
            manager.sendInstructionList();
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        manager.service.logger.logErrorMessage(InstructionManager.TAG,
                "get pre instruction list failed! " + errMsg);
        try {
            if (manager.vehicleInfo != null) {
                manager.vehicleInfo.onError(new KPPException(errCode, errMsg));
                manager.vehicleInfo = null;
            }
        } catch (RemoteException e) {
        }
        // The secure session is attempted even when fetching the list failed.
        manager.service.connectSecureSession();
    }

    @Override
    public void onSyncSuccess(String orderId) {
        try {
            manager.service.logger.logDebugMessage(InstructionManager.TAG,
                    "sync instruction success,try to build secure session");
            // Resets the retry counter that SendInstructionTask uses for its send attempts.
            manager.retryCount = 0;
            // 指令待下拉继续下拉
            if (manager.needPullAgain) {
                manager.service.logger.logDebugMessage(InstructionManager.TAG,
                        "need sync instruction");
                manager.remote.getInstructionList(orderId, manager.callback);
                // The flag is cleared only after the request is issued, so if getInstructionList
                // throws, needPullAgain stays set.
                manager.needPullAgain = false;
                return;
            }

            // 同步dkv
            if (manager.needSyncDk) {
                try {
                    manager.service.logger.logDebugMessage(InstructionManager.TAG,
                            "callback app sync dk");
                    // The success branch does nothing. A failed resync falls back to connecting
                    // the secure session.
                    manager.syncInstructionAgain().chain(new Mapper<Void, Void>() {
                        @Override
                        public Void onSuccess(Void v) throws Exception {
                            return null;
                        }
                    }, new Recoverer<Void>() {
                        @Override
                        public Void onFailure(Exception e) throws Exception {
                            manager.service.connectSecureSession();
                            return null;
                        }
                    });
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A synchronous failure while starting the resync is reported as a dk list
                    // error with code 3001001.
                    manager.service.reportDkListError(
                            new KPPException(3001001, e.getMessage())
                    );
                }
                return;
            }

            // The end-of-sync state is only reported when instruction types are recorded, and this
            // assumes device is non-null whenever the map is non-empty.
            if (manager.instructionTypeMap != null && manager.instructionTypeMap.size() > 0) {
                manager.service.onBleEvent(manager.device.bleDevice.getAlias(),
                        BleEventInterface.State.SYNC_DKV_END, null);
                // instructionTypeMap is keyed by orderId, so only this order's entry is dropped.
                manager.instructionTypeMap.remove(orderId);
            }

            // The order is forward success, finish, then drop the pending entry for this orderId.
            // A RemoteException from forwarding is ignored so that finish and removal still run.
            try {
                manager.remote.forwardInstructionSuccess();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            manager.service.connectSecureSession();
            manager.pendingInstructionMap.remove(orderId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSyncFailure(int errorCode, String errorMsg) {
        try {
            manager.service.logger.logErrorMessage(InstructionManager.TAG,
                    "upload pre instruction list failed! " + errorMsg);
            // When a re-pull or resync was pending, both flags are cleared and the error is
            // forwarded, without reporting sync end or connecting.
            if (manager.needPullAgain || manager.needSyncDk) {
                manager.needPullAgain = false;
                manager.needSyncDk = false;
                manager.remote.forwardInstructionFailure(errorCode, errorMsg);
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            // A RemoteException while forwarding ends the handler here, so no secure-session
            // connect follows.
            return;
        }
        try {
            // Otherwise the handler reports sync end if any instruction types are recorded and
            // then connects the secure session.
            if (manager.instructionTypeMap != null && manager.instructionTypeMap.size() > 0) {
                manager.service.onBleEvent(manager.device.bleDevice.getAlias(),
                        BleEventInterface.State.SYNC_DKV_END, null);
            }
            manager.service.connectSecureSession();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
