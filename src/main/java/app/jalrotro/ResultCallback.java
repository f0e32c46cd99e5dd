/*
 * Receives the outcome of an asynchronous operation: an untyped result or an exception.
 */
package app.jalrotro;

import android.annotation.SuppressLint;

@SuppressLint ("AbstractClassName")
public interface ResultCallback {
    void onSuccess(Object t);

    void onFailure(Exception e);
}
