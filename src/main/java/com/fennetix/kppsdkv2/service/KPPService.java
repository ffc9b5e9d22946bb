package com.fennetix.kppsdkv2.service;

import app.telteno.ByteUtils;
import app.transport.util.HexUtil;
import sdk.kpp.common.util.tools.LogRouter;
import kpp.ipc.AuthCallback;
import kpp.ipc.AuthenticateCallback2;
import kpp.ipc.BleWakeService;
import kpp.ipc.DisconnectCallback;
import kpp.ipc.DkRevokeReqCallback;
import kpp.ipc.DkShareReqCallback;
import kpp.ipc.DkdInterface;
import kpp.ipc.Holder;
import kpp.ipc.KPPSdkInitCallback2;
import kpp.ipc.KPPUpdateDkListCallback;
import kpp.ipc.BleWakeCallback;
import kpp.ipc.RequestInstructionListCallback;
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
import app.task.TaskWorker;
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

public class KPPService extends Service {

  public static final String TAG = "KPPService";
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

    @Override
    public void logAssertMessage(String tag, String msg) {
      Log.i(tag, msg);
    }
  };
  public DorleTecManager sessionHandler;
  public KeyManager keyManager;
  public InstructionManager bleHandler = new InstructionManager(this);
  public AuthManager credentialHelper = new AuthManager();
  public DkdStore preferences;
  public DkListManager dkListManager;
  public DkdInterface authCallback;
  public TaskManager certStore;
  public String clientId;
  public String authType;
  public String userId;
  public String mobile;
  public ScanRecordCache keyStore;
  public DataReceiver statusListener;
  public SwitchableLogger logger = new SwitchableLogger(DEFAULT_LOGGER);
  public final Holder<LogInterface> logHolder = new Holder<>(DEFAULT_LOGGER);
  public AuthService uauthSession = null;
  public AuthService secureChannel;
  public int dkCount = 0;
  public final Binder binder = new KppManagerStubImpl(this);
  public final Mutex taskRunner = new Mutex();

  public static AuthService getUauthSession(KPPService paramKPPService) {
    return paramKPPService.uauthSession;
  }

  public static AuthService setUauthSession(KPPService paramKPPService, AuthService paramAuthService) {
    paramKPPService.uauthSession = paramAuthService;
    return paramAuthService;
  }

  public static AuthService getSecureChannel(KPPService paramKPPService) {
    return paramKPPService.secureChannel;
  }

  public static void startInit(KPPService paramKPPService, KPPSdkInitCallback2 paramKPPSdkInitCallback2) {
    paramKPPService.initAsync(paramKPPSdkInitCallback2);
  }

  public static void logoutOf(KPPService paramKPPService) {
    paramKPPService.logout();
  }

  public static void logoutAndRelease(KPPService paramKPPService) {
    paramKPPService.logout();
    DkfBase.release();
  }

  public static boolean installCertChain(KPPService paramKPPService, String[] paramArrayOfString)
      throws KPPException {
    paramKPPService.verifyCertChain(paramArrayOfString);
    return true;
  }

  public static DataReceiver getStatusListener(KPPService paramKPPService) {
    return paramKPPService.statusListener;
  }

  public static String setClientId(KPPService paramKPPService, String paramString) {
    paramKPPService.clientId = paramString;
    return paramString;
  }

  public static String getClientId(KPPService paramKPPService) {
    return paramKPPService.clientId;
  }

  public static ScanRecordCache setKeyStore(KPPService paramKPPService,
      ScanRecordCache paramScanRecordCache) {
    paramKPPService.keyStore = paramScanRecordCache;
    return paramScanRecordCache;
  }

  public static ScanRecordCache getKeyStore(KPPService paramKPPService) {
    return paramKPPService.keyStore;
  }

  public static TaskManager getCertStore(KPPService paramKPPService) {
    return paramKPPService.certStore;
  }

  public static TaskManager setCertStore(KPPService paramKPPService, TaskManager paramTaskManager) {
    paramKPPService.certStore = paramTaskManager;
    return paramTaskManager;
  }

  public static TaskWorker passTaskWorker(KPPService paramKPPService, TaskWorker paramTaskWorker) {
    return paramTaskWorker;
  }

  public static String setAuthType(KPPService paramKPPService, String paramString) {
    paramKPPService.authType = paramString;
    return paramString;
  }

  public static String getAuthType(KPPService paramKPPService) {
    return paramKPPService.authType;
  }

  public static boolean passFlag(KPPService paramKPPService, boolean paramBoolean) {
    return paramBoolean;
  }

  public static DkdInterface getAuthCallback(KPPService paramKPPService) {
    return paramKPPService.authCallback;
  }

  @Override
  public void onCreate() {
    Log.d(TAG, "create service");
    super.onCreate();
    this.secureChannel = new AuthServiceImpl(getApplicationContext());
  }

  public IBinder onBind(Intent paramIntent) {
    Log.d(TAG, "bind service");
    return this.binder;
  }

  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
    Log.d(TAG, "start service");
    return 1;
  }

  @Override
  public void onDestroy() {
    if (this.keyManager != null) {
      this.logger.logDebugMessage(TAG, "Kpp service is destroy");
      KeyManager localKeyManager = this.keyManager;
      if (localKeyManager.remoteService != null) {
        try {
          localKeyManager.service.logger.logDebugMessage(KeyManager.TAG, "Start scan");
          localKeyManager.remoteService.getStatus();
        } catch (RemoteException localRemoteException) {
        }
      }
    }
    super.onDestroy();
  }

  public void setLogCallback(BleWakeCallback paramLogCallback) {
    this.logger = new SwitchableLogger(new LogForwarder(paramLogCallback), this.logger.enabled);
    this.logHolder.value = this.logger;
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
    if ((localLogger = this.logger) == null) {
      Logger.logger = Logger.defaultLogger;
    } else {
      Logger.logger = localLogger;
    }
  }

  public void setAuthCallback(DkdInterface paramDkdInterface) {
    this.authCallback = paramDkdInterface;
  }

  public void setStatusListener(DataReceiver paramStatusListener) {
    this.statusListener = paramStatusListener;
  }

  public void login(Context paramContext, final String paramString1, final String paramString2,
      final AuthCallback paramAuthCallback) {
    try {
      this.userId = paramString1;
      this.mobile = paramString2;
      this.preferences.openUser(paramString1);
      this.preferences.putPrefString("userId", paramString1);
      ByteUtils.putPreference("userId", paramString1);
      ByteUtils.putPreference("mobile", paramString2);
      if (TextUtils.isEmpty(paramString1)) {
        this.logger.logErrorMessage(TAG, "login fail:userId is null");
        paramAuthCallback.onFailure(2001001, "userId is null");
        return;
      }
      // Initialise the crypto layer on the auth manager's queue, then prepare the user.
      AuthManager localAuthManager = this.credentialHelper;
      Application localApplication = getApplication();
      AuthService localAuthService = this.uauthSession;
      localAuthManager.uauthClient = localAuthService;
      Promise localPromise = new Promise<>();
      localAuthManager.taskQueue.execute(
          new UAuthInitializer(localAuthManager, localApplication, localAuthService),
          new ResultCallbackAdapter(localAuthManager, localPromise));
      localPromise.thenCompose(
          new Mapper() {
            @Override
            public Object onSuccess(Object paramAnonymousObject) throws Exception {
              return KPPService.this.credentialHelper.prepareUser(paramString1);
            }
          }

      ).then(new Mapper() {
        @Override
        public Object onSuccess(Object paramAnonymousObject) throws Exception {
          KeyManager localKeyManager = KPPService.this.keyManager;
          localKeyManager.loggedIn = true;
          localKeyManager.userId = paramString1;
          localKeyManager.mobile = paramString2;
          BleWakeService localBleWakeService;
          if ((localBleWakeService = localKeyManager.remoteService) != null) {
            try {
              localBleWakeService.bindDevice(paramString1, paramString2);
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
            if ((paramAnonymousException instanceof KPPException)) {
              paramAuthCallback.onFailure(((KPPException) paramAnonymousException).getCode(),
                  ((KPPException) paramAnonymousException).getDescription());
            } else {
              paramAuthCallback.onFailure(2004001, paramAnonymousException.getMessage());
            }
          } catch (RemoteException localRemoteException) {
            localRemoteException.printStackTrace();
          }
        }
      });
    } catch (Exception localException) {
      localException.printStackTrace();
      try {
        paramAuthCallback.onFailure(2004001, localException.getMessage());
      } catch (RemoteException localRemoteException) {
      }
    }
  }

  public void setAuthenticator(AuthService paramAuthService, final UAuthApi.AuthenticatorType paramAuthenticatorType,
      boolean paramBoolean, final AuthenticateCallback2 paramAuthenticateCallback2) {
    if (!paramBoolean) {
      try {
        if (!isCredentialBound(paramAuthenticatorType)) {
          paramAuthenticateCallback2.onSuccess();
          return;
        }
        if (removeCredentialBinding(paramAuthenticatorType)) {
          saveDkdAuth(this.userId, paramAuthenticatorType);
          paramAuthenticateCallback2.onSuccess();
          return;
        }
        paramAuthenticateCallback2.onAuthError(2004001, "Remove key from uauth failed");
        return;
      } catch (RemoteException localRemoteException) {
        return;
      }
    }
    if (this.credentialHelper.needsCertificate(paramAuthenticatorType)) {
      this.credentialHelper.bindDevice(paramAuthService, this.clientId,
          this.mobile, "", paramAuthenticatorType).thenCompose(
          new Mapper() {
            @Override
            public Object onSuccess(Object paramAnonymousObject) throws Exception {
              String dkdId = (String) paramAnonymousObject;
              Promise localPromise = new Promise<>();
              KPPService.setAuthType(KPPService.this, paramAuthenticatorType.name());
              logger.logDebugMessage(TAG, "Waiting for App get DKD cert");
              KPPService.getAuthCallback(KPPService.this)
                  .connect(dkdId, new DkdCertInstallCallback(KPPService.this, localPromise));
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
              paramAuthenticateCallback2.onAuthError(2004001, paramAnonymousException.getMessage());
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

  public void generateRevokeRequest(Context paramContext, String paramString, int paramInt,
      final DkRevokeReqCallback paramDkRevokeReqCallback) {
    try {
      if (paramInt > 2 || paramInt < -1) {
        paramDkRevokeReqCallback.onRevokeFailed(new KPPException(5001002, "Invalid type"));
        return;
      }
      UAuthApi.AuthenticatorType type = null;
      if (paramInt == -1) {
        String authType = readAuthType();
        if (!TextUtils.isEmpty(authType)) {
          type = UAuthApi.AuthenticatorType.valueOf(authType);
        } else {
          paramDkRevokeReqCallback.onRevokeFailed(new KPPException(5001002, "Invalid type"));
          return;
        }
      } else {
        type = UAuthApi.AuthenticatorType.values()[paramInt];
      }

      if (this.credentialHelper.needsCertificate(type)) {
        paramDkRevokeReqCallback.onRevokeFailed(new KPPException(5002001, "need to rebind user credential!"));
        return;
      }
      this.dkCount = this.preferences.prefs.getInt("DKCount", 0);
      this.dkCount = (1 + this.dkCount);
      SharedPreferences.Editor localEditor = this.preferences.prefs.edit();
      localEditor.putInt("DKCount", this.dkCount);
      localEditor.commit();
      Log.e(TAG, "revoke_count\t" + this.dkCount);
      JSONObject localJSONObject = new JSONObject();
      try {
        localJSONObject.put("id", paramString);
        localJSONObject.put("count", this.dkCount);
      } catch (JSONException localJSONException) {
        localJSONException.printStackTrace();
        paramDkRevokeReqCallback.onRevokeFailed(new KPPException(5003001, "revoke failed!"));
      }

      this.uauthSession.authenticate(String.valueOf(localJSONObject), 2, type, new BindingCallback() {
        @Override
        public void onComplete(int result, String resultData, String sign) {
          try {
            if (result == 0) {
              JSONObject obj = new JSONObject(resultData);
              JSONObject resultRevoke = obj;
              resultRevoke.put("userId", ByteUtils.getPreference("userId"));
              resultRevoke.put("deviceId", ByteUtils.getPreference("device_id"));
              paramDkRevokeReqCallback.onRevokeRequested(String.valueOf(resultRevoke));
            } else {
              logger.logErrorMessage(TAG, String.format("Generate revoke request, uauth fail: 0x%x", new Object[]{ Integer.valueOf(result) }));
              paramDkRevokeReqCallback.onRevokeFailed(new KPPException(5003001, "revoke failed!"));
            }
          } catch (Exception e) {
            try {
              paramDkRevokeReqCallback.onRevokeFailed(new KPPException(5003001, "revoke failed!"));
            } catch (RemoteException e1) {
            }
          }
        }
      });
    } catch (Exception localException1) {
      this.logger.logErrorMessage(TAG,
          ErrorCallbacks.newStringBuilder("generate revoke request fail").append(localException1.getMessage()).toString());
      try {
        paramDkRevokeReqCallback.onRevokeFailed(new KPPException(5003001, localException1.getMessage()));
      } catch (RemoteException localRemoteException1) {
      }
    }
  }

  public void generateShareRequest(Context paramContext, final String paramString1, long paramLong1, long paramLong2, long paramLong3, final String paramString2, final int paramInt1, final int paramInt2, final DkShareReqCallback paramDkShareReqCallback) {
    try {
      if (paramString1.length() != 17) {
        paramDkShareReqCallback.onShareFailed(new KPPException(4001001, "vin length error"));
        return;
      }
      if (paramInt2 > 2 || paramInt2 < -1) {
        paramDkShareReqCallback.onShareFailed(new KPPException(4001002, "Invalid type"));
        return;
      }
      UAuthApi.AuthenticatorType type = null;
      if (paramInt2 != -1) {
        type = UAuthApi.AuthenticatorType.values()[paramInt2];
      } else {
        try {
          String authType = readAuthType();
          if (!TextUtils.isEmpty(authType)) {
            type = UAuthApi.AuthenticatorType.valueOf(authType);
          } else {
            paramDkShareReqCallback.onShareFailed(new KPPException(4001002, "Invalid type"));
            return;
          }
          this.logger.logErrorMessage(TAG, "auth type is: " + authType);
        } catch (Exception localException) {
          localException.printStackTrace();
          paramDkShareReqCallback.onShareFailed(new KPPException(4001002, "Invalid type"));
          return;
        }
      }

      if (this.credentialHelper.needsCertificate(type)) {
        paramDkShareReqCallback.onShareFailed(new KPPException(4002001, "need to rebind user credential!"));
        return;
      }
      this.dkCount = this.preferences.prefs.getInt("DKCount", 0);
      this.dkCount = (1 + this.dkCount);
      SharedPreferences.Editor localEditor = this.preferences.prefs.edit();
      localEditor.putInt("DKCount", this.dkCount);
      localEditor.commit();
      Log.e(TAG, "share_count\t" + this.dkCount);
      JSONObject localJSONObject = new JSONObject();
      localJSONObject.put("beginTime", paramLong1);
      localJSONObject.put("endTime", paramLong2);
      localJSONObject.put("permission", paramLong3);
      localJSONObject.put("sharedMobile", paramString2);
      localJSONObject.put("times", paramInt1);
      localJSONObject.put("vin", paramString1);
      localJSONObject.put("count", this.dkCount);

      this.uauthSession.authenticate(String.valueOf(localJSONObject), 2, type, new BindingCallback() {
        @Override
        public void onComplete(int result, String resultData, String sign) {
          try {
            if (result == 0) {
              JSONObject obj = new JSONObject(resultData);
              JSONObject resultShare = obj;
              resultShare.put("userId", ByteUtils.getPreference("userId"));
              resultShare.put("deviceId", ByteUtils.getPreference("device_id"));
              logger.logInfoMessage(TAG, "In share, device id is: " + ByteUtils.getPreference("device_id"));
              paramDkShareReqCallback.onShareRequested(String.valueOf(resultShare));
            } else {
              paramDkShareReqCallback.onShareFailed(new KPPException(4003001, "uauth error: 0x%x " + result));
              logger.logErrorMessage(TAG, "authenticate failed: 0x%x" + result);
            }
          } catch (Exception e) {
            logger.logErrorMessage(TAG, ErrorCallbacks.newStringBuilder("Generate share request fail").append(e.getMessage()).toString());
            try {
              paramDkShareReqCallback.onShareFailed(new KPPException(4003001, "uauth error: 0x%x " + result));
            } catch (RemoteException localRemoteException) {
            }
          }
        }
      });
    } catch (Exception localException1) {
      this.logger.logErrorMessage(TAG,
          ErrorCallbacks.newStringBuilder("Generate share request fail").append(localException1.getMessage()).toString());
      try {
        paramDkShareReqCallback.onShareFailed(new KPPException(4003001, localException1.getMessage()));
      } catch (RemoteException localRemoteException1) {
      }
    }
  }

  public boolean isCredentialBound(UAuthApi.AuthenticatorType paramAuthenticatorType) {
    return this.credentialHelper.uauthClient.isCredentialBound(paramAuthenticatorType, 2);
  }

  public boolean removeCredentialBinding(UAuthApi.AuthenticatorType paramAuthenticatorType) {
    return this.credentialHelper.uauthClient.removeCredentialBinding(paramAuthenticatorType, 2);
  }

  public void saveDkdAuth(String paramString, UAuthApi.AuthenticatorType paramAuthenticatorType) {
    DkdStore localDkdStore = new DkdStore();
    localDkdStore.setContext(getApplication());
    localDkdStore.openUser(paramString);
    localDkdStore.removeInvalidKeys(paramAuthenticatorType.name());
  }

  public void updateDkList(KPPUpdateDkListCallback paramKPPUpdateDkListCallback) {
    try {
      setDkListUpdating(true);
      this.authType = this.preferences.prefs.getString("auth_type", null);
      this.dkListManager.startUpdate(this.preferences.getDkdCert(this.authType), paramKPPUpdateDkListCallback);
    } catch (Exception localException) {
      try {
        this.logger.logErrorMessage(TAG, "Update DK list failed" + localException.getMessage());
        paramKPPUpdateDkListCallback.onUpdateError(new KPPException(3001001, localException.getMessage()));
      } catch (RemoteException localRemoteException) {
        localRemoteException.printStackTrace();
      }
    }
  }

  public void setDeviceLink(DeviceLink paramDeviceLink) {
    this.bleHandler.device = paramDeviceLink;
    this.sessionHandler.deviceLink = paramDeviceLink;
  }

  public void addTask(Task paramTask) {
    this.certStore.addTask(paramTask);
  }

  public void cacheResponse(byte[] paramArrayOfByte) {
    this.bleHandler.onInstructionResponse(paramArrayOfByte);
  }

  public void handleBleData(byte[] paramArrayOfByte) {
    this.sessionHandler.onBleData(paramArrayOfByte);
  }

  public void onBleEvent(String paramString, BleEventInterface.State paramState,
      KPPException paramKPPException) {
    BleEventInterface localBleEventInterface;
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
    this.bleHandler.sendForwardData(paramString);
  }

  public String readAuthType() {
    try {
      return this.preferences.prefs.getString("auth_type", null);
    } catch (Exception localException) {
      this.logger.logErrorMessage(TAG,
          ErrorCallbacks.newStringBuilder("Get auth type failed").append(localException.getMessage()).toString());
      return null;
    }
  }

  public String getDkdHash(String paramString) {
    try {
      return this.preferences.getHash(paramString);
    } catch (Exception localException) {
      this.logger.logErrorMessage(TAG,
          ErrorCallbacks.newStringBuilder("Get dkd hash failed").append(localException.getMessage()).toString());
      return null;
    }
  }

  public void clearTasks() {
    this.certStore.clear();
  }

  public void stopSecureSession() {
    this.sessionHandler.destroySecureSession(false);
  }

  public void putScanRecord(String paramString1, String paramString2, String paramString3) {
    ScanRecordCache localScanRecordCache = this.keyStore;
    localScanRecordCache.records.put(paramString1, new ScanRecord(paramString2, paramString3));
    localScanRecordCache.save();
  }

  public boolean hasScanRecord(String paramString) {
    return this.keyStore.records.containsKey(paramString);
  }

  public ScanRecord getScanRecord(String paramString) {
    return this.keyStore.records.get(paramString);
  }

  public void removeScanRecord(String paramString) {
    ScanRecordCache localScanRecordCache = this.keyStore;
    localScanRecordCache.records.remove(paramString);
    localScanRecordCache.save();
  }

  public void initSession() {
    if (this.sessionHandler == null) {
      this.sessionHandler =
          new DorleTecManager(this, this.uauthSession, new DkfWrapper(this.credentialHelper));
    }
  }

  public void releaseSession() {
    this.sessionHandler = null;
  }

  public boolean isSessionActive() {
    return this.sessionHandler.isSecureSessionReady();
  }

  public boolean isSessionConnected() {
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
      for (int i = 0; i < 3; i++) {
        String hash = localDkdStore.getHash(UAuthApi.AuthenticatorType.values()[i].name());
        byte[] dkd;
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
      chain.set(0, count);
      byte[] chainBytes = new byte[chain.size()];
      for (int i = 0; i < chain.size(); i++) {
        chainBytes[i] = chain.get(i);
      }
      this.logger.logInfoMessage(TAG, "dkd chain is: " + HexUtil.toHex(chainBytes));
      DkfBase.deviceDataRemove(chainBytes);
      localDkdStore.prefs.edit().clear().commit();
      localDkdStore.deleteFile("dkdMap.txt");
    } catch (Exception localException) {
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

  public void resetVehicleInit() {
    try {
      DorleTecManager localDorleTecManager = this.sessionHandler;
      localDorleTecManager.secureSession.setVehicleInit(false);
      localDorleTecManager.handler.removeCallbacks(localDorleTecManager.vehicleInitRetryTask);
    } catch (Exception localException) {
    }
  }

  public void setDkListUpdating(boolean paramBoolean) {
    this.dkListManager.updating = paramBoolean;
  }

  public boolean isDkListUpdating() {
    return this.dkListManager.updating;
  }

  public void resetEventHandler() {
    this.bleHandler.forwardVehicleInfo((RequestInstructionListCallback) null);
  }

  public void clearEventCallback() {
    InstructionManager localInstructionManager;
    if ((localInstructionManager = this.bleHandler) != null) {
      localInstructionManager.device = null;
    }
  }

  public final void initAsync(KPPSdkInitCallback2 paramKPPSdkInitCallback2) {
    new Promise<>(new SdkInitResolver(this, paramKPPSdkInitCallback2));
  }

  public final void logout() {
    this.userId = null;
    this.mobile = null;
    ByteUtils.putPreference("userId", null);
    ByteUtils.putPreference("mobile", null);
    this.keyManager.clearUser(getApplication());
    if (this.keyManager.getConnectedDevice() != null) {
      KeyManager localKeyManager = this.keyManager;
      localKeyManager.disconnect(localKeyManager.getConnectedDevice(), (DisconnectCallback) null);
    }
    this.credentialHelper.taskQueue.setFinished(false);
    InstructionManager localInstructionManager = this.bleHandler;
    Handler localHandler = localInstructionManager.handler;
    Runnable localRunnable;
    if (localHandler != null && (localRunnable = localInstructionManager.periodicForwardTask) != null) {
      localHandler.removeCallbacks(localRunnable);
    }
  }

  public final boolean verifyCertChain(String[] paramArrayOfString)
      throws KPPException {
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
        throw new KPPException(1002001, "root ca invalid");
      }
    }
    this.logger.logDebugMessage(TAG, "Cert list trust success!");
    try {
      // Each certificate must be signed by the next one in the list.
      int i = paramArrayOfString.length - 2;
      while (i >= 0) {
        arrayOfX509Certificate[i].verify(arrayOfX509Certificate[(i + 1)].getPublicKey());
        arrayOfX509Certificate[i].checkValidity(new Date());
        i--;
      }
    } catch (Exception localException2) {
      this.logger.logDebugMessage(TAG, ErrorCallbacks.newStringBuilder("Cert list trust fail!").append(localException2.getMessage()).toString());
      throw new KPPException(1002002, "root ca invalid");
    }
    try {
      DkfBase.kssInstall(arrayOfX509Certificate[0].getPublicKey().getEncoded());
      this.logger.logInfoMessage(TAG, "Native install kss cert success");
    } catch (KppException localKppException) {
      this.logger.logErrorMessage(TAG,
          ErrorCallbacks.newStringBuilder("Native install kss cert fail with code:").append(localKppException.getCode()).append("\t").append(localKppException.getMessage()).toString());
      throw new KPPException(1002003, "root ca invalid");
    }
    return true;
  }

}
