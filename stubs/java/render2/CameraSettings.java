/*
 * Stand-in for the video engine's graphics type (the engine is not part of this build): what an
 * engine application hands out as its graphics, the view the engine draws into.
 */
package render2;

import android.view.View;

public interface CameraSettings {
    View getView();
}
