package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import java.util.ArrayList;

/**
 * On success to the vehicle, the responses are handed back together with a callback for the TSP
 * forward step.
 */
public abstract class ForwardInstructionCallback {

    /**
     * forward to vehicle success
     * @param responseList
     * @param forwardToTspCallback
     */
    abstract public void onForwardToVehicleSuccess(ArrayList<String> responseList, ForwardToTspCallback forwardToTspCallback);

    /**
     * forward to vehicle fail
     * @param e
     */
    abstract public void onForwardToVehicleFailure(KPPException e);

    /**
     * query preInstruction
     * @param query
     */
    abstract public void onQueryPreInstruction(String query);

}
