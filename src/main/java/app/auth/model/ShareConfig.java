/*
 * Immutable bundle of sharing settings, all set once in the constructor and exposed as public
 * final fields: app key and secret, redirect URL, scope, package name, an SSO flag and a
 * FieldSpec.
 */
package app.auth.model;

public class ShareConfig {

    public final String appKey;
    public final String appSecret;
    public final String redirectUrl;
    public final String scope;
    public final String packageName;
    public final boolean ssoEnabled;
    public final FieldSpec info;

    public ShareConfig(
            String appKey, String appSecret, String redirectUrl, String scope,
            String packageName, boolean ssoEnabled, FieldSpec info
    ) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
        this.packageName = packageName;
        this.ssoEnabled = ssoEnabled;
        this.info = info;
    }

}
