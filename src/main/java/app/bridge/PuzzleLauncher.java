/*
 * Starts the puzzle screen by a reflective static call and returns the target's boolean. It
 * returns false if the class or method is missing, the call throws or the result is null.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

public class PuzzleLauncher {

    public static boolean startPuzzleActivity(Context context, Intent intent) {
        try {
            Class<?> clazz = Class.forName("com.renvozo.puzzle.ActivityPuzzle");
            Method method = clazz.getMethod("startPuzzleActivity", new Class[]{Context.class, Intent.class});
            method.setAccessible(true);
            Object result = method.invoke(null, context, intent);
            return (boolean) result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
