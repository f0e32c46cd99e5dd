/*
 * Callback contract for account state changes and for login and logout events, each carrying an
 * AccountEvent.
 */
package app.async;

import com.renvozo.account.AccountEvent;

public interface AccountStateListener {

    void onStateChanged(int state);

    void onLogin(AccountEvent accountEvent);

    void onLogout(AccountEvent accountEvent);
}
