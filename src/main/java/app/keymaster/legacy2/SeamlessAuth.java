package app.keymaster.legacy2;

import android.util.SparseBooleanArray;

import com.fennetix.common.Core;
import com.fennetix.crypto.CryptoException;
import com.fennetix.crypto.CryptoKeyManager;
import com.fennetix.uauth.authenticator.IAuthenticatorCallback;
import com.fennetix.uauth.model.AttestablePubKeyModel;
import com.fennetix.uauth.model.ISignatureResult;

/**
 * 无感认证的主对象
 */
public class SeamlessAuth {
    /**
     * 无感认证实现单元
     */
    public static SeamlessKeyOps delegate = null;

    /**
     * 无感认证是否已初始化
     */
    public static boolean initialized = false;

    /**
     * 是否有可用的实现
     */
    public static boolean usable = false;

    /**
     * Keys 1, 2 and 3 record whether the keymaster3, legacy keymaster and crypto implementations
     * passed their checks during initialize; missing keys read as false.
     */
    public static SparseBooleanArray modeSupport = new SparseBooleanArray();

    /**
     * @return 无感认证是否已初始化
     */
    public static boolean isInitialized() {
        synchronized (SeamlessAuth.class) {
            return initialized;
        }
    }

    /**
     * Sets initialized to true even when newDelegate is null, so later calls see an initialized
     * state with no delegate.
     */
    public static void setDelegate(SeamlessKeyOps newDelegate) {
        delegate = newDelegate;
        initialized = true;
    }

    /**
     * 开启无感认证，检查是否可以开启。
     *
     * @param callback 回调是否有可用的实现
     */
    public static void initialize(final IAuthenticatorCallback<Boolean> callback) {
        // Double-checked test: the outer read skips the lock once set, the inner read stops a
        // second thread that waited on the lock from probing again.
        if (!initialized) {
            synchronized (SeamlessAuth.class) {
                if (!initialized) {
                    // 初始化各个delegate的相关信息
                    SeamlessKeymaster3Impl keymaster3Impl = new SeamlessKeymaster3Impl();
                    if (keymaster3Impl.verifyJudgementKey()) {
                        modeSupport.put(1, true);
                        usable = true;
                    } else {
                        modeSupport.put(1, false);
                    }

                    KeymasterLegacyImpl keymasterLegacyImpl = new KeymasterLegacyImpl();
                    if (keymasterLegacyImpl.isApiLevelSupported()) {
                        modeSupport.put(2, true);
                        usable = true;
                    } else {
                        modeSupport.put(2, false);
                    }


                    // Support for mode 3 only means a CryptoKeyManager could be constructed; it is
                    // disposed straight away and no key is touched.
                    SeamlessKeyOps cryptoImpl = new SeamlessCryptoImpl();
                    CryptoKeyManager cryptoKeyManager = null;
                    try {
                        cryptoKeyManager = new CryptoKeyManager(Core.serviceProviderId);
                        modeSupport.put(3, true);
                        usable = true;
                    } catch (CryptoException e) {
                        modeSupport.put(3, false);
                    } finally {
                        if (cryptoKeyManager != null) {
                            cryptoKeyManager.dispose();
                        }
                    }

                    selectDelegate();
                }
            }
        }
        // Every call is told, the later ones with the result of the first probe.
        callback.onResult(usable);
    }

    /**
     * Takes the first supported mode in the order keymaster3, legacy keymaster, crypto; with none
     * supported the delegate is null.
     */
    public static void selectDelegate() {
        if (modeSupport.get(1, false)) {
            setDelegate(new SeamlessKeymaster3Impl());
        } else if (modeSupport.get(2, false)) {
            setDelegate(new KeymasterLegacyImpl());
        } else if (modeSupport.get(3, false)) {
            setDelegate(new SeamlessCryptoImpl());
        } else {
            setDelegate(null);
        }
    }

    /**
     * 获取名为name的认证公钥
     *
     * @param name authkey的名字
     * @return 获取失败或者无感认证未初始化会返回null
     */
    public static AttestablePubKeyModel getAuthPubKey(String name) {
        // A null delegate after initialization (no mode supported) also gives null.
        if (!isInitialized() || delegate == null) {
            return null;
        }
        return delegate.getAuthPubKey(name);
    }

    /**
     * 用authkey对数据进行签名。
     *
     * @param keyName       authkey名字
     * @param raw           是否只签名主题中的nonce（raw 绑定）
     * @param bytes         需要签名的数据
     * @return 签名失败返回null
     */
    public static ISignatureResult sign(String keyName, boolean raw, byte[] bytes) {
        // Before initialization, or with no mode supported, there is no delegate to sign with.
        if (delegate == null) {
            return null;
        }
        return delegate.signWithAuthKey(keyName, raw, bytes);
    }
}
