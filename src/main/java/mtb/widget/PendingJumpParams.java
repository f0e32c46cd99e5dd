/*
 * Holds a deferred jump (load params, link and report info) that jumpAppFeature2 hands to
 * StartupAdClient while startup ad screens close.
 */
package mtb.widget;

import android.net.Uri;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.ReportInfoBean;

public class PendingJumpParams {
    public SyncLoadParams params;
    public Uri            uri;

    /**
     * 保存埋点信息
     */
    private ReportInfoBean         reportInfo;

    /**
     * Package-private, so only classes in this package can create one.
     */
    PendingJumpParams(SyncLoadParams params, Uri uri, ReportInfoBean reportInfo) {
        this.params = params;
        this.uri = uri;
        this.reportInfo = reportInfo;
    }

    public ReportInfoBean getReportInfo() {
        return reportInfo;
    }
}
