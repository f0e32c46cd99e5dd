/*
 * Declares a single callback that receives a result object on success.
 */
package app.callback4;

import android.annotation.SuppressLint;

@SuppressLint("AbstractClassName")
public interface SuccessCallback {
    void onSuccess(Object data);
}
