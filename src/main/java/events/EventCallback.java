package events;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Hears one analytics event: its name and params.
 */
public interface EventCallback {
    void onEvent(@NonNull String name, @NonNull Bundle params);
}
