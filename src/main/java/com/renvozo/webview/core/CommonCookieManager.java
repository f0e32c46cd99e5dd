/*
 * Wraps the platform CookieManager in a singleton for the whole process, whose methods forward
 * each call to it, most of them under one shared lock. Every forwarded call catches exceptions,
 * prints or logs them, and falls back to false, null or nothing. Exceptions from the cookie store
 * therefore don't reach callers. The two third-party-cookie methods also catch Error, and one
 * overload takes a second WebView type and casts it to the platform one.
 */
package com.renvozo.webview.core;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import com.renvozo.webview.utils.Utils;

public class CommonCookieManager {
    private static final String LOG_TAG = "CommonCookieManager";

    /**
     * volatile, so other threads see the instance written under the class lock fully built.
     */
    private static volatile CommonCookieManager sCommonCookieManager = null;

    /**
     * Fetched once when the singleton is built, so the platform instance is obtained on the thread
     * of the first getInstance call.
     */
    private CookieManager mTbsCookieManager = CookieManager.getInstance();

    /**
     * Serializes every forwarding call except getCookie, so a setCookie and a removeAllCookie from
     * different threads run one after the other.
     */
    private final Object __lock__ = new Object();

    private CommonCookieManager() {
    }

    /**
     * Takes the class lock on every call; the first call creates the instance and later calls
     * return the same one.
     */
    public static CommonCookieManager getInstance() {
        synchronized (CommonCookieManager.class) {
            if (sCommonCookieManager == null) {
                synchronized (CommonCookieManager.class) {
                    if (sCommonCookieManager == null) {
                        sCommonCookieManager = new CommonCookieManager();
                    }
                }
            }

            return sCommonCookieManager;
        }
    }

    public boolean acceptCookie() {
        synchronized (__lock__) {
            try {
                // On an exception the method falls through to false, which callers can't tell
                // apart from cookies being refused.
                return mTbsCookieManager.acceptCookie();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean acceptThirdPartyCookies(WebView webView) {
        synchronized (__lock__) {
            // Error is caught as well as Exception, so a failure the platform raises as an Error
            // also yields false instead of propagating.
            try {
                return mTbsCookieManager.acceptThirdPartyCookies(webView);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void flush() {
        synchronized (__lock__) {
            try {
                Utils.i(LOG_TAG, "--- flush start !");
                mTbsCookieManager.flush();
                Utils.i(LOG_TAG, "--- flush end !");
            } catch (Exception e) {
                Utils.e(LOG_TAG, "flush", e);
            }
        }
    }

    /**
     * Reads without taking __lock__ and returns null both when the platform returns null and when
     * the call throws.
     */
    public String getCookie(String url) {
        try {
            return mTbsCookieManager.getCookie(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean hasCookies() {
        synchronized (__lock__) {
            try {
                return mTbsCookieManager.hasCookies();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Variant without a callback; removeAllCookies below takes a callback that the platform call
     * receives.
     */
    public void removeAllCookie() {
        synchronized (__lock__) {
            try {
                Utils.w(LOG_TAG, "removeAllCookie");
                mTbsCookieManager.removeAllCookie();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void removeAllCookies(ValueCallback<Boolean> callback) {
        synchronized (__lock__) {
            try {
                Utils.w(LOG_TAG, "removeAllCookies with callback ");
                mTbsCookieManager.removeAllCookies(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removeExpiredCookie() {
        synchronized (__lock__) {
            try {
                Utils.i(LOG_TAG, "--- removeExpiredCookie start !");
                mTbsCookieManager.removeExpiredCookie();
                Utils.i(LOG_TAG, "--- removeExpiredCookie end !");
            } catch (Exception e) {
                Utils.e(LOG_TAG, "removeExpiredCookie", e);
            }
        }
    }

    public void removeSessionCookie() {
        synchronized (__lock__) {
            try {
                Utils.w(LOG_TAG, "removeSessionCookie");
                mTbsCookieManager.removeSessionCookie();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void removeSessionCookies(ValueCallback<Boolean> callback) {
        synchronized (__lock__) {
            try {
                Utils.w(LOG_TAG, "removeSessionCookies with callback");
                mTbsCookieManager.removeSessionCookies(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs the new value before applying it.
     */
    public void setAcceptCookie(boolean accept) {
        synchronized (__lock__) {
            try {
                Utils.i(LOG_TAG, "--- setAcceptCookie(" + accept + ")");
                mTbsCookieManager.setAcceptCookie(accept);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
        synchronized (__lock__) {
            try {
                Utils.i(LOG_TAG, "--- setAcceptThirdPartyCookies(" + accept + ")");
                mTbsCookieManager.setAcceptThirdPartyCookies(webView, accept);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the url is logged, never the cookie value.
     */
    public void setCookie(String url, String value) {
        synchronized (__lock__) {
            try {
                Utils.d(LOG_TAG, "setCookie:" + url);
                mTbsCookieManager.setCookie(url, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
        synchronized (__lock__) {
            try {
                mTbsCookieManager.setCookie(url, value, callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Casts the other WebView type to the platform WebView and delegates; any Throwable, a failed
     * cast included, is printed and nothing is set.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void setAcceptThirdPartyCookies(com.tencent.smtt.sdk.WebView webView, boolean accept) {
        try {
            setAcceptThirdPartyCookies((WebView) webView, accept);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
