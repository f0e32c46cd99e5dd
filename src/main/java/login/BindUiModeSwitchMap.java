/*
 * Maps BindUIMode ordinals to case numbers for an int switch: CANCEL_AND_BIND gives 1,
 * IGNORE_AND_BIND gives 2, and every other mode stays 0.
 */
package login;

import com.renvozo.library.account.common.enums.BindUIMode;

public final class BindUiModeSwitchMap {
    public static final int[] $SwitchMap$com$meitu$library$account$common$enums$BindUIMode = new int[BindUIMode.values().length];

    static {
        $SwitchMap$com$meitu$library$account$common$enums$BindUIMode[BindUIMode.CANCEL_AND_BIND.ordinal()] = 1;
        $SwitchMap$com$meitu$library$account$common$enums$BindUIMode[BindUIMode.IGNORE_AND_BIND.ordinal()] = 2;
    }
}
