package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * Per-step calibration events carry the step number, and onAllSuccess comes after all steps.
 */
public abstract class CalibrationCallback {
    /**
     * calibrate start
     * @param number
     */
    abstract public void onStart(int number);

    /**
     * calibrate success
     * @param number
     */
    abstract public void onSuccess(int number);

    /**
     * all calibrate success
     */
    abstract public void onAllSuccess();

    /**
     * calibrate failure
     * @param e
     */
    abstract public void onFailure(KPPException e);
}
