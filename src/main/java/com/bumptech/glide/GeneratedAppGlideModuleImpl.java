/*
 * Each Glide hook here forwards to the module created by reflection when it exists and falls back
 * to Glide's defaults when it doesn't, so a missing module class leaves Glide running without the
 * app's options or components.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.module.AppGlideModule;

import java.util.Collections;
import java.util.Set;

import frame.GlideRequestBuilder;

/**
 * The glue that Glide's annotation processor would write for the app (Glide loads it by name): it
 * hands Glide the app's module, com.renvozo.library.glide.MyAppGlideModule, and makes Glide.with
 * give the app's GlideRequestBuilder.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private static final String APP_MODULE = "com.renvozo.library.glide.MyAppGlideModule";

    private final AppGlideModule appGlideModule;

    GeneratedAppGlideModuleImpl(Context context) {
        AppGlideModule module;
        try {
            // A missing class, no accessible no-argument constructor, a constructor that throws,
            // or a failing class initializer all end with the module left null instead of failing
            // Glide's startup.
            module = (AppGlideModule) Class.forName(APP_MODULE).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            module = null;
        }
        appGlideModule = module;
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        if (appGlideModule != null) {
            appGlideModule.applyOptions(context, builder);
        }
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        if (appGlideModule != null) {
            appGlideModule.registerComponents(context, glide, registry);
        }
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // With no module, manifest parsing stays on so Glide can still pick up modules declared in
        // the manifest; otherwise the module's own answer decides.
        return appGlideModule == null || appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The constructor reference serves as the factory, so each request manager Glide asks for
        // is built by GlideRequestBuilder's constructor from the factory's arguments.
        return GlideRequestBuilder::new;
    }
}
