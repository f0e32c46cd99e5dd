package com.renvozo.share;

/**
 * The places a picture can be shared to, one item each in the share panel.
 */
public enum ShareStrategy {
    MTALBUM,
    WXCIRCLE,
    WXFRIEND,
    QQFRIEND,
    QZONE,
    SINA,
    MEIPAI,
    INSTAGRAM,
    INSTAGRAMSTORY,
    FACEBOOK,
    WHATSAPP,
    MESSENGER,
    LINE,
    IBONE,
    TIKTOK,
    MORE
}
