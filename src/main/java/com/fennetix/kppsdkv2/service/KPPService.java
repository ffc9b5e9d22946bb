/*
 * Runs a bound Android service that holds the digital-key SDK's shared state (user identity, DKD
 * store, session and key managers, scan cache and loggers) and turns client calls into work on
 * those collaborators. Login runs a promise chain: crypto setup on the auth manager's queue, then
 * user preparation, then pushing the user to the key manager and its remote BLE wake service, and
 * the caller's AuthCallback gets the result. Share and revoke requests bump a persisted counter,
 * build a JSON payload and have the auth session sign it. Most methods read fields such as
 * dkdStore, keyManager and sessionHandler without null checks, so they must already be set. The
 * static helpers let other classes read and write those fields through a service reference.
 */
package com.fennetix.kppsdkv2.service;

import app.telteno.ByteUtils;
import app.transport.util.HexUtil;
import sdk.kpp.common.util.tools.LogRouter;
import kpp.ipc.AuthCallback;
import kpp.ipc.AuthenticateCallback2;
import kpp.ipc.BleWakeService;
import kpp.ipc.DkRevokeReqCallback;
import kpp.ipc.DkShareReqCallback;
import kpp.ipc.DkdInterface;
import kpp.ipc.Holder;
import kpp.ipc.KPPSdkInitCallback2;
import kpp.ipc.KPPUpdateDkListCallback;
import kpp.ipc.BleWakeCallback;
import kpp.ipc.DataReceiver;
import app.kpp.ble.DkdCertInstallCallback;
import app.dorletec.AuthManager;
import app.dorletec.DorleTecManager;
import app.dorletec.UAuthInitializer;
import app.dorletec.ResultCallbackAdapter;
import app.dorletec.DeviceLink;
import app.dorletec.DkListManager;
import app.dorletec.DkfWrapper;
import app.dorletec.InstructionManager;
import app.dorletec.KeyManager;
import app.dorletec.Logger;
import app.dorletec.SwitchableLogger;
import app.kpp.callback.stub.LogForwarder;
import app.scan.cache.ScanRecord;
import app.scan.cache.ScanRecordCache;
import app.storage.prefs.DkdStore;
import kpp.callback.Mapper;
import kpp.callback.Mutex;
import kpp.callback.Promise;
import kpp.callback.VoidCallback;
import app.task.Task;
import app.task.TaskManager;
import app.remote.auth.AuthService;
import app.remote.auth.AuthServiceImpl;
import app.remote.auth.BindingCallback;
import app.util.ErrorCallbacks;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.fennetix.dkfjava.api.DkfBase;
import com.fennetix.dkfjava.utils.KppException;
import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface;
import com.fennetix.kppsdkv2.digitalkey.callback.LogInterface;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import com.fennetix.uauth.UAuthApi;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks that can fail with RemoteException are mostly wrapped so that a failure to reach the
 * caller is swallowed or only printed and never stops the service.
 */
public class KPPService extends Service {

  public static final String TAG = "KPPService";
  /**
   * Fallback sink for every logger in this class; each level goes to the matching android.util.Log
   * call.
   */
  public static final LogInterface DEFAULT_LOGGER = new LogInterface() {
    @Override
    public void log(String tag, String msg) {
      Log.i(tag, msg);
    }

    @Override
    public void logVerboseMessage(String tag, String msg) {
      Log.v(tag, msg);
    }

    @Override
    public void logDebugMessage(String tag, String msg) {
      Log.d(tag, msg);
    }

    @Override
    public void logInfoMessage(String tag, String msg) {
      Log.i(tag, msg);
    }

    @Override
    public void logWarnMessage(String tag, String msg) {
      Log.w(tag, msg);
    }

    @Override
    public void logErrorMessage(String tag, String msg) {
      Log.e(tag, msg);
    }

    // Assert-level and plain log messages both go to info level.
    @Override
    public void logAssertMessage(String tag, String msg) {
      Log.i(tag, msg);
    }
  };
  /**
   * Set only by initSession and cleared by releaseSession; setDeviceLink, stopSecureSession and
   * the secure-session setters dereference it without a check.
   */
  public DorleTecManager sessionHandler;
  public KeyManager keyManager;
  /**
   * Created with the service itself, so it is non-null from construction unless reassigned.
   */
  public InstructionManager instructionManager = new InstructionManager(this);
  /**
   * Owns the task queue used at login and the uauthClient reference that isCredentialBound and
   * removeCredentialBinding call through.
   */
  public AuthManager credentialHelper = new AuthManager();
  public DkdStore dkdStore;
  public DkListManager dkListManager;
  public DkdInterface dkdInterface;
  public TaskManager taskManager;
  public String clientId;
  public String authType;
  public String userId;
  public String mobile;
  public ScanRecordCache scanRecordCache;
  public DataReceiver dataReceiver;
  /**
   * Replaced by setLogCallback, which carries over the current enabled flag so switching the sink
   * does not switch logging on or off.
   */
  public SwitchableLogger logger = new SwitchableLogger(DEFAULT_LOGGER);
  /**
   * Holds the same logger that setLogCallback installs, for code that reads the logger through the
   * holder.
   */
  public final Holder<LogInterface> logHolder = new Holder<>(DEFAULT_LOGGER);
  /**
   * Starts null; login copies it into the auth manager, and share and revoke requests call
   * authenticate on it directly.
   */
  public AuthService uauthSession = null;
  public AuthService localAuthService;
  /**
   * Mirror of the "DKCount" preference, reread and incremented before each share or revoke
   * request.
   */
  public int dkCount = 0;
  /**
   * Single binder instance returned for every bind, so all clients talk to the same service state.
   */
  public final Binder binder = new KppManagerStubImpl(this);
  public final Mutex taskRunner = new Mutex();

  /**
   * Static accessors taking the service as their first argument, so other classes can read and
   * write these fields; each setter returns the value it stored.
   */
  public static AuthService getUauthSession(KPPService paramKPPService) {
    return paramKPPService.uauthSession;
  }

  public static AuthService setUauthSession(KPPService paramKPPService, AuthService paramAuthService) {
    paramKPPService.uauthSession = paramAuthService;
    return paramAuthService;
  }

  public static AuthService getLocalAuthService(KPPService paramKPPService) {
    return paramKPPService.localAuthService;
  }

  public static void startInit(KPPService paramKPPService, KPPSdkInitCallback2 paramKPPSdkInitCallback2) {
    paramKPPService.initAsync(paramKPPSdkInitCallback2);
  }

  public static void logoutOf(KPPService paramKPPService) {
    paramKPPService.logout();
  }

  /**
   * Same as logoutOf, then releases the native DKF layer.
   */
  public static void logoutAndRelease(KPPService paramKPPService) {
    paramKPPService.logout();
    DkfBase.release();
  }

  /**
   * Returns true or throws; a failed parse, chain check or native install surfaces as the
   * KPPException from verifyCertChain.
   */
  public static boolean installCertChain(KPPService paramKPPService, String[] paramArrayOfString)
      throws KPPException {
    paramKPPService.verifyCertChain(paramArrayOfString);
    return true;
  }

  public static DataReceiver getDataReceiver(KPPService paramKPPService) {
    return paramKPPService.dataReceiver;
  }

  public static String setClientId(KPPService paramKPPService, String paramString) {
    paramKPPService.clientId = paramString;
    return paramString;
  }

  public static String getClientId(KPPService paramKPPService) {
    return paramKPPService.clientId;
  }

  public static ScanRecordCache setScanRecordCache(KPPService paramKPPService,
      ScanRecordCache paramScanRecordCache) {
    paramKPPService.scanRecordCache = paramScanRecordCache;
    return paramScanRecordCache;
  }

  public static ScanRecordCache getScanRecordCache(KPPService paramKPPService) {
    return paramKPPService.scanRecordCache;
  }

  public static TaskManager getTaskManager(KPPService paramKPPService) {
    return paramKPPService.taskManager;
  }

  public static TaskManager setTaskManager(KPPService paramKPPService, TaskManager paramTaskManager) {
    paramKPPService.taskManager = paramTaskManager;
    return paramTaskManager;
  }

  public static String setAuthType(KPPService paramKPPService, String paramString) {
    paramKPPService.authType = paramString;
    return paramString;
  }

  public static String getAuthType(KPPService paramKPPService) {
    return paramKPPService.authType;
  }

  /**
   * Returns its flag unchanged and ignores the service argument.
   */
  public static boolean passFlag(KPPService paramKPPService, boolean paramBoolean) {
    return paramBoolean;
  }

  public static DkdInterface getDkdInterface(KPPService paramKPPService) {
    return paramKPPService.dkdInterface;
  }

  @Override
  public void onCreate() {
    Log.d(TAG, "create service");
    super.onCreate();
    // Needs the application context, so it is built here rather than at field initialization.
    this.localAuthService = new AuthServiceImpl(getApplicationContext());
  }

  public IBinder onBind(Intent intent) {
    Log.d(TAG, "bind service");
    return this.binder;
  }

  /**
   * START_STICKY asks the system to recreate the service after it is killed, with a null intent.
   */
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d(TAG, "start service");
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    // On teardown, if the key manager has a remote BLE wake service, it is asked to start wake-up;
    // a RemoteException is ignored so destruction continues.
    if (this.keyManager != null) {
      this.logger.logDebugMessage(TAG, "Kpp service is destroy");
      KeyManager localKeyManager = this.keyManager;
      if (localKeyManager.remoteService != null) {
        try {
          localKeyManager.service.logger.logDebugMessage(KeyManager.TAG, "Start scan");
          localKeyManager.remoteService.startWakeUp();
        } catch (RemoteException localRemoteException) {
        }
      }
    }
    super.onDestroy();
  }

  public void setLogCallback(BleWakeCallback paramLogCallback) {
    // Wraps the client callback in a LogForwarder and keeps the old enabled flag.
    this.logger = new SwitchableLogger(new LogForwarder(paramLogCallback), this.logger.enabled);
    this.logHolder.value = this.logger;
    // The sink reads KPPService.this.logger on every call, so later logger replacements take
    // effect without reinstalling the sink, and nothing is forwarded while logging is disabled.
    LogRouter.sink = new LogRouter.Sink() {
      @Override
      public void log(String tag, String msg) {
        SwitchableLogger current;
        if ((current = KPPService.this.logger).enabled) {
          current.delegate.log(tag, msg);
        }
      }
    };
    SwitchableLogger localLogger;
    // Routes the global Logger through this service's logger.
    if ((localLogger = this.logger) == null) {
      Logger.logger = Logger.defaultLogger;
    } else {
      Logger.logger = localLogger;
    }
  }

  public void setDkdInterface(DkdInterface paramDkdInterface) {
    this.dkdInterface = paramDkdInterface;
  }

  public void setDataReceiver(DataReceiver paramDataReceiver) {
    this.dataReceiver = paramDataReceiver;
  }

  public void login(Context context, final String userId, final String mobile,
      final AuthCallback paramAuthCallback) {
    try {
      // Identity is stored in fields, the per-user DKD store and shared preferences before the
      // empty check, and dkdStore must already be set or the outer catch reports UAUTH_ERROR.
      this.userId = userId;
      this.mobile = mobile;
      this.dkdStore.openUser(userId);
      this.dkdStore.putPrefString("userId", userId);
      ByteUtils.putPreference("userId", userId);
      ByteUtils.putPreference("mobile", mobile);
      // An empty or null userId fails at once with UID_IS_NULL and starts no asynchronous work.
      if (TextUtils.isEmpty(userId)) {
        this.logger.logErrorMessage(TAG, "login fail:userId is null");
        paramAuthCallback.onFailure(KPPException.UID_IS_NULL, "userId is null");
        return;
      }
      // Initialise the crypto layer on the auth manager's queue, then prepare the user.
      AuthManager localAuthManager = this.credentialHelper;
      // The current auth session, which may still be null, is handed to the auth manager for the
      // initializer and later credential calls.
      Application localApplication = getApplication();
      AuthService localAuthService = this.uauthSession;
      localAuthManager.uauthClient = localAuthService;
      Promise localPromise = new Promise<>();
      // The adapter settles localPromise when the initializer finishes on the queue, and the chain
      // below waits on it.
      localAuthManager.taskQueue.execute(
          new UAuthInitializer(localAuthManager, localApplication, localAuthService),
          new ResultCallbackAdapter(localAuthManager, localPromise));
      // thenCompose waits for the promise returned by prepareUser, so the key manager is updated
      // only once the user is prepared.
      localPromise.thenCompose(
          new Mapper() {
            @Override
            public Object onSuccess(Object paramAnonymousObject) throws Exception {
              return KPPService.this.credentialHelper.prepareUser(userId);
            }
          }

      ).then(new Mapper() {
        @Override
        public Object onSuccess(Object paramAnonymousObject) throws Exception {
          // Marks the key manager logged in and mirrors the identity into the remote wake service;
          // a RemoteException there is ignored so login can still succeed.
          KeyManager localKeyManager = KPPService.this.keyManager;
          localKeyManager.loggedIn = true;
          localKeyManager.userId = userId;
          localKeyManager.mobile = mobile;
          BleWakeService localBleWakeService;
          if ((localBleWakeService = localKeyManager.remoteService) != null) {
            try {
              localBleWakeService.setUser(userId, mobile);
            } catch (RemoteException localRemoteException) {
            }
          }
          return null;
        }
      }

      ).subscribe(new VoidCallback() {
        @Override
        public void onSuccess() {
          try {
            logger.logDebugMessage(TAG, "Login success");
            paramAuthCallback.onSuccess();
          } catch (RemoteException localRemoteException) {
            localRemoteException.printStackTrace();
          }
        }

        @Override
        public void onFailure(Exception paramAnonymousException) {
          try {
            // A KPPException keeps its own code and description; any other failure is reported as
            // UAUTH_ERROR with its message.
            if ((paramAnonymousException instanceof KPPException)) {
              paramAuthCallback.onFailure(((KPPException) paramAnonymousException).getCode(),
                  ((KPPException) paramAnonymousException).getDescription());
            } else {
              paramAuthCallback.onFailure(KPPException.UAUTH_ERROR, paramAnonymousException.getMessage());
            }
          } catch (RemoteException localRemoteException) {
            localRemoteException.printStackTrace();
          }
        }
      });
    } catch (Exception localException) {
      // Catches failures thrown synchronously while starting the login, such as an unset dkdStore.
      localException.printStackTrace();
      try {
        paramAuthCallback.onFailure(KPPException.UAUTH_ERROR, localException.getMessage());
      } catch (RemoteException localRemoteException) {
      }
    }
  }

  public void setAuthenticator(AuthService paramAuthService, final UAuthApi.AuthenticatorType paramAuthenticatorType,
      boolean enable, final AuthenticateCallback2 paramAuthenticateCallback2) {
    // Disabling works even when nothing is bound: an unbound authenticator reports success with no
    // other change.
    if (!enable) {
      try {
        if (!isCredentialBound(paramAuthenticatorType)) {
          paramAuthenticateCallback2.onSuccess();
          return;
        }
        // Once the uauth binding is gone, the stored DKD records for that authenticator under the
        // current user are removed too; if removal fails, onAuthError is reported and local
        // records stay.
        if (removeCredentialBinding(paramAuthenticatorType)) {
          removeDkdRecords(this.userId, paramAuthenticatorType);
          paramAuthenticateCallback2.onSuccess();
          return;
        }
        paramAuthenticateCallback2.onAuthError(KPPException.UAUTH_ERROR, "Remove key from uauth failed");
        return;
      } catch (RemoteException localRemoteException) {
        return;
      }
    }
    // Enabling only needs work when the auth manager says this authenticator needs a certificate;
    // otherwise success is reported at once.
    if (this.credentialHelper.needsCertificate(paramAuthenticatorType)) {
      this.credentialHelper.bindDevice(paramAuthService, this.clientId,
          this.mobile, "", paramAuthenticatorType).thenCompose(
          new Mapper() {
            @Override
            public Object onSuccess(Object paramAnonymousObject) throws Exception {
              // bindDevice resolves with the DKD id; the authenticator name is recorded as the
              // service's authType before the app is asked for the DKD cert.
              String dkdId = (String) paramAnonymousObject;
              Promise localPromise = new Promise<>();
              KPPService.setAuthType(KPPService.this, paramAuthenticatorType.name());
              logger.logDebugMessage(TAG, "Waiting for App get DKD cert");
              // The app's DkdInterface fetches the cert for this id, and DkdCertInstallCallback
              // settles localPromise when it is done.
              KPPService.getDkdInterface(KPPService.this)
                  .connect(dkdId, new DkdCertInstallCallback(KPPService.this, localPromise));
              // Returning the pending promise makes the subscribe below wait until the cert
              // install callback settles it.
              return localPromise;
            }
          }
      ).subscribe(new VoidCallback() {
        @Override
        public void onSuccess() {
          try {
            logger.logDebugMessage(TAG, "SetAuthenticator success");
            paramAuthenticateCallback2.onSuccess();
          } catch (RemoteException localRemoteException) {
          }
        }

        @Override
        public void onFailure(Exception paramAnonymousException) {
          try {
            if ((paramAnonymousException instanceof KPPException)) {
              paramAuthenticateCallback2.onAuthError(((KPPException) paramAnonymousException)
                  .getCode(), ((KPPException) paramAnonymousException).getDescription());
            } else {
              paramAuthenticateCallback2.onAuthError(KPPException.UAUTH_ERROR, paramAnonymousException.getMessage());
            }
            logger.logErrorMessage(TAG, "SetAuthenticator failed" + paramAnonymousException.getMessage());
          } catch (RemoteException localRemoteException) {
          }
        }
      });
    } else {
      try {
        paramAuthenticateCallback2.onSuccess();
      } catch (RemoteException localRemoteException) {
      }
    }
  }

  public void generateRevokeRequest(Context context, String id, int authenticator,
      final DkRevokeReqCallback paramDkRevokeReqCallback) {
    try {
      // Accepted values are -1 to 2: -1 uses the stored auth_type, 0 to 2 index the first three
      // AuthenticatorType constants.
      if (authenticator > 2 || authenticator < -1) {
        paramDkRevokeReqCallback.onRevokeFailed(new KPPException(KPPException.REVOKE_TYPE_ERROR, "Invalid type"));
        return;
      }
      UAuthApi.AuthenticatorType type = null;
      // With -1, a missing or empty auth_type fails as an invalid type; an unknown name makes
      // valueOf throw, which the outer catch reports as REVOKE_SIGN_FAILED.
      if (authenticator == -1) {
        String authType = readAuthType();
        if (!TextUtils.isEmpty(authType)) {
          type = UAuthApi.AuthenticatorType.valueOf(authType);
        } else {
          paramDkRevokeReqCallback.onRevokeFailed(new KPPException(KPPException.REVOKE_TYPE_ERROR, "Invalid type"));
          return;
        }
      } else {
        type = UAuthApi.AuthenticatorType.values()[authenticator];
      }

      // An authenticator that still needs a certificate cannot sign, so the caller is told to
      // rebind first.
      if (this.credentialHelper.needsCertificate(type)) {
        paramDkRevokeReqCallback.onRevokeFailed(new KPPException(KPPException.REVOKE_NEED_UPDATE_DKD, "need to rebind user credential!"));
        return;
      }
      // The counter is read from this user's preferences, incremented and committed synchronously
      // before signing; for example a stored 4 becomes 5, is saved as 5, and the request carries
      // count 5.
      this.dkCount = this.dkdStore.prefs.getInt("DKCount", 0);
      this.dkCount = (1 + this.dkCount);
      SharedPreferences.Editor localEditor = this.dkdStore.prefs.edit();
      localEditor.putInt("DKCount", this.dkCount);
      localEditor.commit();
      Log.e(TAG, "revoke_count\t" + this.dkCount);
      JSONObject localJSONObject = new JSONObject();
      try {
        localJSONObject.put("id", id);
        localJSONObject.put("count", this.dkCount);
      } catch (JSONException localJSONException) {
        localJSONException.printStackTrace();
        paramDkRevokeReqCallback.onRevokeFailed(new KPPException(KPPException.REVOKE_SIGN_FAILED, "revoke failed!"));
      }

      // Signs the JSON text of id and count through the auth session for scene 2 with the chosen
      // authenticator; uauthSession must be non-null here.
      this.uauthSession.authenticate(String.valueOf(localJSONObject), 2, type, new BindingCallback() {
        @Override
        public void onComplete(int result, String resultData, String sign) {
          try {
            // Result 0 means success: the returned data must be JSON, which gets userId and
            // device_id from preferences added before it goes to the caller; a JSON parse error
            // becomes REVOKE_SIGN_FAILED.
            if (result == 0) {
              JSONObject resultRevoke = new JSONObject(resultData);
              resultRevoke.put("userId", ByteUtils.getPreference("userId"));
              resultRevoke.put("deviceId", ByteUtils.getPreference("device_id"));
              paramDkRevokeReqCallback.onRevokeRequested(String.valueOf(resultRevoke));
            } else {
              logger.logErrorMessage(TAG, String.format("Generate revoke request, uauth fail: 0x%x", result));
              paramDkRevokeReqCallback.onRevokeFailed(new KPPException(KPPException.REVOKE_SIGN_FAILED, "revoke failed!"));
            }
          } catch (Exception e) {
            try {
              paramDkRevokeReqCallback.onRevokeFailed(new KPPException(KPPException.REVOKE_SIGN_FAILED, "revoke failed!"));
            } catch (RemoteException e1) {
            }
          }
        }
      });
    } catch (Exception localException1) {
      this.logger.logErrorMessage(TAG,
          ErrorCallbacks.newStringBuilder("generate revoke request fail").append(localException1.getMessage()).toString());
      try {
        paramDkRevokeReqCallback.onRevokeFailed(new KPPException(KPPException.REVOKE_SIGN_FAILED, localException1.getMessage()));
      } catch (RemoteException localRemoteException1) {
      }
    }
  }

  public void generateShareRequest(Context context, final String vin, long beginTime, long endTime, long permission, final String sharedMobile, final int times, final int authenticator, final DkShareReqCallback paramDkShareReqCallback) {
    try {
      // The VIN must be exactly 17 characters; a null vin throws and the outer catch reports
      // SHARED_SIGN_FAILED.
      if (vin.length() != 17) {
        paramDkShareReqCallback.onShareFailed(new KPPException(KPPException.SHARED_VIN_LENGTH_ERROR, "vin length error"));
        return;
      }
      // Same authenticator range as revoke: -1 to 2, with -1 meaning the stored auth_type.
      if (authenticator > 2 || authenticator < -1) {
        paramDkShareReqCallback.onShareFailed(new KPPException(KPPException.SHARED_TYPE_ERROR, "Invalid type"));
        return;
      }
      UAuthApi.AuthenticatorType type = null;
      // Here an unknown stored name is caught locally and reported as SHARED_TYPE_ERROR rather
      // than a signing failure.
      if (authenticator != -1) {
        type = UAuthApi.AuthenticatorType.values()[authenticator];
      } else {
        try {
          String authType = readAuthType();
          if (!TextUtils.isEmpty(authType)) {
            type = UAuthApi.AuthenticatorType.valueOf(authType);
          } else {
            paramDkShareReqCallback.onShareFailed(new KPPException(KPPException.SHARED_TYPE_ERROR, "Invalid type"));
            return;
          }
          this.logger.logErrorMessage(TAG, "auth type is: " + authType);
        } catch (Exception localException) {
          localException.printStackTrace();
          paramDkShareReqCallback.onShareFailed(new KPPException(KPPException.SHARED_TYPE_ERROR, "Invalid type"));
          return;
        }
      }

      if (this.credentialHelper.needsCertificate(type)) {
        paramDkShareReqCallback.onShareFailed(new KPPException(KPPException.SHARED_NEED_UPDATE_DKD, "need to rebind user credential!"));
        return;
      }
      // Share and revoke share the same "DKCount" counter, so each request of either kind gets a
      // higher count than the last.
      this.dkCount = this.dkdStore.prefs.getInt("DKCount", 0);
      this.dkCount = (1 + this.dkCount);
      SharedPreferences.Editor localEditor = this.dkdStore.prefs.edit();
      localEditor.putInt("DKCount", this.dkCount);
      localEditor.commit();
      Log.e(TAG, "share_count\t" + this.dkCount);
      JSONObject localJSONObject = new JSONObject();
      localJSONObject.put("beginTime", beginTime);
      localJSONObject.put("endTime", endTime);
      localJSONObject.put("permission", permission);
      localJSONObject.put("sharedMobile", sharedMobile);
      localJSONObject.put("times", times);
      localJSONObject.put("vin", vin);
      localJSONObject.put("count", this.dkCount);

      // Signs the JSON of times, permission, share target, VIN and count through the auth session
      // for scene 2.
      this.uauthSession.authenticate(String.valueOf(localJSONObject), 2, type, new BindingCallback() {
        @Override
        public void onComplete(int result, String resultData, String sign) {
          try {
            // On result 0 the signed data is parsed as JSON and userId and device_id from
            // preferences are added; any other result becomes SHARED_SIGN_FAILED with the result
            // code in its text.
            if (result == 0) {
              JSONObject resultShare = new JSONObject(resultData);
              resultShare.put("userId", ByteUtils.getPreference("userId"));
              resultShare.put("deviceId", ByteUtils.getPreference("device_id"));
              logger.logInfoMessage(TAG, "In share, device id is: " + ByteUtils.getPreference("device_id"));
              paramDkShareReqCallback.onShareRequested(String.valueOf(resultShare));
            } else {
              paramDkShareReqCallback.onShareFailed(new KPPException(KPPException.SHARED_SIGN_FAILED, "uauth error: 0x%x " + result));
              logger.logErrorMessage(TAG, "authenticate failed: 0x%x" + result);
            }
          } catch (Exception e) {
            logger.logErrorMessage(TAG, ErrorCallbacks.newStringBuilder("Generate share request fail").append(e.getMessage()).toString());
            try {
              paramDkShareReqCallback.onShareFailed(new KPPException(KPPException.SHARED_SIGN_FAILED, "uauth error: 0x%x " + result));
            } catch (RemoteException localRemoteException) {
            }
          }
        }
      });
    } catch (Exception localException1) {
      this.logger.logErrorMessage(TAG,
          ErrorCallbacks.newStringBuilder("Generate share request fail").append(localException1.getMessage()).toString());
      try {
        paramDkShareReqCallback.onShareFailed(new KPPException(KPPException.SHARED_SIGN_FAILED, localException1.getMessage()));
      } catch (RemoteException localRemoteException1) {
      }
    }
  }

  /**
   * Checks scene 2 through the auth manager's client, which login sets; before login it may be
   * null.
   */
  public boolean isCredentialBound(UAuthApi.AuthenticatorType paramAuthenticatorType) {
    return this.credentialHelper.uauthClient.isCredentialBound(paramAuthenticatorType, 2);
  }

  public boolean removeCredentialBinding(UAuthApi.AuthenticatorType paramAuthenticatorType) {
    return this.credentialHelper.uauthClient.removeCredentialBinding(paramAuthenticatorType, 2);
  }

  /**
   * Opens a fresh DkdStore for the given user instead of using this.dkdStore, then drops the keys
   * stored under the authenticator's name.
   */
  public void removeDkdRecords(String userId, UAuthApi.AuthenticatorType paramAuthenticatorType) {
    DkdStore localDkdStore = new DkdStore();
    localDkdStore.setContext(getApplication());
    localDkdStore.openUser(userId);
    localDkdStore.removeInvalidKeys(paramAuthenticatorType.name());
  }

  public void updateDkList(KPPUpdateDkListCallback paramKPPUpdateDkListCallback) {
    try {
      // The updating flag is raised before the update starts so isDkListUpdating reports true at
      // once.
      setDkListUpdating(true);
      this.authType = this.dkdStore.prefs.getString("auth_type", null);
      // The DKD cert comes from the auth type stored in preferences, which also refreshes the
      // authType field.
      this.dkListManager.startUpdate(this.dkdStore.getDkdCert(this.authType), paramKPPUpdateDkListCallback);
    } catch (Exception localException) {
      try {
        this.logger.logErrorMessage(TAG, "Update DK list failed" + localException.getMessage());
        // Any failure while starting the update, including an unset dkdStore or dkListManager,
        // reaches the caller as error 3001001.
        paramKPPUpdateDkListCallback.onUpdateError(new KPPException(3001001, localException.getMessage()));
      } catch (RemoteException localRemoteException) {
        localRemoteException.printStackTrace();
      }
    }
  }

  public void setDeviceLink(DeviceLink paramDeviceLink) {
    // The instruction manager and the session handler share the same link; sessionHandler must
    // already exist.
    this.instructionManager.device = paramDeviceLink;
    this.sessionHandler.deviceLink = paramDeviceLink;
  }

  public void addTask(Task paramTask) {
    this.taskManager.addTask(paramTask);
  }

  public void cacheResponse(byte[] paramArrayOfByte) {
    this.instructionManager.onInstructionResponse(paramArrayOfByte);
  }

  public void handleBleData(byte[] paramArrayOfByte) {
    this.sessionHandler.onBleData(paramArrayOfByte);
  }

  public void onBleEvent(String paramString, BleEventInterface.State paramState,
      KPPException paramKPPException) {
    BleEventInterface localBleEventInterface;
    // Forwarded only if the key manager has an event listener; keyManager itself must be set.
    if ((localBleEventInterface = this.keyManager.bleEventInterface) != null) {
      localBleEventInterface.onBleEvent(paramString, paramState, paramKPPException);
    }
  }

  public void connectSecureSession() {
    DorleTecManager localDorleTecManager;
    if ((localDorleTecManager = this.sessionHandler) != null) {
      localDorleTecManager.connectSecureSession();
    }
  }

  public void reportDkListError(KPPException paramKPPException) {
    this.dkListManager.reportError(paramKPPException);
  }

  public void sendForwardData(String paramString) {
    this.instructionManager.sendForwardData(paramString);
  }

  /**
   * Returns null rather than throwing when the store or its preferences are unavailable, so
   * callers treat that like a missing type.
   */
  public String readAuthType() {
    try {
      return this.dkdStore.prefs.getString("auth_type", null);
    } catch (Exception localException) {
      this.logger.logErrorMessage(TAG,
          ErrorCallbacks.newStringBuilder("Get auth type failed").append(localException.getMessage()).toString());
      return null;
    }
  }

  /**
   * Returns null on any store failure, the same as for a missing hash.
   */
  public String getDkdHash(String paramString) {
    try {
      return this.dkdStore.getHash(paramString);
    } catch (Exception localException) {
      this.logger.logErrorMessage(TAG,
          ErrorCallbacks.newStringBuilder("Get dkd hash failed").append(localException.getMessage()).toString());
      return null;
    }
  }

  public void clearTasks() {
    this.taskManager.clear();
  }

  public void stopSecureSession() {
    this.sessionHandler.destroySecureSession(false);
  }

  /**
   * Overwrites any earlier record for the same vehicle id and writes the cache out at once.
   */
  public void putScanRecord(String vehicleId, String mac, String bluetoothName) {
    ScanRecordCache localScanRecordCache = this.scanRecordCache;
    localScanRecordCache.records.put(vehicleId, new ScanRecord(mac, bluetoothName));
    localScanRecordCache.save();
  }

  public boolean hasScanRecord(String paramString) {
    return this.scanRecordCache.records.containsKey(paramString);
  }

  public ScanRecord getScanRecord(String paramString) {
    return this.scanRecordCache.records.get(paramString);
  }

  /**
   * Removes the entry and saves even if the id was absent.
   */
  public void removeScanRecord(String paramString) {
    ScanRecordCache localScanRecordCache = this.scanRecordCache;
    localScanRecordCache.records.remove(paramString);
    localScanRecordCache.save();
  }

  public void initSession() {
    // Lazy and idempotent: a handler is built only once and reused until releaseSession clears it.
    if (this.sessionHandler == null) {
      this.sessionHandler =
          new DorleTecManager(this, this.uauthSession, new DkfWrapper(this.credentialHelper));
    }
  }

  /**
   * Only drops the reference; the next initSession builds a new handler with the then-current auth
   * session.
   */
  public void releaseSession() {
    this.sessionHandler = null;
  }

  public boolean isSessionActive() {
    return this.sessionHandler.isSecureSessionReady();
  }

  /**
   * Any exception, including a missing session handler, is reported as no pending operation.
   */
  public boolean hasPendingOperation() {
    try {
      return this.sessionHandler.hasPendingOperation();
    } catch (Exception localException) {
      return false;
    }
  }

  public void handleSessionError(KPPException paramKPPException) {
    this.sessionHandler.onOperationError(paramKPPException);
  }

  public void removeUserData(String paramString) {
    try {
      // Logs out first so the user's identity and key manager state are cleared before the stored
      // data goes.
      logout();
      DkdStore localDkdStore = new DkdStore();
      localDkdStore.setContext(getApplicationContext());
      localDkdStore.openUser(paramString);
      // Each scene entry is "<authenticator type>,<scene id>".
      for (String scene : localDkdStore.prefs.getStringSet("scenes", new HashSet<String>())) {
        String[] parts = scene.split(",");
        UAuthApi.removeUserCredentialBinding(UAuthApi.AuthenticatorType.valueOf(parts[0]),
            Integer.parseInt(parts[1]));
      }
      // Chain layout: a count byte, then for each DKD its 4-byte length followed by its bytes.
      byte count = 0;
      ArrayList<Byte> chain = new ArrayList<>();
      chain.add(Byte.valueOf(count));
      // Walks the first three authenticator types and appends each stored DKD hash decoded from
      // hex; a type with no hash adds nothing.
      for (int i = 0; i < 3; i++) {
        String hash = localDkdStore.getHash(UAuthApi.AuthenticatorType.values()[i].name());
        byte[] dkd;
        // For example, two 32-byte hashes give a 73-byte chain: the count byte 2, then two blocks
        // of 4 length bytes plus 32 data bytes.
        if (hash == null) {
          dkd = null;
        } else {
          dkd = HexUtil.fromHex(hash.toCharArray());
        }
        if (dkd != null) {
          count++;
          byte[] length = ByteUtils.intToBytes(dkd.length);
          for (int j = 0; j < 4; j++) {
            chain.add(Byte.valueOf(length[j]));
          }
          for (int j = 0; j < dkd.length; j++) {
            chain.add(Byte.valueOf(dkd[j]));
          }
        }
      }
      // The count is known only after the loop, so the placeholder at index 0 is overwritten here.
      chain.set(0, count);
      byte[] chainBytes = new byte[chain.size()];
      for (int i = 0; i < chain.size(); i++) {
        chainBytes[i] = chain.get(i);
      }
      this.logger.logInfoMessage(TAG, "dkd chain is: " + HexUtil.toHex(chainBytes));
      // The native layer removes device data for the listed DKDs before the user's preferences and
      // the dkdMap.txt file are deleted.
      DkfBase.deviceDataRemove(chainBytes);
      localDkdStore.prefs.edit().clear().commit();
      localDkdStore.deleteFile("dkdMap.txt");
    } catch (Exception localException) {
      // Any failure is only logged and skips the remaining steps, so partly removed data is
      // possible.
      this.logger.logErrorMessage(TAG, localException.getMessage());
    }
  }

  public void notifyBleEvent(String paramString, BleEventInterface.State paramState, boolean paramBoolean) {
    this.keyManager.onBleEventChanged(paramString, paramState, paramBoolean);
  }

  public void handleKeyReset() {
    this.keyManager.handleKeyReset();
  }

  public boolean isBleReady() {
    return this.keyManager.isConnected(getApplication());
  }

  public void reconnect(String paramString) {
    this.keyManager.reconnect(paramString);
  }

  public void setBuildingSecureSession(boolean paramBoolean) {
    this.sessionHandler.secureSession.setBuildingSecureSession(paramBoolean);
  }

  public void setHasOperation(boolean paramBoolean) {
    this.sessionHandler.secureSession.setHasOperation(paramBoolean);
  }

  /**
   * Clears the vehicle-init flag and cancels any pending init retry on the session's handler;
   * without a session the exception is ignored.
   */
  public void resetVehicleInit() {
    try {
      DorleTecManager localDorleTecManager = this.sessionHandler;
      localDorleTecManager.secureSession.setVehicleInit(false);
      localDorleTecManager.handler.removeCallbacks(localDorleTecManager.vehicleInitRetryTask);
    } catch (Exception localException) {
    }
  }

  /**
   * dkListManager must be set; updateDkList raises this flag before starting an update.
   */
  public void setDkListUpdating(boolean paramBoolean) {
    this.dkListManager.updating = paramBoolean;
  }

  public boolean isDkListUpdating() {
    return this.dkListManager.updating;
  }

  /**
   * A null argument is passed straight to the instruction manager's vehicle-info forward.
   */
  public void requestInstructionList() {
    this.instructionManager.forwardVehicleInfo(null);
  }

  public void clearInstructionDeviceLink() {
    InstructionManager localInstructionManager;
    if ((localInstructionManager = this.instructionManager) != null) {
      localInstructionManager.device = null;
    }
  }

  /**
   * Building the Promise with the resolver starts initialization; the promise object is not kept,
   * so results reach only the callback.
   */
  public final void initAsync(KPPSdkInitCallback2 paramKPPSdkInitCallback2) {
    new Promise<>(new SdkInitResolver(this, paramKPPSdkInitCallback2));
  }

  public final void logout() {
    // Clears identity both in fields and in shared preferences, so share and revoke read null
    // userId until the next login.
    this.userId = null;
    this.mobile = null;
    ByteUtils.putPreference("userId", null);
    ByteUtils.putPreference("mobile", null);
    this.keyManager.clearUser(getApplication());
    // Only a currently connected device is disconnected, with no completion callback.
    if (this.keyManager.getConnectedDevice() != null) {
      KeyManager localKeyManager = this.keyManager;
      localKeyManager.disconnect(localKeyManager.getConnectedDevice(), null);
    }
    // Resets the auth manager's queue state so the next login can run its initialization again.
    this.credentialHelper.taskQueue.setFinished(false);
    InstructionManager localInstructionManager = this.instructionManager;
    Handler localHandler = localInstructionManager.handler;
    Runnable localRunnable;
    // Stops the instruction manager's periodic forwarding if both its handler and task exist.
    if (localHandler != null && (localRunnable = localInstructionManager.periodicForwardTask) != null) {
      localHandler.removeCallbacks(localRunnable);
    }
  }

  public final boolean verifyCertChain(String[] paramArrayOfString)
      throws KPPException {
    // Each entry is a Base64 X.509 certificate; any entry that fails to decode or parse aborts
    // with PARSE_CA_ERROR.
    X509Certificate[] arrayOfX509Certificate = new X509Certificate[paramArrayOfString.length];
    for (int i = 0; i < paramArrayOfString.length; i++) {
      try {
        CertificateFactory localCertificateFactory = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream localByteArrayInputStream =
            new ByteArrayInputStream(Base64.decode(paramArrayOfString[i], Base64.DEFAULT));
        arrayOfX509Certificate[i] =
            ((X509Certificate) localCertificateFactory.generateCertificate(localByteArrayInputStream));
      } catch (Exception localException1) {
        this.logger.logDebugMessage(TAG, ErrorCallbacks.newStringBuilder("Cert list trust fail!").append(localException1.getMessage()).toString());
        throw new KPPException(KPPException.PARSE_CA_ERROR, "root ca invalid");
      }
    }
    this.logger.logDebugMessage(TAG, "Cert list trust success!");
    try {
      // Each certificate must be signed by the next one in the list.
      int i = paramArrayOfString.length - 2;
      // For three certificates, i starts at 1: cert 1 is checked with cert 2's key, then cert 0
      // with cert 1's key; each checked certificate must also be valid now, else VERIFY_CA_ERROR.
      while (i >= 0) {
        arrayOfX509Certificate[i].verify(arrayOfX509Certificate[(i + 1)].getPublicKey());
        arrayOfX509Certificate[i].checkValidity(new Date());
        i--;
      }
    } catch (Exception localException2) {
      this.logger.logDebugMessage(TAG, ErrorCallbacks.newStringBuilder("Cert list trust fail!").append(localException2.getMessage()).toString());
      throw new KPPException(KPPException.VERIFY_CA_ERROR, "root ca invalid");
    }
    try {
      // Only the first certificate's public key, in encoded form, goes to the native layer; a
      // native KppException becomes INSTALL_CA_ERROR.
      DkfBase.kssInstall(arrayOfX509Certificate[0].getPublicKey().getEncoded());
      this.logger.logInfoMessage(TAG, "Native install kss cert success");
    } catch (KppException localKppException) {
      this.logger.logErrorMessage(TAG,
          ErrorCallbacks.newStringBuilder("Native install kss cert fail with code:").append(localKppException.getCode()).append("\t").append(localKppException.getMessage()).toString());
      throw new KPPException(KPPException.INSTALL_CA_ERROR, "root ca invalid");
    }
    return true;
  }

}
