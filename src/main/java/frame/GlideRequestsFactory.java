/*
 * Returns Glide request managers for an Activity, Context, View, Fragment or FragmentActivity by
 * passing the argument to the matching Glide.with overload and casting the result to
 * GlideRequestBuilder. Java picks the overload by static type, so a variable typed
 * FragmentActivity takes the last method, not the Activity one.
 */
package frame;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideRequestsFactory {
    @NonNull
    public static GlideRequestBuilder with(@NonNull Activity activity) {
        // The cast throws ClassCastException if Glide hands back a manager that is not a
        // GlideRequestBuilder.
        return (GlideRequestBuilder) Glide.with(activity);
    }

    @NonNull
    public static GlideRequestBuilder with(@NonNull Context context) {
        return (GlideRequestBuilder) Glide.with(context);
    }

    @NonNull
    public static GlideRequestBuilder with(@NonNull View view) {
        return (GlideRequestBuilder) Glide.with(view);
    }

    @NonNull
    public static GlideRequestBuilder with(@NonNull Fragment fragment) {
        return (GlideRequestBuilder) Glide.with(fragment);
    }

    @NonNull
    public static GlideRequestBuilder with(@NonNull FragmentActivity activity) {
        return (GlideRequestBuilder) Glide.with(activity);
    }
}
