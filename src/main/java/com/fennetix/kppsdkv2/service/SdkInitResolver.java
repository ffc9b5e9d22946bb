/*
 * Runs SDK initialization on the service's task runner and reports the outcome to the app's
 * KPPSdkInitCallback2. start hands SdkInitTask to taskRunner.execute. The task wraps SdkInitStep
 * in a promise, and the step's completion or thrown exception ends up in the VoidCallback here. On
 * success the app first receives a RootCACallback2 stub through onResult, then onSuccess. On
 * failure it receives a single onError.
 */
package com.fennetix.kppsdkv2.service;

import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import kpp.ipc.KPPSdkInitCallback2;
import kpp.ipc.RootCACallback2;
import kpp.callback.Resolver;
import kpp.callback.ResultCallback;
import kpp.callback.VoidCallback;

public class SdkInitResolver implements Resolver<Void> {
    public final KPPSdkInitCallback2 callback;
    public final KPPService service;

    public SdkInitResolver(KPPService service, KPPSdkInitCallback2 callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void start(ResultCallback<Void> resultCallback) throws Exception {
        // Success and failure both reach the app through the KPPSdkInitCallback2 given to the
        // constructor.
        service.taskRunner.execute(new SdkInitTask(this), new VoidCallback() {
            public void onSuccess() {
                try {
                    // The app is asked for the trusted root CA chain before it hears of success.
                    callback.onResult(new RootCACallback2.Stub() {
                        @Override
                        public void onRootCaList(String[] rootCas) {
                            try {
                                // A chain that fails to install is only logged; the app's error
                                // callback is not called for it.
                                KPPService.installCertChain(service, rootCas);
                            } catch (Exception e) {
                                service.logger.logErrorMessage(KPPService.TAG, "Install root CA failed: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onStatus(int errorCode, String errorDescription) {
                            service.logger.logErrorMessage(KPPService.TAG, "Get root CA failed: " + errorCode + " " + errorDescription);
                        }

                        @Override
                        public void onWarning(String dkdCert) {
                        }

                        @Override
                        public void onResult(int errorCode, String errorDescription) {
                        }
                    });
                    callback.onSuccess();
                    service.logger.logDebugMessage(KPPService.TAG, "SDK init success");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            public void onFailure(Exception error) {
                error.printStackTrace();
                try {
                    // A KPPException from the step is passed through with its own code. Any other
                    // exception is wrapped as SDK_INIT_ERROR, with its message and cause.
                    if (error instanceof KPPException) {
                        callback.onError((KPPException) error);
                    } else {
                        callback.onError(new KPPException(KPPException.SDK_INIT_ERROR, error.getMessage(), error));
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
