package com.renvozo.schemetransfer;

import android.content.Context;

/**
 * Handles the scheme links of one host, registered with MTSchemeTransfer under that host.
 */
public interface ISchemeProcessor {

    /**
     * @param fromTransferActivity true when SchemeTransferActivity, opened by the link, asks
     * @return true when the link was handled
     */
    boolean processUri(boolean fromTransferActivity, Context context, SchemeEntity entity);
}
