/*
 * Holds a cloud beautify response: error info and a list of feature groups. Setting the feature
 * list clears the mask list, which has no getter here.
 */
package app.metadata;

import com.renvozo.library.cloudbeautify.bean.ErrorResponse;
import com.renvozo.library.cloudbeautify.bean.GroupInfo;
import com.renvozo.library.cloudbeautify.bean.PointGroup;

import java.util.List;

public class CloudBeautifyData {

    private ErrorResponse info;
    private List<GroupInfo> featureList;
    private List<PointGroup> maskList;

    public List<GroupInfo> getFeatureList() {
        return featureList;
    }

    public ErrorResponse getInfo() {
        return info;
    }

    public void setFeatureList(List<GroupInfo> featureList) {
        this.featureList = featureList;
        maskList = null;
    }

    public void setInfo(ErrorResponse info) {
        this.info = info;
    }
}
