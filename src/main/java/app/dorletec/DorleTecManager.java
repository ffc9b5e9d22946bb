/*
 * Drives a BLE digital-key session with a vehicle through DkfBase: it certifies the vehicle, runs
 * the SK begin and SK end exchange with a user authentication step that feeds SK end, keeps the
 * session alive with heartbeats, and sends vehicle operations. Requests go through sendAndWait,
 * which sends on deviceLink.session and arms a TimeoutTimer that runs requestTimeoutTask when it
 * expires. Operations from sendRequest are queued as OperateTask on kppService and run operateCar,
 * which blocks until its reply or error is recorded. The shared SecureSession object holds the
 * building, established and pending-operation state that connectSecureSession,
 * destroySecureSession, startHeart and the error paths read and reset. deviceLink must be set
 * before connectSecureSession or any send.
 */
package app.dorletec;

import app.telteno.ByteUtils;
import app.remote.auth.AuthService;
import app.remote.auth.BindingCallback;
import app.transport.util.HexUtil;
import kpp.callback.Mapper;
import kpp.callback.Promise;
import kpp.callback.Recoverer;
import kpp.callback.Resolver;
import kpp.callback.ResultCallback;
import promise.timeout.TimeoutTimer;
import kpp.ipc.CarOperationCallback;
import app.task.BlockingResult;

import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.fennetix.dkfjava.api.DkfBase;
import com.fennetix.dkfjava.utils.KppException;
import com.fennetix.kppsdkv2.digitalkey.KPPManager;
import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface;
import com.fennetix.kppsdkv2.digitalkey.callback.SecureSession;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import com.fennetix.kppsdkv2.service.KPPService;
import com.fennetix.uauth.UAuthApi;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Packaging operation car
 */

public class DorleTecManager {
    static final String TAG = "DorleTecManager";

    /**
     * Supplies logging, the task queue that runs OperateTask and DelayedHeartStart, BLE event
     * reporting, and the stored auth type and DKD hash.
     */
    public final KPPService kppService;
    /**
     * Replaced on every sendAndWait call, so it refers only to the most recent request's timer.
     */
    public TimeoutTimer requestTimer;
    /**
     * destroySecureSession replaces this object when BLE is gone, so code that keeps the old
     * reference sees stale state.
     */
    public SecureSession secureSession;
    public AuthService authService;
    public Handler handler;
    public Runnable requestTimeoutTask;
    public Runnable vehicleInitRetryTask;
    /**
     * Set by the first successful heartbeat in keepHeart so the success event fires once per
     * session; destroySecureSession clears it again.
     */
    public boolean secureSessionReady = false;
    public final DkfWrapper keyStore;
    public int retryCount = 0;
    public String deviceAddress;
    /**
     * Holds the SHA-256 digest (32 bytes) of the key material from the SK begin parse, not the raw
     * derived value.
     */
    public byte[] sessionKey;
    public int errorCount = 0;
    /**
     * May be null, in which case onOperationError only resets local state.
     */
    public CarOperationCallback listener;
    public DeviceLink deviceLink;
    public DorleTecManager(KPPService service,AuthService authService,DkfWrapper keyStore) {
        this.authService = authService;
        kppService = service;
        this.keyStore = keyStore;
        secureSession = new SecureSession();
        handler = new Handler();
        // One runnable instance is the timeout action for every timer that sendAndWait creates.
        requestTimeoutTask = new RequestTimeoutRunnable(this);
    }

    /**
     * Static entry points for the listener and handler classes that hold only a manager reference.
     */
    public static Promise<byte[]> sendOperation(DorleTecManager manager, byte[] data) {
        return manager.sendRequest(data);
    }

    public static DeviceLink getDeviceLink(DorleTecManager manager) {
        return manager.deviceLink;
    }

    /**
     * Returns true when a session is established and false when there is none and SK end is not
     * ready. It returns true when SK end is ready without the session flag, and false if any check
     * throws.
     */
    public boolean isSecureSessionReady() {
        try {
            kppService.logger.logDebugMessage(TAG, "Secure session status:" + secureSession.hasSecureSession());
            if (secureSession.hasSecureSession()) {
                return true;
            } else if (!secureSession.isSkEndReady()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Any exception from the session state counts as no pending operation.
     */
    public boolean hasPendingOperation() {
        try {
            return secureSession.isHasOperation();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Session state and the pending-operation flag are reset before the listener hears of the
     * error, so a retried operation starts clean; a RemoteException from the listener is
     * swallowed.
     */
    public void onOperationError(KPPException exception) {
        try {
            secureSession.clear();
            secureSession.setHasOperation(false);
            if (listener != null)
                listener.onError(exception);
        } catch (RemoteException e) {
        }
    }

    /**
     * 建立安全会话
     */
    public void connectSecureSession() {
        // The chain at the end of the method sends a pending operation only if this promise
        // resolves; the rejections below end it without sending.
        Promise connectResult = new Promise<>();
        if (ByteUtils.getFirstDeviceName() == null) {
            connectResult.reject(new KPPException(7015001, "Ble not connect"));
        } else {
            // deviceLink must be set before this call; its device address keys the stored DKD hash
            // and is reused by every later SK step.
            deviceAddress = deviceLink.bleDevice.getAddress();
            // A build already in progress rejects with 255 instead of starting a second one.
            if(secureSession.isBuildingSecureSession()){
                kppService.logger.logDebugMessage(TAG,"Building secure session");
                connectResult.reject(new KPPException(255, "Building secure session"));
            }else if (!secureSession.hasSecureSession()) {
                kppService.logger.logDebugMessage(TAG,"Auto build to sk begin");
                // The DKD hash for the current auth type is stored under the device address in
                // keyStore before SK begin. A missing hash, or any exception from the lookup,
                // reports BUILD_SECURE_SESSION_FAILURE with 10008001 instead.
                boolean hasDkdHash = false;
                try {
                    byte[] dkdHash = getDkdHash();
                    if (dkdHash != null) {
                        keyStore.putKeyEntry(deviceAddress, dkdHash);
                        hasDkdHash = true;
                    }
                } catch (Exception e) {
                }
                if (hasDkdHash) {
                    secureSession.setBuildingSecureSession(true);
                    // A fresh promise is created and handed to SecureSessionListener; the trailing
                    // chain is attached to this new promise.
                    connectResult = new Promise<>();
                    kppService.onBleEvent(deviceAddress, BleEventInterface.State.BUILDING_SECURE_SESSION, null);
                    final SecureSessionListener sessionListener = new SecureSessionListener(this,connectResult);
                    // Steps run in order: SkProbeTask first, SkBeginFailureHandler only if it
                    // fails, then SkEndHandler, with SecureSessionFailureHandler catching an error
                    // from any of them.
                    new Promise<>(new SkProbeTask(this))
                            .catchCompose(new SkBeginFailureHandler(this))
                            .thenCompose(new SkEndHandler(this,sessionListener))
                            .catchError(new SecureSessionFailureHandler(this,sessionListener));
                } else {
                    kppService.onBleEvent(deviceAddress, BleEventInterface.State.BUILD_SECURE_SESSION_FAILURE, new KPPException(10008001, "Dk not exist"));
                }
            }
        }
        connectResult.chain(new Mapper<Void, Void>() {
            @Override
            public Void onSuccess(Void result) throws Exception {
                // An operation stored while no session existed is replayed with its saved data
                // once the session is up; connect failures are swallowed by the recoverer.
                if (secureSession.isHasOperation()) {
                    DorleTecManager.sendOperation(DorleTecManager.this, secureSession.getOperationData()).chain(
                            new SendDataSuccessHandler(DorleTecManager.this),
                            new SendDataErrorHandler(DorleTecManager.this)
                    );
                }
                return null;
            }
        }, new Recoverer<Void>() {
            @Override
            public Void onFailure(Exception e) throws Exception {
                return null;
            }
        });
    }

    /**
     * Tears down an established session through DkfBase.skDestroy, clears the ready flags and
     * drops queued service tasks. If BLE is still connected, the auth type is SEAMLESS and the
     * flag is true, it then starts a new build right away.
     */
    public void destroySecureSession(boolean connectSecureSession) {
        if (secureSession.hasSecureSession()) {
            try {
                kppService.logger.logInfoMessage(TAG,"destroy secure Session!");
                DkfBase.skDestroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
            secureSession.setHasSecureSession(false);
            secureSessionReady = false;
            kppService.clearTasks();
        }
        if (ByteUtils.getFirstDeviceName() != null) {
            String currentAuthType = kppService.readAuthType();
            if (!secureSession.hasSecureSession() && currentAuthType != null && currentAuthType.equals("SEAMLESS") && connectSecureSession) {
                connectSecureSession();
            }
        } else {
            // With no BLE link the session state is dropped for a fresh one.
            secureSession = new SecureSession();
        }
    }

    public void onBleData(byte[] data) {

    }

    /**
     * A null promise is ignored. Otherwise the building flag is cleared so connectSecureSession
     * can start again, the request is cancelled with the same 5 that sendAndWait passes to send,
     * and the promise is rejected with 7014001.
     */
    public final void onRequestTimeout(Promise<byte[]> promise) {
        if (promise != null) {
            if (secureSession != null)
                secureSession.setBuildingSecureSession(false);
            deviceLink.session.cancelRequest(5);
            promise.reject(new KPPException(7014001, "no response from T-BOX for 10s, time out!"));
        }
    }


    /**
     * The returned promise settles only when the queued OperateTask runs and its callbacks forward
     * operateCar's result.
     */
    public final Promise<byte[]> sendRequest(final byte[] data) {
        final Promise<byte[]> promise = new Promise<>();
        kppService.addTask(new OperateTask(this,data, promise));
        return promise;
    }

    /**
     * Every call makes a new timer whose timeout runs requestTimeoutTask, and links it to the returned
     * promise so a reply can stop it.
     */
    public final Promise<byte[]> sendAndWait(byte[] data) {
        requestTimer = new TimeoutTimer(handler);
        requestTimer.onTimeout = requestTimeoutTask;
        Promise<byte[]> promise = deviceLink.session.send(5, data, 100L, requestTimer);
        requestTimer.promise = promise;
        return promise;
    }

    /**
     * Runs SkBeginAction and remaps any failure: a KPPException keeps its code, and any other
     * exception becomes 7003001 with the same message.
     */
    public final Promise<Void> beginSkExchange() {
        return new Promise<Void>(new SkBeginAction(this)).catchError(new Recoverer<Void>() {
            @Override
            public Void onFailure(Exception e) throws Exception {
                if (e instanceof KPPException) {
                    throw new KPPException(((KPPException) e).getCode(), e.getMessage());
                } else {
                    throw new KPPException(7003001, e.getMessage());
                }
            }
        });

    }

    /**
     * A null type fails at once with 2001003, while a name that is no AuthenticatorType constant
     * makes valueOf throw IllegalArgumentException out of this method. On auth code 0 the returned
     * JSON goes to finishSkEnd, whose outcome settles the promise; any other code fails with that
     * code.
     */
    public final Promise<Void> authenticate(final AuthService authService, final byte[] data, String type) {
        if (type == null) {
            return Promise.ofError(new KPPException(2001003, "authenticate failed!"));
        }
        final UAuthApi.AuthenticatorType authenticatorType = UAuthApi.AuthenticatorType.valueOf(type);
        kppService.logger.logDebugMessage(TAG,HexUtil.toHex(data));
        return new Promise<Void>(new Resolver<Void>() {
            @Override
            public void start(final ResultCallback<Void> callback) throws Exception {
                authService.authenticate(HexUtil.toHex(data), 2, authenticatorType, new BindingCallback() {
                    @Override
                    public void onComplete(int code, String authResultData, String message) {
                        if (code == 0) {
                            kppService.logger.logInfoMessage(TAG,"authenticate result: " + authResultData);
                            finishSkEnd(authResultData).subscribe(callback);
                        } else {
                            kppService.logger.logErrorMessage(TAG,"authenticate failed" + message);
                            callback.onFailure(new KPPException(code, "authenticate failed"));
                        }
                    }
                });
            }
        });
    }

    /**
     * Keys data, signature and attestablePubKeyModel must be present, or the promise fails with
     * the JSONException. For keyType 2 the Base64 rawMessage from signingParameters is the
     * signature data; otherwise an empty array is used. The pack carries the first byte of
     * ByteUtils.intToBytes(certType), the data bytes, that signature data and the decoded
     * signature.
     */
    public final Promise<Void> finishSkEnd(String data) {
        byte[] signatureData = new byte[0];
        byte[] signature;
        int certType;
        try {
            JSONObject jsonObject = new JSONObject(data);
            String originData = jsonObject.getString("data");
            String encodedSignature = jsonObject.getString("signature");
            String encodedPublic = jsonObject.getString("attestablePubKeyModel");
            JSONObject publicJson = new JSONObject(encodedPublic);
            certType = publicJson.getInt("keyType");
            if (certType == 2) {
                String signingParams = jsonObject.getString("signingParameters");
                JSONObject rawSigningParamJson = new JSONObject(signingParams);
                signatureData = Base64
                        .decode(rawSigningParamJson.getString("rawMessage"), Base64.DEFAULT);//raw sigData
                kppService.logger.logInfoMessage(TAG,"Auth type is FINGERPRINT");
            }
            signature = Base64.decode(encodedSignature, Base64.DEFAULT);
            byte[] skEndPack = DkfBase.skGenEndPack(new byte[]{ByteUtils.intToBytes(certType)[0]}, originData.getBytes(), signatureData, signature);
            return sendAndWait(skEndPack).then(new Mapper<byte[], Void>() {
                @Override
                public Void onSuccess(byte[] result) throws Exception {
                    parseSkEnd(result);
                    return null;
                }
            }).then(new Mapper<Void, Void>() {
                @Override
                public Void onSuccess(Void skEnd) throws Exception {
                    // After SK end succeeds, the heartbeat start is scheduled 5000 ms later on the
                    // background runner.
                    kppService.addTask(new DelayedHeartStart(DorleTecManager.this,5000L));
                    return null;
                }
            });

        } catch (KppException e) {
            // DkfBase error codes are converted with 6 here. Elsewhere SK end parse uses 7,
            // certify 3, SK begin 5, heartbeat reply 9, heartbeat request 8, operate request 10
            // and operate reply 11.
            return Promise.ofError(new KPPException(ByteUtils.convertValue(e.getCode(), 6), e.getMessage()));
        } catch (JSONException e) {
            return Promise.ofError(e);
        }
    }

    public final void parseSkEnd(byte[] data) throws KPPException {
        try {
            DkfBase.skGenEndParse(data);
        } catch (KppException e) {
            throw new KPPException(ByteUtils.convertValue(e.getCode(), 7), e.getMessage());
        }
        kppService.logger.logInfoMessage(TAG,"SK End Success!");
    }

    /**
     * Derives the key from the vehicle's SK begin reply through keyStore for deviceAddress, then
     * replaces it with its SHA-256 digest. DkfBase errors become a KPPException converted with 5,
     * and a missing SHA-256 provider is rethrown unchanged.
     */
    public final void parseSkBegin(byte[] data) throws KPPException, KppException, NoSuchAlgorithmException {
        kppService.logger.logDebugMessage(TAG,"Sk begin parse" + deviceAddress);
        try {
            sessionKey = keyStore.genSkBegin(deviceAddress, data);
            kppService.logger.logInfoMessage(TAG,"Sk begin success!");
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(sessionKey);
            sessionKey = messageDigest.digest();
        } catch (KppException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            if (e instanceof KppException) {
                kppService.logger.logErrorMessage(TAG,"Sk begin failed!" + e.getMessage());
                throw new KPPException(ByteUtils.convertValue(((KppException) e).getCode(), 5), e.getMessage());
            } else {
                throw e;
            }
        }
    }

    public final void certifyDk(byte[] data) throws KPPException {
        try {
            DkfBase.rspCertifyVehicle(data);
            KPPManager.getInstance().logger.logInfoMessage(TAG,"Certify DK Success!");
        } catch (KppException e) {
            e.printStackTrace();
            kppService.logger.logErrorMessage(TAG,"certify DK failure!" + e.getMessage());
            throw new KPPException(ByteUtils.convertValue(e.getCode(), 3), e.getMessage());
        }
    }

    /**
     * Same digest step as parseSkBegin, but the key comes from DkfBase.skGenBeginParse with the
     * device address bytes.
     */
    public final void parseSkBeginResponse(byte[] data) throws Exception {
        try {
            sessionKey = DkfBase.skGenBeginParse(deviceAddress.getBytes(), data);
            kppService.logger.logDebugMessage(TAG,"Sk begin parse" + deviceAddress);
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(sessionKey);
            sessionKey = messageDigest.digest();
        } catch (KppException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            if (e instanceof KppException) {
                throw new KPPException(ByteUtils.convertValue(((KppException) e).getCode(), 5), e.getMessage());
            } else {
                throw e;
            }
        }
    }

    /**
     * Only the first successful heartbeat after a build fires BUILD_SECURE_SESSION_SUCCESS and
     * handleKeyReset; later ones just log.
     */
    public final void keepHeart(byte[] data) throws KPPException {
        try {
            DkfBase.rspHeart(data);
            KPPManager.getInstance().logger.logInfoMessage(TAG,"still keeping heart!");
            if (!secureSessionReady) {
                secureSessionReady = true;
                kppService.onBleEvent(deviceAddress, BleEventInterface.State.BUILD_SECURE_SESSION_SUCCESS, null);
                kppService.handleKeyReset();
            }
        } catch (KppException e) {
            e.printStackTrace();
            throw new KPPException(ByteUtils.convertValue(e.getCode(), 9), e.getMessage());
        }
    }

    /**
     * A successful reply clears secureSession and returns the payload that DkfBase extracts.
     */
    public final byte[] parseOperateResponse(byte[] data) throws KPPException {
        try {
            byte[] responseData = DkfBase.rspVehicleOp(data);
            secureSession.clear();
            kppService.logger.logDebugMessage(TAG,"Receive data" + HexUtil.toHex(responseData));
            return responseData;
        } catch (KppException e) {
            kppService.logger.logDebugMessage(TAG,"Operate failure:" + e.getCode());
            throw new KPPException(ByteUtils.convertValue(e.getCode(), 11), e.getMessage());
        }
    }

    /**
     * Certifies the vehicle first. A KPPException from that step becomes a DelayedFailureTask
     * promise while BLE is ready, or is rethrown with the same code and description when it is
     * not; other exceptions pass through unchanged. Success then runs ImmediateSuccessTask, and
     * any failure runs FailureNotifyTask.
     */
    public final Promise<Void> buildSecureSession() {
        Promise<Void> certifyDkPromise = new Promise<Void>(new CertifyVehicleTask(this));
        Recoverer<Object> certifyDkRecoverer = new Recoverer<Object>() {
            @Override
            public Object onFailure(Exception x) throws Exception {
                kppService.logger.logInfoMessage(TAG,"error occurred!");
                if (x instanceof KPPException) {
                    final KPPException kppException = (KPPException) x;
                    if (kppService.isBleReady()) {
                        return new Promise<>(new DelayedFailureTask(DorleTecManager.this,kppException));
                    } else {
                        throw new KPPException(kppException.getCode(), kppException.getDescription());
                    }
                } else {
                    throw x;
                }
            }
        };

        Promise<Void> skBeginPromise = certifyDkPromise.chain(Promise.IDENTITY, certifyDkRecoverer).chain(new Mapper<Void, Promise<Void>>() {
            @Override
            public Promise<Void> onSuccess(Void result) throws Exception {
                return new Promise<>(new ImmediateSuccessTask(DorleTecManager.this));
            }
        }, new Recoverer<Promise<Void>>() {
            @Override
            public Promise<Void> onFailure(Exception x) throws Exception {
                return new Promise<>(new FailureNotifyTask(DorleTecManager.this,x));
            }
        });

        return skBeginPromise.then(new Mapper<Void, Void>() {
            @Override
            public Void onSuccess(Void result) throws Exception {
                kppService.logger.logDebugMessage(TAG,"build sk success");
                return null;
            }
        });
    }

    /**
     * Blocks the calling thread on result.get until the reply is handled or the send fails. result
     * keeps the raw reply, while the returned promise carries the parsed payload.
     */
    public final Promise<byte[]> operateCar(byte[] data) {
        try {
            kppService.logger.logDebugMessage(TAG,"Start operateCar :" + HexUtil.toHex(data));
            final BlockingResult<byte[]> result = new BlockingResult<>();
            Promise<byte[]> promise = sendAndWait(DkfBase.reqVehicleOp(data)).then(new Mapper<byte[], byte[]>() {
                @Override
                public byte[] onSuccess(byte[] response) throws Exception {
                    // If parsing throws, setValue is skipped and the recoverer below records the
                    // error instead.
                    byte[] data = parseOperateResponse(response);
                    result.setValue(response);
                    return data;
                }
            }).catchError(new Recoverer<byte[]>() {
                @Override
                public byte[] onFailure(Exception x) throws Exception {
                    result.setError(x);
                    throw x;
                }
            });

            result.get();
            return promise;
        } catch (KppException e) {
            // Errors building the request are mapped with stage 10.
            return Promise.ofError(new KPPException(ByteUtils.convertValue(e.getCode(), 10), e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            return Promise.ofError(e);
        }
    }
    /**
     * 保持安全会话
     */
    public final Promise<Void> startHeart() {
        try {
            kppService.logger.logDebugMessage(TAG,"start heart");
            final BlockingResult<byte[]> heartData = new BlockingResult<>();
            Promise<byte[]> keepHeartPromise = sendAndWait(DkfBase.reqKeepHeart());
            Promise<Void> promise = keepHeartPromise.chain(new Mapper<byte[], Void>() {
                @Override
                public Void onSuccess(byte[] data) throws Exception {
                    keepHeart(data);
                    heartData.setValue(data);
                    return null;
                }
            }, new HeartFailureHandler(this,heartData)).catchError(new Recoverer<Void>() {
                @Override
                public Void onFailure(Exception x) throws Exception {
                    kppService.logger.logErrorMessage(TAG,"Heart parse failed");
                    heartData.setError(x);
                    if (x instanceof KPPException) {
                        int code = ((KPPException) x).getCode();
                        // Codes 7010001, 7011001 and 7012001 either fail a pending operation or,
                        // without one, report build failure and disconnect, then destroy without
                        // rebuilding. Codes 20 and 21 destroy and may rebuild, and any other code
                        // reports a disconnect and destroys without rebuilding.
                        switch (code) {
                            case 7010001:
                            case 7011001:
                            case 7012001:
                                if (secureSession.isHasOperation()) {
                                    onOperationError(new KPPException(code, x.getMessage()));
                                    secureSession.setHasOperation(false);
                                } else {
                                    kppService.onBleEvent(deviceAddress, BleEventInterface.State.BUILD_SECURE_SESSION_FAILURE, new KPPException(code, "keep heart failed!"));
                                    kppService.onBleEvent(deviceAddress, BleEventInterface.State.SECURE_SESSION_DISCONNECTED, new KPPException(code, "keep heart failed!"));
                                }
                                destroySecureSession(false);
                                break;
                            case 20:
                            case 21:
                                destroySecureSession(true);
                                break;
                            default:
                                kppService.onBleEvent(deviceAddress, BleEventInterface.State.SECURE_SESSION_DISCONNECTED, new KPPException(code, "keep heart failed!"));
                                destroySecureSession(false);
                                break;
                        }
                    }
                    return null;
                }
            });

            heartData.get();
            return promise;

        } catch (Exception e) {
            // A DkfBase error while packing the heartbeat is converted with 8. A result of 515
            // drops the session and may rebuild it; anything else reports
            // BUILD_SECURE_SESSION_FAILURE, and a successful empty promise is still returned.
            e.printStackTrace();
            if (e instanceof KppException) {
                int code = ByteUtils.convertValue(((KppException) e).getCode(), 8);
                if (code == 515) {
                    secureSession.setHasSecureSession(false);
                    destroySecureSession(true);
                } else {
                    kppService.onBleEvent(deviceAddress, BleEventInterface.State.BUILD_SECURE_SESSION_FAILURE, new KPPException(code, "Package heart request failed"));
                }
            }
            return Promise.ofValue(null);
        }
    }


    /**
     * Looks up the hex DKD hash stored for the last auth type; null or empty gives null, and
     * anything else is hex-decoded to bytes.
     */
    public final byte[] getDkdHash() {
        String lastAuthType = kppService.readAuthType();
        String hashStr = kppService.getDkdHash(lastAuthType);
        kppService.logger.logErrorMessage(TAG,"dkd_hash" + hashStr);
        byte[] dkdHash = null;
        if (TextUtils.isEmpty(hashStr)) {
            dkdHash = null;
        } else {
            dkdHash = HexUtil.fromHex(hashStr.toCharArray());
        }
        return dkdHash;
    }
}
