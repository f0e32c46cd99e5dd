/*
 * Hosts one web page in a fragment and routes the page's command URLs to the generators from
 * WebConfig. onCreate reads the launch params; onCreateView builds the view holder, wires the web
 * view's listeners and requests the url. The page's commands then reach executeCommand and call
 * back into this fragment's OnJsExecuteListener methods. Back and close clicks first look for an
 * event registered for the page's current url and dispatch it to the page; otherwise they go back
 * in history or finish the activity. The web view is resumed, paused and destroyed along with the
 * fragment's view.
 */
package com.renvozo.mtcpweb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvozo.mtcpweb.WebConfig.Online;
import com.renvozo.mtcpweb.jsbridge.OnJsExecuteListener;
import com.renvozo.mtcpweb.jsbridge.command.JavascriptCommand;
import com.renvozo.mtcpweb.jsbridge.command.common.OpenAlbumCommand;
import com.renvozo.mtcpweb.jsbridge.command.common.OpenCameraCommand;
import com.renvozo.mtcpweb.jsbridge.generator.CommonScriptFactory;
import com.renvozo.mtcpweb.jsbridge.generator.ICommandGenerator;
import com.renvozo.mtcpweb.util.T;
import com.renvozo.mtcpweb.viewholder.IViewHolder;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.SimpleCommonWebViewListener;

import app.webview2.DelegatingScriptListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The web page of the web component: loads the url of its LaunchWebParams (argument
 * Online.ARG_PARAM) into the view holder's web view, and runs the page's commands (the
 * generators of WebConfig). A page may take over the back key and the close button by
 * registering an event for its url (backAction, closeAction).
 */
public abstract class AbsWebViewFragment extends Fragment implements OnJsExecuteListener {

    public static final String FRAGMENT_TAG = "AbsWebViewFragment";

    protected LaunchWebParams mParams;
    protected IViewHolder mViewHolder;
    protected CommonWebView mWebView;

    /**
     * Built once per fragment; WebConfig decides which generators it holds.
     */
    private final ICommandGenerator mCommandGenerator = WebConfig.createCommandGenerator();
    /**
     * Both maps go from a page url to the event name that page registered; a second registration
     * for the same url replaces the first.
     */
    private final Map<String, String> mBackEvents = new HashMap<>();
    private final Map<String, String> mCloseEvents = new HashMap<>();

    public abstract IViewHolder onCreateViewHolder();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The params are null when the fragment was made without arguments; onCreateView then puts
        // empty ones in their place.
        mParams = args == null ? null : (LaunchWebParams) args.getSerializable(Online.ARG_PARAM);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // With an empty url and title, nothing is requested, and the title is taken from the page
        // once one loads.
        if (mParams == null) {
            mParams = new LaunchWebParams.Builder("", "").create();
        }
        mViewHolder = onCreateViewHolder();
        // One click listener serves both bar buttons: any click whose view id is not the back
        // button's is treated as the close button.
        View root = mViewHolder.onCreateView(inflater, container, mParams, v -> {
            if (v.getId() == mViewHolder.getBackButtonId()) {
                // A back event registered for the current url goes to the page; only without one
                // does the page go back in history or close.
                if (!checkBackClick()) {
                    onBack();
                }
            } else if (!dispatchRegisteredEvent(mCloseEvents)) {
                finishActivity();
            }
        });
        mWebView = mViewHolder.getWebView();
        mWebView.setCommonWebViewListener(new SimpleCommonWebViewListener() {
            @Override
            public boolean onInterruptExecuteScript(CommonWebView webView, Uri uri) {
                // The command URL is handed to the generators, and the result says whether one of
                // them made and ran a command.
                return executeCommand(uri);
            }

            @Override
            public void onPageStarted(com.tencent.smtt.sdk.WebView webView, String url, android.graphics.Bitmap favicon) {
                // Progress restarts at the initial percent on each page start and jumps to 100 on
                // success.
                mViewHolder.setProgress(Online.PROGRESS_INIT_PERCENT);
            }

            @Override
            public void onPageSuccess(com.tencent.smtt.sdk.WebView webView, String url) {
                mViewHolder.setProgress(100);
                // Only a launch with an empty title takes the page's own title; a given title
                // stays.
                if (TextUtils.isEmpty(mParams.title)) {
                    mViewHolder.setTitle(webView.getTitle());
                }
            }
        });
        // The page's title commands (setTitle, setNavigationBarTitle) reach the bar through its script listener.
        mWebView.setMTCommandScriptListener(new DelegatingScriptListener() {
            @Override
            public void onReceivedTitle(android.webkit.WebView webView, String title) {
                mViewHolder.setTitle(title);
            }
        });
        // An empty url requests nothing, so the page stays blank until onNewIntent brings a url.
        if (!TextUtils.isEmpty(mParams.url)) {
            mWebView.request(mParams.url);
        }
        return root;
    }

    /** Runs the page's command that the uri names; false when no generator knows it. */
    public boolean executeCommand(Uri uri) {
        Activity activity = getActivity();
        // Commands that arrive once the fragment has no activity, or after onDestroyView has
        // cleared the web view, are refused with false.
        if (activity == null || mWebView == null || uri == null) {
            return false;
        }
        // The fragment is passed twice: once as the Fragment a command may need, and once as the
        // listener that receives the command's close, back-event, close-event and toast requests.
        JavascriptCommand command = mCommandGenerator.generateCommand(activity, this, mWebView, uri, this);
        if (command == null) {
            return false;
        }
        // The command runs at once, on the calling thread, and true is returned whatever it does.
        command.handleWork();
        return true;
    }

    /** True when the page registered its own back event, which it now gets. */
    public boolean checkBackClick() {
        return dispatchRegisteredEvent(mBackEvents);
    }

    /** Goes back in the page's history, else closes the page. */
    public boolean onBack() {
        // Returns true in both cases, so the back press always counts as handled here.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finishActivity();
        }
        return true;
    }

    protected void handleRefreshContent() {
        if (mWebView != null) {
            mWebView.reload();
        }
    }

    /** A new launch of the activity loads the url of its params. */
    public void onNewIntent(Intent intent) {
        // A new intent is ignored, keeping the current page and params, when it has no params, has
        // an empty url, or arrives before the web view exists.
        LaunchWebParams params = intent == null ? null : (LaunchWebParams) intent.getSerializableExtra(Online.ARG_PARAM);
        if (params != null && !TextUtils.isEmpty(params.url) && mWebView != null) {
            mParams = params;
            mViewHolder.setTitle(params.title);
            mWebView.request(params.url);
        }
    }

    /** The album and camera requests of the page's commands come back here. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OpenAlbumCommand.REQUEST_CODE) {
            // A cancelled result, a failed result, or one with no picked data all answer the page
            // with the error path (the third argument is true).
            boolean picked = resultCode == Activity.RESULT_OK && data != null && data.getData() != null;
            if (picked) {
                OpenAlbumCommand.postImageToH5(mWebView, data.getData(), false);
            } else {
                OpenAlbumCommand.postImageToH5(mWebView, (String) null, true);
            }
        } else if (requestCode == OpenCameraCommand.REQUEST_CODE) {
            // No path is passed from here; the third argument is true for any result other than
            // RESULT_OK, as in the album's failure case.
            OpenCameraCommand.postImageToH5(mWebView, null, resultCode != Activity.RESULT_OK);
        }
    }

    @Override
    public void onCallWebClose() {
        finishActivity();
    }

    @Override
    public void onRegistBackEvent(String url, String eventName) {
        // The event applies only while the web view shows exactly this url.
        mBackEvents.put(url, eventName);
    }

    @Override
    public void onRegistCloseEvent(String url, String eventName) {
        mCloseEvents.put(url, eventName);
    }

    @Override
    public void onShotToast(String text) {
        T.showShort(text);
    }

    private boolean dispatchRegisteredEvent(Map<String, String> events) {
        // Looked up by the url the web view shows now, so an event registered on an earlier page
        // in the history does not fire on a later one.
        String eventName = mWebView == null ? null : events.get(mWebView.getUrl());
        if (TextUtils.isEmpty(eventName)) {
            return false;
        }
        // The dispatch script is loaded into the current page as a javascript: URL.
        mWebView.loadUrl(CommonScriptFactory.createDispatchEventScript(eventName));
        return true;
    }

    private void finishActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            // Destroyed before super.onDestroyView, then nulled, so later calls such as
            // executeCommand, onBack or handleRefreshContent find no web view.
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }
}
