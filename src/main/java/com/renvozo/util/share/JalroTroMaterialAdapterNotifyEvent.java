package com.renvozo.util.share;

/**
 * Posted when the material list of the cartoon-avatar screen must redraw; forceNotify redraws it
 * even when nothing seems changed.
 */
public class JalroTroMaterialAdapterNotifyEvent {

    public boolean forceNotify;
}
