package com.fennetix.kppsdkv2.digitalkey.callback;

import java.util.List;

/**
 * The SDK calls these so the host app can fetch the data and answer through the given callback.
 */
public abstract class DownLoadCalibrationDataCallback {
    /**
     * request list of VehicleId
     * @param getCalibrationDataCallback
     * @param vehicleModelId
     */
    abstract public void downloadVehicleList(GetCalibrationDataCallback getCalibrationDataCallback,String vehicleModelId);

    /**
     * load parameters
     * @param getCalibrationDataCallback
     * @param experimental
     * @param vid
     */
    abstract public void downloadCalibrationData(GetCalibrationDataCallback getCalibrationDataCallback, List<String> experimental,String vid);
}
