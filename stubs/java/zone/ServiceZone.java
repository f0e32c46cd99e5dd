/*
 * Stand-in for the upload zone of the app's own copy of the Qiniu upload SDK (not to be had): a
 * main upload host and an optional backup, as the served Qiniu SDK's FixedZone.
 */
package zone;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.common.Zone;

public final class ServiceZone {

    private final ServiceAddress primary;
    private final ServiceAddress backup;

    public ServiceZone(ServiceAddress primary, ServiceAddress backup) {
        this.primary = primary;
        this.backup = backup;
    }

    public Zone toZone() {
        return new FixedZone(backup == null ? new String[]{primary.host} : new String[]{primary.host, backup.host});
    }
}
