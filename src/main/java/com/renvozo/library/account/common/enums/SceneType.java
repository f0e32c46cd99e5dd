package com.renvozo.library.account.common.enums;

/**
 * Where a login or bind screen shows: a full-screen page or a half-screen sheet. getType() is the
 * value sent to the account server as the scene type.
 */
public enum SceneType {
    FULL_SCREEN("1"),
    HALF_SCREEN("2");

    private final String type;

    SceneType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
