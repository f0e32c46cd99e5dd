/*
 * Receives the operator and its typed token result from fetchToken.
 */
package quicklogin.operator;

import com.renvozo.library.account.open.MobileOperator;

public interface TokenCallback<T extends AbstractToken> {

    public void onTokenFetched(MobileOperator operator, T params);
}
