/*
 * Hosts a web view with a progress bar and loads the URL passed through newInstance's arguments.
 * onCreateView inflates the layout, installs the listeners, reads the arguments, disables zoom,
 * starts the load and then creates the JsCommandRouter. Script commands go to that router and
 * then, if one is set, to the callback, which is also told each time progress reaches 100.
 */
package webview.fragment;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvozo.framework.R;
import com.renvozo.meitupic.framework.js.JsCommandRouter;
import com.renvozo.meitupic.framework.web.MTCommonWebView;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.SimpleCommonWebViewListener;
import com.tencent.smtt.sdk.WebView;

import java.util.Map;

public class WebViewFragment extends Fragment {
    /**
     * Package-private, like jsBridge and callback, so code in the same package can reach these
     * fields directly.
     */
    MTCommonWebView webView;
    /**
     * 页面进度条
     */
    private ProgressBar progressBar;

    private String url;
    /**
     * Read only in onCreateView; a null or empty map turns the load into a plain loadUrl.
     */
    private Map<String, String> headers;
    JsCommandRouter jsBridge;
    WebViewCallback callback;

    private void setupWebView() {
        // webview监听
        SimpleCommonWebViewListener commonWebViewListener = new SimpleCommonWebViewListener() {

            @Override public boolean onInterruptDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                return super.onInterruptDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
            }

            /**
             * 自定义mtscript 拦截处理即可
             */
            @Override public boolean onInterruptExecuteScript(CommonWebView webView, Uri uri) {
                // The router always sees the command first. If a callback is set, it then decides
                // the return value, regardless of whether the router handled the command.
                boolean handled = jsBridge.handleCommand(webView, uri);
                if (callback != null) {
                    return callback.shouldOverrideScript(webView, uri);
                }
                return handled;
            }

            @Override public void onPageError(WebView view, int errorCode, String description, String failingUrl) {
                super.onPageError(view, errorCode, description, failingUrl);
            }

            @Override public void onPageSuccess(WebView view, String url) {
                super.onPageSuccess(view, url);
            }
        };

        webView.setCommonWebViewListener(commonWebViewListener);
        webView.setWebChromeClient(new MTCommonWebView.TitleChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden and onLoadComplete fires, so the callback runs every
                // time a load reaches 100.
                if (newProgress == 100) {
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    if (callback != null) {
                        callback.onLoadComplete();
                    }
                } else {
                    // Only an INVISIBLE bar is shown again; a GONE one stays hidden while its
                    // progress still updates.
                    if (View.INVISIBLE == progressBar.getVisibility()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }

            }
        });
    }

    /**
     * Same as the two-argument form, with transparentBg false so the original background is kept.
     */
    public static WebViewFragment newInstance(String url) {
        return newInstance(url, false);
    }

    /**
     * @param transparentBg true，设置为透明背景。默认为false，保持原有背景
     */
    public static WebViewFragment newInstance(String url, boolean transparentBg) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        // onCreateView reads this back with getBoolean, which gives false when the key is absent.
        bundle.putBoolean("KEY_TRANSPARENT", transparentBg);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.meitu_app__commonwebview_layout, container, false);
        webView = rootView.findViewById(R.id.webview_common_fragment);
        progressBar = rootView.findViewById(R.id.dialog_operate_progressbar);
        // The listeners are installed right after the views are found, before any load starts.
        setupWebView();
        if (getArguments() != null) {
            url = getArguments().getString("url");
            if (getArguments().getBoolean("KEY_TRANSPARENT")) {
                webView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        webView.setErrorLayoutId(R.layout.meitu_gdpr__guide_webview_no_network);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDisplayZoomControls(false);
        // A non-empty header map sends the request with those headers through request instead.
        if (headers == null || headers.isEmpty()) {
            webView.loadUrl(url);
        } else {
            webView.request(url, headers);
        }
        // Created after loadUrl or request is called, so the script listener reads jsBridge from
        // the field at the moment a command arrives.
        jsBridge = new JsCommandRouter(getActivity(), webView);
        return rootView;
    }

    public interface WebViewCallback {
        boolean shouldOverrideScript(CommonWebView webView, Uri uri);

        void onLoadComplete();
    }
}
