package com.renvozo.schemetransfer;

import android.content.Context;
import android.net.Uri;

import com.renvozo.schemetransfer.listener.InterceptSchemeListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands scheme links to the processors that the app's components register, one per host.
 */
public final class MTSchemeTransfer {

    private static final MTSchemeTransfer INSTANCE = new MTSchemeTransfer();

    private final Map<String, ISchemeProcessor> processors = new ConcurrentHashMap<>();
    private InterceptSchemeListener interceptSchemeListener;

    private MTSchemeTransfer() {
    }

    public static MTSchemeTransfer getInstance() {
        return INSTANCE;
    }

    /** Registers the processor of the links whose host is the tag; a second one replaces the first. */
    public void registerComponet(String host, ISchemeProcessor processor) {
        if (host != null && processor != null) {
            processors.put(host, processor);
        }
    }

    public ISchemeProcessor getSchemeProcessor(String host) {
        return host == null ? null : processors.get(host);
    }

    public InterceptSchemeListener getInterceptSchemeListener() {
        return interceptSchemeListener;
    }

    /** Hands the link to the processor of its host; false when there is none or it declined. */
    public boolean processUri(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        SchemeEntity entity = new SchemeEntity(uri);
        ISchemeProcessor processor = getSchemeProcessor(entity.mHost);
        return processor != null && processor.processUri(false, context, entity);
    }
}
