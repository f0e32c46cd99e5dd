/*
 * Supplies an identifier string asynchronously as a non-null task.
 */
package app.identity;

import androidx.annotation.NonNull;

import task.Task;

public interface IdProvider {
    @NonNull
    Task<String> getId();
}
