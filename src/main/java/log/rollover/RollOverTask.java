/*
 * A Runnable that calls RollOverCheck.rollOver only when hasPendingRoll is true, passing a message
 * to CommonUtils.K first. Any Exception goes to CommonUtils.L with a message instead of escaping
 * run.
 */
package log.rollover;

import android.content.Context;

import io.fabric.sdk.android.services.common.CommonUtils;

public class RollOverTask implements Runnable {

    private final Context context;
    private final RollOverCheck check;

    public RollOverTask(Context context, RollOverCheck check) {
        this.context = context;
        this.check = check;
    }

    @Override
    public void run() {
        try {
            CommonUtils.K(context, "Performing time based file roll over.");
            if (check.hasPendingRoll()) {
                check.rollOver();
            }
        } catch (Exception e) {
            CommonUtils.L(context, "Failed to roll over file", e);
        }
    }

}
