/*
 * Builds semicolon-separated text commands for avatar positions: actions "ACTION;POSITION;value",
 * plus COLOR, RELOAD and RESTORE forms. positionName turns a position into its command token and
 * actionName does the same for an action. The last RELOAD folder given for BG or SUIT is kept in a
 * static map, read by getBackgroundPath and cleared by clearBackgroundPath or by storing null
 * during a restore.
 */
package com.renvozo.ar;

import com.renvozo.mtxx.global.config.AppConfig;

import java.util.HashMap;

public class JalroTroHelper {

    /**
     * Only one key is ever used, AppConfig.retryLimit, so the map holds at most one path.
     */
    private static HashMap<Integer, String> positionPaths = new HashMap<>(2);

    public static void clearBackgroundPath(){
        positionPaths.remove(AppConfig.retryLimit);
    }

    private static void storePath(JalroTroPosition position, String path){
        // BG and SUIT share one slot, so a later call overwrites the earlier one, and a null path
        // makes getBackgroundPath return null.
        if (JalroTroPosition.BG == position || JalroTroPosition.SUIT == position){
            positionPaths.put(AppConfig.retryLimit, path);
        }
    }

    public enum JalroTroPosition {
        SUIT(101),

        /**
         * 发型 位置(C)201
         */
        HAIR(201),

        /**
         * 胡须 位置(C)202
         */
        MUSTACHE(202),

        /**
         * 衣服 位置(C)301
         */
        CLOTHES(301),

        /**
         * 帽子 位置(C)4011
         */
        HAT(4011),

        /**
         * 发带
         */
        FAGU(4012),

        /**
         * 眼镜 位置(C)402
         */
        GLASSES(402),

        /**
         * 耳环 位置(C)403
         */
        EARRINGS(403),

        /**
         * 项链 位置(C)404
         */
        NECKLACE(404),

        AR(405),

        /**
         * 背景
         */
        BG(501),

        FACESKIN(601),

        /**
         * 腮红 位置(C)701
         */
        SHYS(701),

        /**
         * 痣 位置(C)702
         */
        MOLES(702),

        /**
         * 酒窝 位置(C)703
         */
        DIMPLES(703),

        MOUTHSKIN(801),

        FACE(1001),

        /**
         * 眼睛 位置(C)2001
         */
        EYE(2001),

        /**
         * 眉毛 位置(C)3001
         */
        EYEBROW(3001),

        /**
         * 嘴巴 位置(C)3002
         */
        MOUTH(3002),

        /**
         * 鼻子 位置(C)3003
         */
        NOSES(3003),

        /**
         * 形体 位置(C)3005
         */
        FIGURE(3005),
        /**
         * 眼球
         */
        EYEBALL(3006),

        /**
         * 鼻子
         */
        NOSE(3007),

        /**
         * 眼部纹 位置(C)4001
         */
        WRINKLE_EYE(4001),

        /**
         * 抬头纹 位置(C)4002
         */
        WRINKLE_FOREHEAD(4002),

        /**
         * 法令纹
         */
        WRINKLE_MOUTH(4003),

        /**
         * 无
         */
        NONE(12345);

        /**
         * Numeric id returned by getTypeId; positionName does not use it.
         */
        private int type;
        JalroTroPosition(int type) {
            this.type = type;
        }

        public int getTypeId() {
            return type;
        }
    }

    public enum JalroTroDefaultPosition{
        /**
         * 帽子
         */
        HAT,

        /**
         * 发带
         */
        BAND,

        /**
         * 眼镜
         */
        GLASSES
    }

    public enum JalroTroAction {
        MOVE_X,
        MOVE_Y,
        SCALE_X,
        SCALE_Y,
        ROTATE,
        COLOR,
        RELOAD
    }

    public static String actionName(JalroTroAction action) {
        // A null action gives an empty string, while COLOR and RELOAD have no case and give null.
        if (action == null) {
            return "";
        }
        String actionName = null;
        switch (action) {
            case MOVE_X:
                actionName = "MOVE_X";
                break;
            case MOVE_Y:
                actionName = "MOVE_Y";
                break;
            case SCALE_X:
                actionName = "SCALE_X";
                break;
            case SCALE_Y:
                actionName = "SCALE_Y";
                break;
            case ROTATE:
                actionName = "ROTATE";
                break;
            default:
                break;
        }
        return actionName;
    }

    public static String positionName(JalroTroPosition position) {
        // The value starts as "HAT", so the HAT and FAGU cases keep it. Several tokens differ from
        // the enum names, such as EYEBROW giving "EYEBROWS", EARRINGS giving "EARRING", CLOTHES
        // giving "CLOTH" and the wrinkles giving "WRINKLE_0" to "WRINKLE_2". NONE gives null, and
        // a null position throws NullPointerException at the switch.
        String positionName = "HAT";
        switch (position) {
            case FACE:
                positionName = "FACE";
                break;
            case HAIR:
                positionName = "HAIR";
                break;
            case EYEBROW:
                positionName = "EYEBROWS";
                break;
            case EYE:
                positionName = "EYE";
                break;
            case NOSES:
                positionName = "NOSES";
                break;
            case MOUTH:
                positionName = "MOUTH";
                break;
            case EARRINGS:
                positionName = "EARRING";
                break;
            case CLOTHES:
                positionName = "CLOTH";
                break;
            case NECKLACE:
                positionName = "NECKLACE";
                break;
            case GLASSES:
                positionName = "GLASSES";
                break;
            case HAT:
                break;
            case AR:
                positionName = "AR";
                break;
            case BG:
                positionName = "BG";
                break;
            case SUIT:
                positionName = "SUIT";
                break;
            case MUSTACHE:
                positionName = "MUSTACHE";
                break;
            case FACESKIN:
                positionName = "FACESKIN";
                break;
            case SHYS:
                positionName = "SHYS";
                break;
            case MOLES:
                positionName = "MOLES";
                break;
            case DIMPLES:
                positionName = "DIMPLES";
                break;
            case FIGURE:
                positionName = "FIGURE";
                break;
            case WRINKLE_EYE:
                positionName = "WRINKLE_0";
                break;
            case WRINKLE_FOREHEAD:
                positionName = "WRINKLE_1";
                break;
            case WRINKLE_MOUTH:
                positionName = "WRINKLE_2";
                break;
            case FAGU:
                break;
            case MOUTHSKIN:
                positionName = "MOUTHSKIN";
                break;
            case EYEBALL:
                positionName = "EYEBALL";
                break;
            case NOSE:
                positionName = "NOSE";
                break;
            default:
                positionName = null;
                break;
        }
        return positionName;
    }

    public static String buildActionCommand(JalroTroAction action, JalroTroPosition position, float value) {
        // For example, MOVE_X, HAIR and 0.5 give "MOVE_X;HAIR;0.5".
        return actionName(action) + ";" + positionName(position) + ";" + value;
    }

    public static String buildReloadCommand(JalroTroPosition position) {
        String positionName = positionName(position);
        // For example, HAIR gives "RELOAD;HAIR;EmptyAnimeMaterial/HAIR/".
        return "RELOAD;" + positionName + ";EmptyAnimeMaterial/" + positionName + "/";
    }

    public static String buildColorCommand(JalroTroPosition position, float[] rgb) {
        if (rgb == null) {
            return null;
        }
        // The first three entries are scaled from 0..255 to 0..1, for example BG with {255, 0, 51}
        // gives "COLOR;BG;1.0,0.0,0.2".
        return "COLOR;" + positionName(position) + ";" + rgb[0] / 255.0f + "," + rgb[1] / 255.0f + "," + rgb[2] / 255.0f;
    }

    public static String buildReloadPathCommand(JalroTroPosition position, String folderPath) {
        // A null folder gives null and stores nothing; otherwise the path is also remembered for
        // BG or SUIT.
        if ( folderPath != null){
            String command = "RELOAD;" + positionName(position) + ";" + folderPath;
            storePath(position, folderPath);
            return command;
        }
        return null;
    }

    public static String getBackgroundPath(){
        return positionPaths.get(AppConfig.retryLimit);
    }

    /**
     * 将颜色设置成纯黑色
     */
    public static String buildBlackColorCommand(JalroTroPosition position){
        return "COLOR;" + positionName(position) + ";0.0,0.0,0.0";
    }

    /**
     * 还原效果
     */
    public static String buildRestoreCommand(JalroTroPosition position) {
        storePath(position, null);
        // Storing null first clears the remembered path when the position is BG or SUIT.
        return "RESTORE;" + positionName(position) + ";";
    }
}
