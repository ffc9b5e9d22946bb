package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The map keys lead to lists of pre-instructions.
 */
public abstract class PreInstructionCallback {

    /**
     * when get pre instruction list success
     * @param map
     */
    abstract public void onGetPreInstructionListSuccess(HashMap<String, ArrayList<String>> map);

    /**
     * when get pre instruction list fail
     * @param exception
     */
    abstract public void onGetPreInstructionListFailure(KPPException exception);

    /**
     * when upload instruction list success
     * @param msg
     */
    abstract public void onUploadInstructionListSuccess(String msg);

    /**
     * when upload instruction fail
     * @param exception
     */
    abstract public void onUploadInstructionFailure(KPPException exception);
}
