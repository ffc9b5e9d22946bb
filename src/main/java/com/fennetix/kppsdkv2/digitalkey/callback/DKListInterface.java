package com.fennetix.kppsdkv2.digitalkey.callback;

import java.util.List;

public interface DKListInterface {
    /**
     * download DKId List
     * @param vehicleId
     * @param callback
     */
    public void downLoadDKIdList(String vehicleId, DKListCallback callback);

    /**
     * download DKL
     * @param vehicleId
     * @param ids
     * @param callback
     */
    public void downLoadDKList(String vehicleId, List<String> ids, DKListCallback callback);
}
