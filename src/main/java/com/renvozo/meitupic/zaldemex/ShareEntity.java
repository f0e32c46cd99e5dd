/*
 * Serializable pair of a joint id and an origin path, with @Keep so their names survive code
 * shrinking.
 */
package com.renvozo.meitupic.zaldemex;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class ShareEntity implements Serializable {
    public String jointId;
    public String originPath;
}
