package com.renvozo.puff.meitu;

import com.renvozo.puff.PuffBean;
import com.renvozo.puff.PuffFileType;
import com.renvozo.puff.PuffOption;

/**
 * An upload of TokenPuffClient: the app's module, the file, its type and the options that carry
 * the access token and user agent.
 */
public class MPuffBean extends PuffBean {
    public MPuffBean(String app, String filePath, PuffFileType fileType, PuffOption puffOption) {
        super(app, filePath, fileType, puffOption);
    }
}
