package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import java.util.List;
import java.util.Map;

/**
 * Vehicle-list and calibration-data results come back as lists of string maps.
 */
public abstract class GetCalibrationDataCallback {

    /**
     * request success, get list of vehicleId
     * @param list
     */
    abstract public void onGetVehicleListSuccess(List<Map<String, String>> list);

    /**
     * request fail
     * @param e
     */
    abstract public void onGetVehicleListFailure(KPPException e);

    /**
     * load calibration parameter success
     * @param list
     */
    abstract public void onGetCalibrationDataSuccess(List<Map<String, String>> list);

    /**
     * load calibration parameter fail
     * @param e
     */
    abstract public void onGetCalibrationDataFailure(KPPException e);
}
