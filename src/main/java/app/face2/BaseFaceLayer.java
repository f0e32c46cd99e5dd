/*
 * Abstract layer, typed by a view class, that receives touch events and draws itself on a canvas.
 */
package app.face2;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.renvozo.view.MultiFaceBaseView;

public abstract class BaseFaceLayer<T extends MultiFaceBaseView> {

    public abstract void onTouchEvent(MotionEvent event);

    public abstract void draw(Canvas canvas);
}
