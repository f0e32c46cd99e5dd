/*
 * An editor bound to an Activity that also implements ApplicationLifecycleAdapter. Its constructor
 * attaches a new AndroidApplication backend to that activity and then hands it to initEditor.
 */
package app.media.timeline2;

import android.app.Activity;

import com.renvozo.mtmvcore.backend.android.AndroidApplication;
import com.renvozo.mtmvcore.backend.android.ApplicationLifecycleAdapter;

public class AndroidTimeLineFactory<T extends Activity & ApplicationLifecycleAdapter> extends MVEditorImpl {

    public AndroidTimeLineFactory(MVEditor.Builder builder, T activity) {
        super(builder, activity);
        AndroidApplication androidApplication = new AndroidApplication<>();
        androidApplication.attachToActivity(activity);
        initEditor(androidApplication);
    }
}
