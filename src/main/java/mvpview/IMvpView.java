package mvpview;

import android.content.Context;

/** A view of the MVP screens: the context it lives in, and whether that context is still usable. */
public interface IMvpView<P> {
    boolean isContextValid();

    Context getContext();
}
