/*
 * Ad configuration whose request id is the startup ad client's current position id. It supplies no
 * DSPs: the list and the lookup both return null, and destroy does nothing.
 */
package lanvalin;

import com.renvozo.business.ads.core.StartupAdClient;
import com.renvozo.business.ads.core.dsp.Dsp;
import com.renvozo.business.ads.core.dsp.adconfig.DspAdConfig;

import java.util.List;

public class DefaultLanvaLin implements DspAdConfig {
    @Override
    public String getRequestId() {
        return StartupAdClient.getInstance().getPositionId();
    }

    @Override
    public List<Dsp> getDspList() {
        return null;
    }

    @Override
    public Dsp findDsp(String dspName) {
        return null;
    }

    @Override
    public void destroy() {

    }
}
