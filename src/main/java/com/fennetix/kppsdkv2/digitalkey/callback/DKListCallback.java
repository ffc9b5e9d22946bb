package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import java.util.ArrayList;

/**
 * One callback serves both downloads: the id-list methods answer downLoadDKIdList and the list
 * methods answer downLoadDKList.
 */
public abstract class DKListCallback {
    /**
     * get DkIdList success
     * @param ids
     */
    abstract public void onGetDkIdListSuccess(ArrayList<String> ids);

    /**
     * get DkIdList fail
     * @param e
     */
    abstract public void onGetDkIdListFailure(KPPException e);

    /**
     * get DkList success
     * @param infos
     */
    abstract public void onGetDkListSuccess(ArrayList<String> infos);

    /**
     * get DkList fail
     * @param e
     */
    abstract public void onGetDkListFailure(KPPException e);
}
