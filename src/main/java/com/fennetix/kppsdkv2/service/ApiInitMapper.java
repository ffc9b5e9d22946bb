/*
 * Success step of the promise built in KppManagerStubImpl.init: once the auth client update
 * resolves, it ignores the result and starts SDK init through KPPService.startInit.
 */
package com.fennetix.kppsdkv2.service;

import kpp.ipc.KPPSdkInitCallback2;
import kpp.callback.Mapper;

public class ApiInitMapper implements Mapper {
    public final KPPSdkInitCallback2 callback;
    public final KppManagerStubImpl outer;

    public ApiInitMapper(KppManagerStubImpl kppManagerStubImpl, KPPSdkInitCallback2 callback) {
        this.outer = kppManagerStubImpl;
        this.callback = callback;
    }

    @Override
    public Object onSuccess(Object result) throws Exception {
        KPPService.startInit(outer.kppService, callback);
        return null;
    }
}
