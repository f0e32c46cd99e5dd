/*
 * Describes camera options as a key, a value class and an optional default value, and registers
 * every option instance in one shared static list that getAll returns. Each constructor ends in
 * the private three-argument constructor, which sets the fields and then appends the option to
 * that list. TypedOption exposes the value, and TabOption and TriggerOption fix its type to
 * Integer. reportEvent is separate from the options and writes an int through PreferenceUtils
 * under the name "CameraControl".
 */
package camera.options;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.application.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import app.prefs.PreferenceUtils;

public class CameraOption<T> {


    /**
     * Holds options in construction order; nothing removes entries, so the list only grows for the
     * life of the class.
     */
    private final static List<CameraOption> all = new ArrayList<CameraOption>();

    private String key;

    @NonNull
    private Class valueClass;


    protected T value;


    /**
     * Leaves the value null, so only the value class is known; CameraOptions uses this for its
     * Long options.
     */
    CameraOption(@NonNull String key, @NonNull Class valueClass) {
        this(key, valueClass, null);
    }

    public static List<CameraOption> getAll() {
        return all;
    }

    public static void reportEvent(int key, int value) {
        // The int key is stored as its decimal string, so reportEvent(5, 1) writes 1 under "5".
        PreferenceUtils.putIntNamed(BaseApplication.getApplication(), "CameraControl", String.valueOf(key), value);
    }

    @NonNull
    public String getKey() {
        return key;
    }

    @NonNull
    public Class getValueClass() {
        return valueClass;
    }


    public static class TypedOption<T> extends CameraOption<T> {

        TypedOption(@NonNull String key, @NonNull T defaultValue) {
            super(key, defaultValue);
        }

        @NonNull
        public T getValue() {
            return value;
        }
    }


    public static class TabOption extends CameraOption.TypedOption<Integer> {

        TabOption(@NonNull String key, int defaultValue) {
            super(key, defaultValue);
        }
    }

    public static class TriggerOption extends CameraOption.TypedOption<Integer> {

        /**
         * Returns true only for 1, 2, 6 and 9; any other value, including -1, gives false.
         */
        public static boolean isValidMode(int state) {
            return state == 2 || state == 1 || state == 6 ||
                    state == 9;
        }

        TriggerOption(@NonNull String key, int defaultValue) {
            super(key, defaultValue);
        }
    }

    CameraOption(@NonNull String key, @NonNull T defaultValue) {
        // The value class is the default's runtime class, so a default of true gives
        // Boolean.class; a null default throws NullPointerException at getClass().
        this(key, defaultValue.getClass(), defaultValue);
    }

    private CameraOption(@NonNull String key, @NonNull Class valueClass, @Nullable T defaultValue) {
        this.key = key;
        this.valueClass = valueClass;
        this.value = defaultValue;
        // The option is registered only after its fields are set.
        all.add(this);
    }


}
