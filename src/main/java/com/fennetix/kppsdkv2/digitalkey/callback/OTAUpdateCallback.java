package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * position counts up toward length.
 */
public abstract class OTAUpdateCallback {
    /**
     * callback process
     * @param position
     * @param length
     */
    abstract public void onGetUpdateProcess(int position, int length);

    /**
     * callback fail
     * @param e
     */
    abstract public void onGetUpdateFailure(KPPException e);
}
