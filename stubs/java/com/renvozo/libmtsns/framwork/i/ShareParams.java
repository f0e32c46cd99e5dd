package com.renvozo.libmtsns.framwork.i;

/**
 * Stand-in for the outside share SDK's share parameters: the fields every platform's parameters
 * carry. The stand-in platforms read none of them (nothing is ever shared).
 */
public class ShareParams {
    public String title;
    public String text;
    /** The tip shown when the platform's app is not installed. */
    public String uninstalledTip;
    public boolean enabled;
}
