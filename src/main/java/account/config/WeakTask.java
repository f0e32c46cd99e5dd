/*
 * Base AsyncTask that holds its target only through a WeakReference, so a pending task does not
 * keep an Activity or Fragment reachable. onPreExecute hands the target, or null, to onPrepare.
 * onPostExecute calls deliverResult only while the target is still alive, and only if an Activity
 * is not finishing or a Fragment is not detached.
 */
package account.config;

import android.app.Activity;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public abstract class WeakTask<Target, Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private WeakReference<Target> target;

    public WeakTask(Target target) {
        // A null target leaves the field null, so onPrepare then receives null and onPostExecute
        // returns without delivering.
        if (target != null)
            this.target = new WeakReference<Target>(target);
    }

    protected abstract void deliverResult(@NonNull Target target, Result result);

    @Override
    protected void onPostExecute(Result result) {
        if (null == target) {
            return;
        }

        Target o = target.get();
        if (null == o)
            return;

        if (o instanceof Activity) {
            if (((Activity)o).isFinishing())
                return;
        } else if (o instanceof Fragment) {
            if (((Fragment)o).isDetached())
                return;
        }

        deliverResult(o, result);
    }

    protected void onPrepare(Target o) {
    }

    @Override
    protected void onPreExecute() {
        onPrepare(target != null ? target.get() : null);
    }
}
