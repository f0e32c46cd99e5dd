/*
 * Picks the generator list by the URL's scheme. A missing scheme, a scheme with no list, or a list
 * whose generators all return null gives null.
 */
package com.renvozo.mtcpweb.jsbridge.generator;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvozo.mtcpweb.jsbridge.OnJsExecuteListener;
import com.renvozo.mtcpweb.jsbridge.command.JavascriptCommand;
import com.renvozo.webview.core.CommonWebView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Asks the generators registered for the URL's scheme (WebConfig), in their order; the first
 * command made wins.
 */
public class AggregateCommandGenerator implements ICommandGenerator {

    /**
     * Held as given, not copied, so later changes to the caller's map or lists apply here.
     */
    private final Map<String, ArrayList<ICommandGenerator>> mGenerators;

    public AggregateCommandGenerator(Map<String, ArrayList<ICommandGenerator>> generators) {
        mGenerators = generators;
    }

    @Nullable
    @Override
    public JavascriptCommand generateCommand(@NonNull Activity activity, @NonNull Fragment fragment,
                                             @NonNull CommonWebView webView, @NonNull Uri uri,
                                             @NonNull OnJsExecuteListener listener) {
        String scheme = uri.getScheme();
        ArrayList<ICommandGenerator> generators = scheme == null ? null : mGenerators.get(scheme);
        if (generators == null) {
            return null;
        }
        // Loops over a copy of the list, so a change made to the list while its generators run
        // doesn't disturb this loop.
        for (ICommandGenerator generator : new ArrayList<>(generators)) {
            JavascriptCommand command = generator.generateCommand(activity, fragment, webView, uri, listener);
            if (command != null) {
                return command;
            }
        }
        return null;
    }
}
