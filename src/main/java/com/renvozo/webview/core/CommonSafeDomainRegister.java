/*
 * Decides whether a URL or host counts as safe and lets registered callbacks add request headers.
 * A host is safe if it ends with one of three fixed suffixes or matches any WebDomain added at
 * runtime, by equality or by suffix as its pattern says. isSafeUrl also requires the scheme to be
 * exactly https. processHeader merges the headers produced by each registered OnWebHeaderRegister
 * into the caller's map.
 */
package com.renvozo.webview.core;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.webview.listener.OnWebHeaderRegister;
import com.renvozo.webview.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CommonSafeDomainRegister {
    private static final String SCHEME = "https";
    private static final String COMMON_SAFE_DOMAIN_1 = ".first-vendor.example";
    private static final String COMMON_SAFE_DOMAIN_2 = ".second-vendor.example";
    private static final String COMMON_SAFE_DOMAIN_3 = ".third-vendor.example";

    /**
     * The suffixes start with a dot, so "a.first-vendor.example" matches while the bare
     * "first-vendor.example" does not; null or empty gives false.
     */
    public static boolean isCommonSafeDomain(String domain) {
        if (TextUtils.isEmpty(domain)) {
            return false;
        }

        if (domain.endsWith(COMMON_SAFE_DOMAIN_1) || domain.endsWith(COMMON_SAFE_DOMAIN_2) || domain.endsWith(COMMON_SAFE_DOMAIN_3)) {
            return true;
        }
        return false;
    }

    private static volatile CommonSafeDomainRegister instance;

    /**
     * Keyed by the domain string, so adding a second WebDomain with the same domain replaces the
     * first.
     */
    private final ConcurrentHashMap<String, WebDomain> safeDomains = new ConcurrentHashMap<>();

    /**
     * The contains check in addWebHeaderRegister keeps each register at most once, and
     * processHeader calls them in the order they were added.
     */
    private final List<OnWebHeaderRegister> webHeaderRegisterList = new ArrayList<>();

    private CommonSafeDomainRegister() {

    }

    public static CommonSafeDomainRegister getInstance() {
        if (instance == null) {
            synchronized (CommonSafeDomainRegister.class) {
                if (instance == null) {
                    instance = new CommonSafeDomainRegister();
                }
            }
        }
        return instance;
    }

    public void addDomain(List<WebDomain> list) {
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                addDomain(list.get(i));
            }
        }
    }

    public void addDomain(WebDomain webDomain) {
        if (webDomain == null || TextUtils.isEmpty(webDomain.getDomain())) {
            return;
        }

        synchronized (safeDomains) {
            safeDomains.put(webDomain.getDomain(), webDomain);
        }
    }

    public void addWebHeaderRegister(OnWebHeaderRegister register) {
        if (!webHeaderRegisterList.contains(register)) {
            webHeaderRegisterList.add(register);
        }
    }

    public boolean isSafeDomain(String domain) {
        if (isCommonSafeDomain(domain)) {
            return true;
        }

        // The isEmpty check outside the lock skips locking when nothing is registered; it is
        // repeated inside because the map can change in between.
        if (!safeDomains.isEmpty()) {
            synchronized (safeDomains) {
                if (safeDomains.isEmpty()) {
                    return false;
                }
                for (Map.Entry<String, WebDomain> entry : safeDomains.entrySet()) {
                    WebDomain webDomain = entry.getValue();
                    if (webDomain == null) {
                        continue;
                    }

                    boolean whiteList = false;

                    // Any pattern other than PATTERN_EQUALS or PATTERN_END_WITH never matches, and
                    // the loop returns on the first matching entry.
                    switch (webDomain.getPattern()) {
                        case PATTERN_EQUALS:
                            whiteList = domain.equals(webDomain.getDomain());
                            break;
                        case PATTERN_END_WITH:
                            whiteList = domain.endsWith(webDomain.getDomain());
                            break;
                        default:
                            break;
                    }

                    if (whiteList) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isSafeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        try {
            Uri uri = Uri.parse(url);

            if (!SCHEME.equals(uri.getScheme())) {
                return false;
            }
            String domain = uri.getHost();
            if (domain == null || TextUtils.isEmpty(domain)) {
                return false;
            }

            return isSafeDomain(domain);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    public void processHeader(@NonNull Map<String, String> headers, boolean isSafeUrl) {
        if (!webHeaderRegisterList.isEmpty()) {
            // A Throwable from any register ends the loop, so the registers after it add nothing.
            try {
                for (OnWebHeaderRegister register : webHeaderRegisterList) {
                    // Each register writes into a fresh map, so it can't see or remove earlier
                    // headers, but putAll lets it overwrite an earlier value with the same name.
                    Map<String, String> newHeaders = new HashMap<>();
                    register.register(newHeaders, isSafeUrl);
                    if (!newHeaders.isEmpty()) {
                        headers.putAll(newHeaders);
                    }
                }
            } catch (Throwable t) {
                Utils.w("CommonSafeDomainRegister", "processHeader error");
                t.printStackTrace();
            }
        }
    }
}
