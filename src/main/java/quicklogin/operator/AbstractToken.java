package quicklogin.operator;

/**
 * <p>{@link TokenCallback#onTokenFetched} 回调结果
 */
public abstract class AbstractToken {

    /**
     * May be null, since CmccParams and LegacyParams pass null to this constructor.
     */
    private final String token;

    public AbstractToken(String token) {
        this.token = token;
    }

    /**
     * <p>用户 Token，SDK 从运营商请求回来的 externalToken</p>
     */
    public String getToken() {
        return token;
    }
}
