package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK's share objects (the Weibo SDK is not served; nothing is shared): the text of a post.
 */
public class TextObject {
    public String text;
}
