package app.keymaster.legacy2;

import com.fennetix.uauth.model.AttestablePubKeyModel;
import com.fennetix.uauth.model.ISignatureResult;

import app.util.ErrorCallbacks;

/**
 * 封装无感认证的基本操作。
 */
public interface SeamlessKeyOps {
    /**
     * The AskKey name is fixed per app uid, so every implementation and every AuthKey created with
     * it as parent refers to one shared key for this process's uid.
     */
    static final String askKeyName = ErrorCallbacks.newStringBuilder("UAUTH_").append(android.os.Process.myUid()).append("_SEAMLESS_ASK").toString();

    /**
     * 创建AskKey
     *
     * @return 成功返回true, 失败返回false
     */
    boolean ensureAskKey();

    /**
     * 获取AskKey
     *
     * @return 失败返回null
     */
    AttestablePubKeyModel getAskPubKey();

    /**
     * 创建AuthKey
     *
     * @return 创建/获取失败都会返回false
     */
    boolean createAuthKey(String name);

    /**
     * 删除AuthKey
     *
     * @param name      AuthKey名字
     * @param deleteAsk 是否删除AskKey
     * @return 删除失败也会返回false
     */
    boolean deleteAuthKey(String name, boolean deleteAsk);

    /**
     * 获取AuthKey
     *
     * @param name AuthKey名字
     * @return 获取失败返回null
     */
    AttestablePubKeyModel getAuthPubKey(String name);

    /**
     * 判断AuthKey是否存在
     *
     * @param name AuthKey名字
     * @return 存在返回true
     */
    boolean hasKey(String name);

    /**
     * 用AuthKey签名
     *
     * @param name          AuthKey名字
     * @param raw           是否只签名主题中的nonce（raw 绑定）
     * @param data          需要签名的数据
     * @return 签名失败返回null
     */
    ISignatureResult signWithAuthKey(String name, boolean raw, byte[] data);
}
