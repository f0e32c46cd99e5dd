/*
 * Builds the editor for a Fragment host: the fragment is attached to a new
 * AndroidFragmentApplication, its onAttach runs with the builder's context, and the editor is then
 * initialised on that application.
 */
package app.media.timeline2;

import androidx.fragment.app.Fragment;

import com.renvozo.mtmvcore.backend.android.AndroidFragmentApplication;
import com.renvozo.mtmvcore.backend.android.ApplicationLifecycleAdapter;

public class FragmentTimeLineEditor<T extends Fragment & ApplicationLifecycleAdapter> extends MVEditorImpl {


    public FragmentTimeLineEditor(MVEditor.Builder builder, T originOwner) {
        super(builder, originOwner);

        AndroidFragmentApplication fragmentApplication = new AndroidFragmentApplication();
        fragmentApplication.attachFragment(originOwner);
        originOwner.onAttach(builder.context);

        initEditor(fragmentApplication);
    }
}
