/*
 * Shares content that a web page describes to a social platform. execute hands the command URI to
 * WebViewParamParser, which parses it into a RedH5ShareBean. The callback maps the numeric share
 * type to a channel name, then runs image encoding and the share call as the task of a progress
 * dialog. shareToPlatform packs the values into a ShareBean and passes it to share2.ShareHelper
 * with a listener that does nothing with the outcome.
 */
package com.renvozo.meitupic.framework.js;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.bean.RedH5ShareBean;
import com.renvozo.libmtsns.framwork.i.ShareListener;
import com.renvozo.libmtsns.framwork.i.SharePlatform2;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.share.ShareHelper;
import com.renvozo.mtcommunity.common.bean.ShareBean;
import com.renvozo.webview.core.CommonWebView;

import encoder.ShareImageEncoder;
import app.script2.ScriptBase;
import share.ShareResult;
import app.webview.WebViewParamParser;

/**
 * 分享脚本
 */
public class ShareScript extends ScriptBase {

    private ShareHelper shareHelper = new ShareHelper();

    /**
     * Set in the constructor for the same web view; execute relies on it being present.
     */
    protected WebViewParamParser bridge;

    public ShareScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
        bridge = new WebViewParamParser(webView);
    }

    @Override
    public boolean canHandle() {
        return false;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean execute() {
        loadShareData(getProtocolUri());
        // Returns true before parsing or sharing has finished; nothing here reports whether the
        // share succeeded.
        return true;
    }

    private void loadShareData(Uri protocolUri) {
        bridge.parseWithModel(protocolUri, new WebViewParamParser.ModelCallback<RedH5ShareBean>(
                        RedH5ShareBean.class) {

                    @Override
                    public void onModelParsed(RedH5ShareBean bean) {
                        // Declared final so the anonymous progress dialog below can capture it.
                        final String shareChannel;
                        // Types 1 to 7 each map to one channel name, for example share_type 2
                        // gives "WeChat_Friend"; any other value gives an empty string, which is
                        // passed on unchanged.
                        switch (bean.getShare_type()) {
                            case 1:
                                shareChannel = "SHARE_ITEM_QQ";
                                break;
                            case 2:
                                shareChannel = "WeChat_Friend";
                                break;
                            case 3:
                                shareChannel = "QQ_Zone";
                                break;
                            case 4:
                                shareChannel = "WeiBo";
                                break;
                            case 5:
                                shareChannel = "WeChat_Moments";
                                break;
                            case 6:
                                shareChannel = "Facebook";
                                break;
                            case 7:
                                shareChannel = "Instagram";
                                break;
                            default:
                                shareChannel = "";
                                break;
                        }
                        // Encoding and sharing run as the dialog's task, so the progress dialog is
                        // on screen while they run.
                        new MtprogressDialog(ShareScript.this.getActivity(), true) {

                            @Override
                            public void runTask() {

                                ShareImageEncoder encoder = new ShareImageEncoder();
                                // The image is always encoded with the "facebook" argument,
                                // whatever channel was chosen.
                                String encodedImage = encoder.encode(bean.getImage(), "facebook");
                                shareToPlatform(ShareScript.this.getActivity(), shareChannel, encodedImage, bean.getUrl(),
                                        bean.getTitle(),
                                        bean.getContent());
                            }
                        }.show();

                    }
                }
        );
    }

    public void shareToPlatform(Activity activity, String shareChannel, String encodedImage, String url, String title, String content) {

        ShareBean shareBean = new ShareBean();
        shareBean.setTitle(title);
        shareBean.setContent(content);
        shareBean.setImage(encodedImage);
        shareBean.setUrl(url);
        // The listener's body is empty, so status and error codes from the platform are dropped
        // and nothing is sent back to the page.
        new share2.ShareHelper().share(activity, shareChannel, shareBean, new ShareListener() {
            @Override
            public void onStatus(SharePlatform2 sharePlatform, int errorCode, ShareResult shareResult, Object... objects) {
            }
        });
    }
}
