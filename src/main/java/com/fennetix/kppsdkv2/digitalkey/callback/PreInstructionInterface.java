package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import java.util.List;

/**
 * The vehicleId parameter picks which vehicle's pre-instructions to get or upload.
 */
public interface PreInstructionInterface {

    /**
     * get pre-instruction list
     * @param vehicleId
     * @param callback
     */
    public void getInstructionList(String vehicleId, PreInstructionCallback callback);

    /**
     * upload pre-instruction list
     * @param vehicleId
     * @param responseList
     * @param callback
     */
    public void uploadInstructionResponseList(String vehicleId,List<String> responseList,PreInstructionCallback callback);

    /**
     * success
     */
    public void forwardInstructionSuccess();

    /**
     * failure
     * @param exception
     */
    public void forwardInstructionFailure(KPPException exception);

}
