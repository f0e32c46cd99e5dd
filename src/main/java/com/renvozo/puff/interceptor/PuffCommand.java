/*
 * A PuffBean whose command values are stored as extras on its PuffOption. createCommandResponse
 * gives a fixed -999 result for commands.
 */
package com.renvozo.puff.interceptor;

import com.renvozo.puff.PuffBean;
import com.renvozo.puff.PuffFileType;
import com.renvozo.puff.PuffModels;
import com.renvozo.puff.PuffOption;

public class PuffCommand extends PuffBean {

    public PuffCommand(String bucket, String key, PuffOption puffOption) {
        super(bucket, key, puffOption);
    }

    public PuffCommand(String bucket, String key, PuffFileType puffFileType, PuffOption puffOption) {
        super(bucket, key, puffFileType, puffOption);
    }

    public static PuffModels.UploadResult createCommandResponse() {
        PuffModels.PuffError error = new PuffModels.PuffError("pullCall", "This is a command and will not have response!", -999);
        return new PuffModels.UploadResult(error);
    }

    /**
     * defaultValue is returned when there is no option or when containsExtra reports the key
     * absent; otherwise getExtra's value is returned as it is.
     */
    public Object getCommandValue(String key, Object defaultValue) {
        PuffOption puffOption = getPuffOption();
        if (puffOption != null) {
            if (puffOption.containsExtra(key)) {
                return puffOption.getExtra(key);
            }
        }
        return defaultValue;
    }

    public void putCommandValue(String key, Object value) {
        PuffOption puffOption = getPuffOption();
        // Unlike getCommandValue, this does not check for a missing option, and it fails with a
        // NullPointerException when getPuffOption returns null.
        puffOption.putExtra(key, value);
    }

}
