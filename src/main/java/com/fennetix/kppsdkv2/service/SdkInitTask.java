/*
 * Bridges the task runner to SdkInitStep: run wraps the step in an ActionResolver promise and
 * subscribes the runner's callback to its outcome.
 */
package com.fennetix.kppsdkv2.service;

import kpp.callback.ActionResolver;
import kpp.callback.Promise;
import kpp.callback.Task;
import kpp.callback.VoidCallback;

public class SdkInitTask implements Task {
    public final SdkInitResolver resolver;

    public SdkInitTask(SdkInitResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void run(VoidCallback callback) {
        new Promise<>(new ActionResolver(new SdkInitStep(this, callback))).subscribe(callback);
    }
}
