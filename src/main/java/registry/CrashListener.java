package registry;

import androidx.annotation.NonNull;

/**
 * Takes the breadcrumbs (analytics events as text) that a crash report carries.
 */
public interface CrashListener {
    void onBreadcrumb(@NonNull String breadcrumb);
}
