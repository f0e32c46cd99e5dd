/*
 * Process-wide registry of JS bridge command generators, keyed by a scheme string, and of the
 * factory that creates share workers. A static block seeds the "mtcommand" key with the Common,
 * MTEC and Action generators. createCommandGenerator wraps the whole registry in an
 * AggregateCommandGenerator, and register/unregister add or remove generators under a key. The
 * default share factory returns workers that ignore every request until setWebShareWorkerGenerator
 * installs another factory.
 */
package com.renvozo.mtcpweb;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvozo.mtcpweb.jsbridge.generator.ActionCommandGenerator;
import com.renvozo.mtcpweb.jsbridge.generator.AggregateCommandGenerator;
import com.renvozo.mtcpweb.jsbridge.generator.CommonCommandGenerator;
import com.renvozo.mtcpweb.jsbridge.generator.ICommandGenerator;
import com.renvozo.mtcpweb.jsbridge.generator.MTECCommandGenerator;
import com.renvozo.mtcpweb.share.IWebShareWorker;
import com.renvozo.mtcpweb.share.IWebShareWorkerGenerator;
import com.renvozo.mtcpweb.share.OnJsShareListener;
import com.renvozo.mtcpweb.share.ShareParams;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All members are static, so registrations and the share factory are shared by every web page in
 * the process.
 */
public class WebConfig {

    /**
     * Url 的 Host
     */
    public static final String KEY_DEFAULT_SCHEME = "mtcommand";

    /**
     * {@link ICommandGenerator} 集合
     */
    private static final Map<String, ArrayList<ICommandGenerator>> sCommandGenerators = new ConcurrentHashMap<>();

    /**
     * Default factory: openShareDialog does nothing and never calls the listener, so sharing has
     * no effect until a real generator is set.
     */
    private static IWebShareWorkerGenerator sWebShareWorkerGenerator = new IWebShareWorkerGenerator() {
        @Override
        public IWebShareWorker generate(@NonNull Fragment fragment) {
            return new IWebShareWorker() {
                @Override
                public void openShareDialog(int shareType, @NonNull ShareParams params, @Nullable OnJsShareListener listener) {

                }
            };
        }
    };

    static {
        //默认添加【公共】【MTEC】【Action】 指令构造器
        ArrayList<ICommandGenerator> defaultGenerators = new ArrayList<>();
        // The three defaults go into the list in this order, ahead of any generator later
        // registered under the same key.
        defaultGenerators.add(new CommonCommandGenerator());
        defaultGenerators.add(new MTECCommandGenerator());
        defaultGenerators.add(new ActionCommandGenerator());

        sCommandGenerators.put(KEY_DEFAULT_SCHEME, defaultGenerators);
    }

    /**
     * @return 创建一个聚合所有已注册构造器的指令构造器
     */
    public static ICommandGenerator createCommandGenerator() {
        // Builds a new aggregator on every call, passing the registry map itself.
        return new AggregateCommandGenerator(sCommandGenerators);
    }

    /**
     * Asks the current factory for a new worker bound to the given fragment on each call.
     */
    public static IWebShareWorker getWebShareWorker(@NonNull Fragment fragment) {
        return sWebShareWorkerGenerator.generate(fragment);
    }

    @Deprecated
    public static void register(ICommandGenerator generator) {
        // Shortcut that registers under KEY_DEFAULT_SCHEME, next to the three default generators.
        register(KEY_DEFAULT_SCHEME, generator);
    }

    /**
     * 设置分享工作者构建器
     *
     * @param generator 分享工作者构建器
     */
    public static void setWebShareWorkerGenerator(@NonNull IWebShareWorkerGenerator generator) {
        // Affects only later getWebShareWorker calls; workers already created keep their old
        // behaviour.
        sWebShareWorkerGenerator = generator;
    }

    @Deprecated
    public static void unregister(ICommandGenerator generator) {
        // Shortcut that removes from the KEY_DEFAULT_SCHEME list.
        unregister(KEY_DEFAULT_SCHEME, generator);
    }

    /**
     * 注册一个自定义指令集合构造器，解决自定义指令
     *
     * @param scheme    Uri 的 host
     * @param generator 自定义构造器
     */
    public static void register(String scheme, ICommandGenerator generator) {
        // An empty or null scheme or a null generator is ignored without error. The first
        // registration for a scheme creates its list. Registering the same generator twice adds it
        // twice.
        if (!TextUtils.isEmpty(scheme) && generator != null) {
            ArrayList<ICommandGenerator> generators = sCommandGenerators.get(scheme);
            if (generators == null) {
                generators = new ArrayList<>();
                sCommandGenerators.put(scheme, generators);
            }
            generators.add(generator);
        }
    }

    /**
     * 注销一个构造器。{@link #register(String, ICommandGenerator)}
     *
     * @param scheme    Uri 的 host
     * @param generator 自定义构造器
     */
    public static void unregister(String scheme, ICommandGenerator generator) {
        // ArrayList.remove drops only the first equal entry, so a generator registered twice needs
        // two calls. An emptied list stays in the map.
        if (!TextUtils.isEmpty(scheme) && generator != null) {
            ArrayList<ICommandGenerator> generators = sCommandGenerators.get(scheme);
            if (generators != null) {
                generators.remove(generator);
            }
        }
    }


    /**
     * 线上配置
     */
    public static class Online {

        /**
         * 进度条初始默认显示10%
         */
        public static final int PROGRESS_INIT_PERCENT = 10;

        /**
         * 进度条消失时长
         */
        public static final long PROGRESS_HIDE_TIME = 1000;

        /**
         * 页面传参 KEY
         */
        public static final String ARG_PARAM = "param";

        /**
         * 标题显示的默认最大的EMS值
         */
        public static final int MAX_TITLE_EMS_DEFAULT = 9;

        /**
         * 标题显示最大EMS（关闭按钮显示时）
         */
        public static final int MAX_TITLE_EMS_CLOSE_BUTTON_SHOW = MAX_TITLE_EMS_DEFAULT - 2;
    }
}
