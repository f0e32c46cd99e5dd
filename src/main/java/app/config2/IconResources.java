/*
 * Maps numeric module ids to preference keys that hold icon web paths, reading them with
 * getIconPath and wiping them with clearIcons. Both getIconPath and the private setIcon carry the
 * same table of twenty ids and keys, so adding or renaming a module means editing both switches,
 * and clearIcons needs the new id too. The application context is fetched from BaseApplication on
 * every call, and no state is held here.
 */
package app.config2;

import android.content.Context;

import com.renvozo.library.application.BaseApplication;

import app.prefs.PreferenceUtils;

/**
 *图标管理，icon的web资源路径
 */
public class IconResources {

    /**
     * Returns the stored string for the module's key. For example, id 31 reads the key
     * rect_video_edit. An id outside the twenty listed cases, such as 0 or 3, returns null without
     * reading preferences.
     */
    public static String getIconPath(int moduleId) {
        Context app = BaseApplication.getApplication();
        switch (moduleId) {

            // Case order differs from numeric order and has no effect on the result, since Java
            // requires each case label to be distinct.
            case 2: {
                return PreferenceUtils.getString(app, "auto_beauty_icon");
            }
            case 5: {
                return PreferenceUtils.getString(app, "ar_sticker_tool_icon");
            }
            case 20: {
                return PreferenceUtils.getString(app, "sticker_icon");
            }
            case 29: {
                return PreferenceUtils.getString(app, "camera_filter_icon");
            }
            case 4: {
                return PreferenceUtils.getString(app, "material_center_6610_icon");
            }
            case 14: {
                return PreferenceUtils.getString(app, "cloud_evvelor_icon");
            }
            case 15: {
                return PreferenceUtils.getString(app, "beautify_icon");
            }
            case 18: {
                return PreferenceUtils.getString(app, "retouch_icon");
            }
            case 17: {
                return PreferenceUtils.getString(app, "puzzle_icon");
            }

            // Keys are not uniform: 31 has no _icon suffix, and 21, 22 and 28 use a circular_icon_
            // prefix. Copy them exactly when mirroring them in setIcon.
            case 31: {
                return PreferenceUtils.getString(app, "rect_video_edit");
            }
            case 23: {
                return PreferenceUtils.getString(app, "cloud_evvelor_community_icon");
            }
            case 26: {
                return PreferenceUtils.getString(app, "beautify_community_icon");
            }

            case 16: {
                return PreferenceUtils.getString(app, "camera_icon");
            }
            case 27: {
                return PreferenceUtils.getString(app, "camera_community_icon");
            }
            case 24: {
                return PreferenceUtils.getString(app, "puzzle_community_icon");
            }
            case 25: {
                return PreferenceUtils.getString(app, "retouch_community_icon");
            }
            case 30: {
                return PreferenceUtils.getString(app, "video_edit_community_icon");
            }
            case 21:
                return PreferenceUtils.getString(app, "circular_icon_tips");
            case 22:
                return PreferenceUtils.getString(app, "circular_icon_meiyin");
            case 28:
                return PreferenceUtils.getString(app, "circular_icon_material_center");

            // Null here means the id has no icon key, so callers must handle a null path.
            default:
                return null;
        }
    }

    /**
     * Writes null through setIcon for every id that getIconPath knows, in the same order as its
     * switch. An id left out of this list keeps its stored path after clearing.
     */
    public static void clearIcons() {
        setIcon(2, null);
        setIcon(5, null);
        setIcon(20, null);
        setIcon(29, null);
        setIcon(4, null);
        setIcon(14, null);
        setIcon(15, null);
        setIcon(18, null);
        setIcon(17, null);
        setIcon(31, null);
        setIcon(23, null);
        setIcon(26, null);
        setIcon(16, null);
        setIcon(27, null);
        setIcon(24, null);
        setIcon(25, null);
        setIcon(30, null);
        setIcon(21, null);
        setIcon(22, null);
        setIcon(28, null);

    }

    /**
     * Private writer that mirrors getIconPath's table. In the shown code it is only called from
     * clearIcons with a null url. Unknown ids fall to the default branch and write nothing.
     */
    private static void setIcon(int moduleId, String url) {
        Context app = BaseApplication.getApplication();
        switch (moduleId) {
            case 2: {
                PreferenceUtils.putString2(app, "auto_beauty_icon", url);
                break;
            }
            case 5: {
                PreferenceUtils.putString2(app, "ar_sticker_tool_icon", url);
                break;
            }
            case 20: {
                PreferenceUtils.putString2(app, "sticker_icon", url);
                break;
            }
            case 29: {
                PreferenceUtils.putString2(app, "camera_filter_icon", url);
                break;
            }
            case 4: {
                PreferenceUtils.putString2(app, "material_center_6610_icon", url);
                break;
            }
            case 14: {
                PreferenceUtils.putString2(app, "cloud_evvelor_icon", url);
                break;
            }
            case 15: {
                PreferenceUtils.putString2(app, "beautify_icon", url);
                break;
            }
            case 18: {
                PreferenceUtils.putString2(app, "retouch_icon", url);
                break;
            }
            case 17: {
                PreferenceUtils.putString2(app, "puzzle_icon", url);
                break;
            }
            case 31: {
                PreferenceUtils.putString2(app, "rect_video_edit", url);
                break;
            }
            case 23: {
                PreferenceUtils.putString2(app, "cloud_evvelor_community_icon", url);
                break;
            }
            case 26: {
                PreferenceUtils.putString2(app, "beautify_community_icon", url);
                break;
            }
            case 16: {
                PreferenceUtils.putString2(app, "camera_icon", url);
                break;
            }
            case 27: {
                PreferenceUtils.putString2(app, "camera_community_icon", url);
                break;
            }
            case 24: {
                PreferenceUtils.putString2(app, "puzzle_community_icon", url);
                break;
            }
            case 25: {
                PreferenceUtils.putString2(app, "retouch_community_icon", url);
                break;
            }
            case 30: {
                PreferenceUtils.putString2(app, "video_edit_community_icon", url);
                break;
            }
            case 21:
                PreferenceUtils.putString2(app, "circular_icon_tips", url);
                break;
            case 22:
                PreferenceUtils.putString2(app, "circular_icon_meiyin", url);
                break;
            case 28:
                PreferenceUtils.putString2(app, "circular_icon_material_center", url);
                break;
            default:
                break;
        }
    }
}
