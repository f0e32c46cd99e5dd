/*
 * A serializable flag holder whose single public field is read and written directly, defaulting to
 * false.
 */
package com.renvozo.toolcollection.videoeditor.bean;

import java.io.Serializable;

public class AdInfo implements Serializable {
    public boolean isClose;
}
