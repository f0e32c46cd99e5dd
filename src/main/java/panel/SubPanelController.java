package panel;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;

import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;

/**
 * A secondary panel of an edit screen (shown over its main panel), registered with the screen's
 * controller manager so that back presses close it first.
 */
public class SubPanelController<ActivityAsCentralController extends Activity & CentralController>
        extends AbsUIController<ActivityAsCentralController> {

    private final View panel;

    public SubPanelController(@NonNull ActivityAsCentralController activity, @NonNull UIControllerManager central, @NonNull View panel) {
        super(activity, central);
        this.panel = panel;
    }

    public boolean isShown() {
        return panel.getVisibility() == View.VISIBLE;
    }

    public void setShown(boolean shown) {
        panel.setVisibility(shown ? View.VISIBLE : View.GONE);
    }
}
