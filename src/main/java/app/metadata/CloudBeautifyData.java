package app.metadata;

import com.renvozo.library.cloudbeautify.bean.a_2;
import com.renvozo.library.cloudbeautify.bean.b_2;
import com.renvozo.library.cloudbeautify.bean.e_2;

import java.util.List;

/**
 * Plain holder for cloud beautify info, a feature list and a mask list.
 */
public class CloudBeautifyData {

    private e_2 info;
    private List<b_2> featureList;
    private List<a_2> maskList;

    public List<b_2> getFeatureList() {
        return featureList;
    }

    public e_2 getInfo() {
        return info;
    }

    public void setFeatureList(List<b_2> featureList) {
        this.featureList = featureList;
        // A new feature list always drops the mask list. Nothing here sets it again.
        maskList = null;
    }

    public void setInfo(e_2 info) {
        this.info = info;
    }
}
