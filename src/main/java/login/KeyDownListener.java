/*
 * Passes a key-down event to a fragment, which returns whether it handled it.
 */
package login;

import android.view.KeyEvent;

public interface KeyDownListener {

    boolean onKeyDown(int keyCode, KeyEvent event);

}
