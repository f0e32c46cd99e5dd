/*
 * Maps each push action to the integer code it is carried as, read through getValue; the codes are
 * not contiguous (1 to 4, 16 to 22, 26, 100).
 */
package com.renvozo.pushagent.getui.mtxx;

public enum ExternalPushNotifier$PushType {
    /**
     * 打开首页
     */
    OPEN_HOME(1),
    /**
     * 打开素材商店
     */
    OPEN_MATERIAL(2),
    /**
     * 打开小程序
     */
    OPEN_APPLET(3),
    /**
     * 打开网页
     */
    OPEN_WEBVIEW(4),
    /**
     * 打开美化-美化
     */
    OPEN_MEIHUA(16),
    /**
     * 打开美化-美容
     */
    OPEN_MEIRONG(17),
    /**
     * 打开拼图
     */
    OPEN_PINTU(18),
    /**
     * 打开拍摄
     */
    OPEN_CAMERA(19),
    /**
     * 打开运营弹窗
     */
    OPEN_OPERATE_DIALOG(20),
    /**
     * 跳转 scheme
     */
    REDIRECT_SCHEME(21),
    /**
     * 智能美化
     */
    OPEN_AUTO_BEAUTY(22),

    /**
     * Code 26; no constant uses 23 to 25.
     */
    OPEN_CLOUD(26),

    /**
     * 反馈推送
     */
    OPEN_FEEDBACK(100);

    int mValue;

    ExternalPushNotifier$PushType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
