package com.renvozo.bean;

import java.io.Serializable;

/**
 * Handed to the album in its intent: whether videos can't be picked, and the status to show for a
 * picked item that the opener doesn't take.
 */
public class VideoNotClickBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean videoNotClick;
    public ImageStatus imageStatus;
}
