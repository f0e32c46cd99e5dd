/*
 * Callback that receives a MotionEvent from a touch source.
 */
package touch.color;

import android.view.MotionEvent;

public interface TouchEventListener {

    void onTouch(MotionEvent motionEvent);
}
