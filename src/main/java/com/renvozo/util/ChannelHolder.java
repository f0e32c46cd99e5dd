/*
 * Holds one process-wide channel string in a static field; getChannel returns the fallback text
 * "其他" until setChannel stores a non-null value, and again after clear.
 */
package com.renvozo.util;

public class ChannelHolder {

    private static String channel;

    public static void setChannel(String channel){
        ChannelHolder.channel = channel;
    }

    public static String getChannel(){
        if(channel == null){
            return "其他";
        } else {
            return channel;
        }
    }


    public static void clear() {
        channel = null;
    }
}
