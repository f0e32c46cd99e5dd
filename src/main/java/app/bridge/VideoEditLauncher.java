/*
 * Opens the video editor by calling its static startActivity method through reflection. Any
 * Exception is printed and swallowed.
 */
package app.bridge;

import android.app.Activity;

import com.renvozo.video.editor.player.MTMVPlayerModel;

import java.lang.reflect.Method;

public class VideoEditLauncher {

    public static void startVideoEditActivity(Activity activity, MTMVPlayerModel model, String topicUrl, boolean renderDirectly) {
        try {
            Class<?> clazz = Class.forName("com.renvozo.videoedit.edit.VideoEditActivity");
            // The name startActivity here is the target class's own static method, chosen by these
            // four parameter types.
            Method method = clazz.getMethod("startActivity", new Class[]{Activity.class, MTMVPlayerModel.class, String.class, boolean.class});
            method.setAccessible(true);
            method.invoke(null, activity, model, topicUrl,renderDirectly);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
