/*
 * Declares the calls the open-screen presenter makes on its view: showing an ad with its load
 * parameters, ad data and a display callback, stopping, reacting to window focus changes, and
 * showing a webp animation from a file.
 */
package contract;

import com.renvozo.business.ads.core.agent.DisplayCallback;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import java.io.File;
import mvpview.IMvpView;

/** What the open-screen presenter asks of its view. */
public interface OpenScreenView extends IMvpView<OpenScreenPresenter> {
    void display(SyncLoadParams syncLoadParams, AdDataBean adDataBean, DisplayCallback displayCallback);

    void onStop();

    void onWindowFocusChanged(boolean hasFocus);

    void showWebpImage(File webpFile);
}
