/*
 * Gives the app one-line static entry points into community screens, services and helpers, each
 * reached by reflectively invoking a public static method or constructor. Methods that produce a
 * value return null without logging when the lookup or call throws; void launchers print the stack
 * trace and return normally. Some targets are named by string and loaded with Class.forName, so a
 * missing one is a caught ClassNotFoundException. Others are referenced through class literals, so
 * a missing one raises NoClassDefFoundError, an Error the catch blocks do not handle. No state is
 * kept between calls.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.bean.textpic.TextPicData;
import com.renvozo.community.ui.publish.CommunityPublishActivity;
import com.renvozo.community.ui.redpacket.RedPacketAlbumActivity;
import com.renvozo.meitupic.community.bean.TipsBean;
import com.renvozo.mtcommunity.common.bean.InitBean;
import com.renvozo.mtcommunity.common.bean.TagInfo;
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil;
import com.renvozo.mtcommunity.detail.ImageDetailActivity;
import com.renvozo.mtcommunity.mtscript.RedirectCommunityScript;
import com.renvozo.mtcommunity.recommend.AttentionRecommendActivity;
import com.renvozo.mtcommunity.search.activity.CommunityTagSearchActivity;
import com.renvozo.mtcommunity.textrecommend.TextRecommendFeedActivity;
import com.renvozo.mtcommunity.usermain.UserHelper;
import com.renvozo.mtcommunity.usermain.UserMainBgSetupActivity;
import com.renvozo.music.MusicItemEntity;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

public class CommunityLauncher {

    /**
     * Returns null on any failure, including when the named method is an instance member: invoke
     * with a null receiver then throws NullPointerException, which is caught here.
     */
    public static ScriptBase getRedirectScript(Activity activity, CommonWebView webView, Uri uri) {
        try {
            // Reading the static Companion field triggers static initialization of
            // RedirectCommunityScript before the lookup runs.
            RedirectCommunityScript.Companion companion = RedirectCommunityScript.Companion;
            Method method = RedirectCommunityScript.class.getMethod("getRedirectCommunityScriptInstance",
                    Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            // If the returned object is not a ScriptBase, the cast throws ClassCastException and
            // the method also returns null.
            return (ScriptBase) method.invoke(null, activity, webView, uri);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null result means either that the target returned null or that the lookup or call threw;
     * callers see no difference.
     */
    public static InitBean.SaveAndShareButtonStyle getShareButtonStyle() {
        try {
            CommonConfigUtil util = CommonConfigUtil.INSTANCE;
            // With no parameter types given, getMethod only matches a public method that takes no
            // arguments, and invoke(null) also requires that method to be static.
            Method method = CommonConfigUtil.class.getMethod("getShare_oneFromSP");
            method.setAccessible(true);
            return (InitBean.SaveAndShareButtonStyle) method.invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static void openUserMainBgSetup(Activity activity, String selectIamge) {
        try {
            UserMainBgSetupActivity.Companion companion = UserMainBgSetupActivity.Companion;
            Method method = UserMainBgSetupActivity.class.getMethod("launchUserMainBgSetup",
                    Activity.class, String.class);
            method.setAccessible(true);
            method.invoke(null, activity, selectIamge);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the three-argument constructor with a null AttributeSet, the usual way to build a view
     * in code instead of inflating it from XML.
     */
    public static View createPublishScheduleView(Context context) {
        try {
            Class<?> cls = Class.forName("com.renvozo.mtcommunity.publish.manage.PublishScheduleView");
            // getConstructor finds only public constructors whose parameters are exactly Context,
            // AttributeSet and primitive boolean.
            Constructor<?> constructor = cls.getConstructor(Context.class, AttributeSet.class, boolean.class);
            constructor.setAccessible(true);
            // newInstance wraps any exception thrown by the constructor in
            // InvocationTargetException, which is caught and turned into null.
            return (View) constructor.newInstance(context, null, true);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null if the class or factory method is missing or throws, so callers must check
     * before adding the fragment to a transaction.
     */
    public static Fragment newSaveAndShareFeedFragment() {
        try {
            Class<?> cls = Class.forName("com.renvozo.mtcommunity.homepager.fragment.SaveAndShareFeedFragment");
            Method method = cls.getMethod("newSaveAndShareFeedFragmentInstance");
            method.setAccessible(true);
            return (Fragment) method.invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * invoke boxes dragonBallSize as an Integer and unwraps it for the primitive int parameter; a
     * null result means either a failure or a null from the target.
     */
    public static TipsBean queryNeedShowTipsBean(int dragonBallSize) {
        try {
            Class<?> cls = Class.forName("com.renvozo.mtcommunity.homepager.tips.TipsManager");
            Method method = cls.getMethod("queryNeedShowTipsBean", int.class);
            method.setAccessible(true);
            return (TipsBean) method.invoke(null, dragonBallSize);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * long.class and int.class must match the target's primitive types exactly; a target declared
     * with Long or Integer would not be found, and the call would end in the catch.
     */
    public static void openAttentionRecommend(Activity activity, long actionType, int params,
            String from, int currentNum) {
        try {
            AttentionRecommendActivity.Companion companion = AttentionRecommendActivity.Companion;
            Method method = AttentionRecommendActivity.class.getMethod("startAttentionRecommendActivity",
                    Activity.class, long.class, int.class, String.class, int.class);
            method.setAccessible(true);
            method.invoke(null, activity, actionType, params, from, currentNum);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The three publish launchers below call differently named static methods on
     * CommunityPublishActivity, so only the method name tells them apart.
     */
    public static void openPublishForImage(Activity activity, String params, String mPictoJson) {
        try {
            CommunityPublishActivity.Companion companion = CommunityPublishActivity.Companion;
            Method method = CommunityPublishActivity.class.getMethod("startCommunityPublishActivityForImage",
                    Activity.class, String.class, String.class);
            method.setAccessible(true);
            method.invoke(null, activity, params, mPictoJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both lists are looked up by the raw List type, so element types play no part in matching.
     */
    public static void openPublishForImages(Activity activity, List<PhotoInfoBean> photoInfoList,
            List<TagInfo> tags, MusicItemEntity dataMusic, String pictoId, boolean topicChallenge) {
        try {
            CommunityPublishActivity.Companion companion = CommunityPublishActivity.Companion;
            Method method = CommunityPublishActivity.class.getMethod("startCommunityPublishActivityForImages",
                    Activity.class, List.class, List.class, MusicItemEntity.class,
                    String.class, boolean.class);
            method.setAccessible(true);
            method.invoke(null, activity, photoInfoList, tags, dataMusic, pictoId, topicChallenge);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openPublishForTextImage(Activity activity, String params, TextPicData textPicData) {
        try {
            CommunityPublishActivity.Companion companion = CommunityPublishActivity.Companion;
            Method method = CommunityPublishActivity.class.getMethod("startCommunityPublishActivityForTextImage",
                    Activity.class, String.class, TextPicData.class);
            method.setAccessible(true);
            method.invoke(null, activity, params, textPicData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fourteen types given to getMethod must stay in the same order as the arguments passed to
     * invoke; swapping two values of the same type, such as the String paths, would still match
     * and put values in the wrong slots.
     */
    public static void openPublishForVideo(Activity activity, String themeId, String themeDesc,
            int filterId, int waterMarkId, long waterMarkTime, TagInfo themeInfoTikTok,
            String videoPath, int duration, String imagePath, String metaData,
            MusicItemEntity music, String arPath, boolean qmUpload) {
        try {
            CommunityPublishActivity.Companion companion = CommunityPublishActivity.Companion;
            Method method = CommunityPublishActivity.class.getMethod("startCommunityPublishActivityForVideo",
                    Activity.class, String.class, String.class, int.class, int.class,
                    long.class, TagInfo.class, String.class, int.class, String.class,
                    String.class, MusicItemEntity.class, String.class, boolean.class);
            method.setAccessible(true);
            method.invoke(null, activity, themeId, themeDesc, filterId, waterMarkId,
                    waterMarkTime, themeInfoTikTok, videoPath, duration, imagePath,
                    metaData, music, arPath, qmUpload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openTagSearch(Activity activity) {
        try {
            CommunityTagSearchActivity.Companion companion = CommunityTagSearchActivity.Companion;
            Method method = CommunityTagSearchActivity.class.getMethod("startCommunityTagSearchActivity", Activity.class);
            method.setAccessible(true);
            method.invoke(null, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both detail launchers pick a static method on ImageDetailActivity by name and parameter
     * list; if the lookup fails, the stack trace is printed and no screen opens.
     */
    public static void openDetailWithFloatWindow(Activity activity, int feedId, String from,
            int type, int typeId) {
        try {
            ImageDetailActivity.Companion companion = ImageDetailActivity.Companion;
            Method method = ImageDetailActivity.class.getMethod("startDetailActivityByFeedIdWithFloatWindow",
                    Activity.class, int.class, String.class, int.class, int.class);
            method.setAccessible(true);
            method.invoke(null, activity, feedId, from, type, typeId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openDetailForFunctionRecommend(Activity activity, int feed, String typeStr) {
        try {
            ImageDetailActivity.Companion companion = ImageDetailActivity.Companion;
            Method method = ImageDetailActivity.class.getMethod("startDetailActivityForFunctionRecommend",
                    Activity.class, int.class, String.class);
            method.setAccessible(true);
            method.invoke(null, activity, feed, typeStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a Context, so the target must declare Context as its parameter type; getMethod does
     * not match a method declared with a subclass type such as Activity.
     */
    public static void openRedPacketAlbum(Context context) {
        try {
            int NO_FLAG = RedPacketAlbumActivity.NO_FLAGS;
            Method method = RedPacketAlbumActivity.class.getMethod("startRedPacketActivity",
                    Context.class);
            method.setAccessible(true);
            method.invoke(null, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopUploadService(Context context) {
        try {
            // The service class is loaded by name, so if it is absent the ClassNotFoundException
            // is caught, and the call does nothing beyond printing it.
            Class<?> cls = Class.forName("com.renvozo.community.album.base.upload.UploadFeedService");
            Method method = cls.getMethod("startServiceForStop", Context.class);
            method.setAccessible(true);
            method.invoke(null, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openTextRecommendFeed(Context context) {
        try {
            TextRecommendFeedActivity.Companion companion = TextRecommendFeedActivity.Companion;
            Method method = TextRecommendFeedActivity.class.getMethod("startTextRecommendFeedActivity",
                    Context.class);
            method.setAccessible(true);
            method.invoke(null, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * invoke boxes uid as a Long and unwraps it for the target's long parameter; reading
     * UserHelper.INSTANCE first initializes UserHelper before the lookup.
     */
    public static void openUserMain(Context context, long uid) {
        try {
            UserHelper helper = UserHelper.INSTANCE;
            Method method = UserHelper.class.getMethod("startUserMainActivity",
                    Context.class, long.class);
            method.setAccessible(true);
            method.invoke(null, context, uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
