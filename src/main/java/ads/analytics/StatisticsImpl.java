/*
 * Fans each analytics event out to a list of EntityListener objects and also runs the base
 * EntityListener handling for it. It is a single instance, created when getInstance is first
 * called and reached only through it. Every handler calls the superclass method, blocks in
 * awaitInit2 until initialized is true, then passes the same entity to each listener in list
 * order. The constructor creates an empty list and sets initialized, so here the wait returns at
 * once and the loops have no listeners to call. getAppContext exposes the static appContext field.
 */
package ads.analytics;

import android.content.Context;

import com.renvozo.business.ads.analytics.common.entities.bigdata.AdFailedEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.AdPreImpressionEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.ClickEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.DownloadEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.ImpressionEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.LaunchEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.PlayEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.PreImpressionEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.SplashDelayClickEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.SplashDelayImpEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.SuccessfulJumpEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.ViewImpressionEntity;
import com.renvozo.business.ads.analytics.common.entities.server.DspEntity;
import com.renvozo.business.ads.analytics.common.entities.server.InstallPackageEntity;
import com.renvozo.business.ads.analytics.common.entities.server.LoadEntity;
import com.renvozo.business.ads.analytics.common.entities.server.MaterialEntity;
import com.renvozo.business.ads.analytics.common.entities.server.SettingEntity;
import com.renvozo.business.ads.analytics.common.entities.server.ThirdFailFallbackEntity;
import com.renvozo.business.ads.analytics.common.entities.server.ViewImpressionCloseEntity;

import app.analytics2.EntityListener;
import logging.Logger2;

import java.util.ArrayList;
import java.util.List;

public class StatisticsImpl extends EntityListener {

    protected static final boolean DEBUG = Logger2.DEBUG;
    private static Context appContext;

    /**
     * Listeners are called in list order, and each receives the same entity object.
     */
    private List<EntityListener> listeners;

    /**
     * Gate checked by awaitInit2; event handlers proceed only once it is true.
     */
    private boolean initialized;
    /**
     * Monitor used by awaitInit2 for waiting; any code that sets initialized must notify on it to
     * wake waiting threads.
     */
    private final Object lock = new Object();

    private void awaitInit2() {
        // Fast path without the lock; the loop inside re-checks under the lock, since wait can
        // return before the flag changes.
        if (!initialized) {
            synchronized (lock) {
                while (!initialized) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        if (DEBUG) {
                            Logger2.d("StatisticsImpl",
                                    "awaitInit() called, InterruptedException = "
                                            + e.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * The JVM runs this holder's class initialization once, on the first getInstance call, so one
     * instance is ever created.
     */
    private static class InstanceHolder {
        private static StatisticsImpl instance = new StatisticsImpl();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static StatisticsImpl getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The constructor is private, so getInstance is the only way to get the dispatcher. It has no
     * listeners to set up, so it is initialized at once and no event waits.
     */
    private StatisticsImpl() {
        listeners = new ArrayList<>();
        initialized = true;
    }

    @Override
    public void onAdFailed(AdFailedEntity entity) {
        // super runs before the wait. The loop after the wait needs listeners to be set. Every
        // handler below follows this same order.
        super.onAdFailed(entity);
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onAdFailed(entity);
        }
    }

    @Override
    public void onAdPreImpression(AdPreImpressionEntity entity) {
        super.onAdPreImpression(entity);
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onAdPreImpression(entity);
        }
    }

    @Override
    public void onComplete() {
        // ReportCollector.fillCommonInfo calls this for every report, so listeners get onComplete
        // before the entity's own event.
        super.onComplete();
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onComplete();
        }
    }

    @Override
    public void onClick(ClickEntity entity) {
        super.onClick(entity);
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onClick(entity);
        }
    }

    @Override
    public void onSplashDelayClick(SplashDelayClickEntity entity) {
        super.onSplashDelayClick(entity);
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onSplashDelayClick(entity);
        }
    }

    @Override
    public void onDownload(DownloadEntity entity) {
        super.onDownload(entity);
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onDownload(entity);
        }
    }

    @Override
    public void onDsp(DspEntity entity) {

        super.onDsp(entity);
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onDsp(entity);
        }
    }

    @Override
    public void onImpression(ImpressionEntity entity) {
        // Impressions follow the same super, wait, then loop order as every handler here.
        super.onImpression(entity);
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onImpression(entity);
        }
    }

    @Override
    public void onSplashDelayImpression(SplashDelayImpEntity entity) {
        super.onSplashDelayImpression(entity);
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onSplashDelayImpression(entity);
        }
    }

    @Override
    public void onInstallPackage(InstallPackageEntity entity) {
        super.onInstallPackage(entity);
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onInstallPackage(entity);
        }
    }

    @Override
    public void onLaunch(LaunchEntity entity) {
        super.onLaunch(entity);
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onLaunch(entity);
        }
    }

    @Override
    public void onLoad(LoadEntity entity) {
        // Load events from AdReporter.reportCpm2 arrive here after ReportCollector fills them.
        super.onLoad(entity);
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onLoad(entity);
        }
    }

    @Override
    public void onMaterial(MaterialEntity entity) {
        super.onMaterial(entity);
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onMaterial(entity);
        }
    }

    @Override
    public void onPlay(PlayEntity entity) {
        super.onPlay(entity);
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onPlay(entity);
        }
    }

    @Override
    public void onPreImpression(PreImpressionEntity entity) {
        super.onPreImpression(entity);
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onPreImpression(entity);
        }
    }

    @Override
    public void onSetting(SettingEntity entity) {
        super.onSetting(entity);
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onSetting(entity);
        }
    }

    @Override
    public void onSuccessfulJump(SuccessfulJumpEntity entity) {
        super.onSuccessfulJump(entity);
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onSuccessfulJump(entity);
        }
    }

    @Override
    public void onThirdFailFallback(ThirdFailFallbackEntity entity) {
        super.onThirdFailFallback(entity);
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onThirdFailFallback(entity);
        }
    }

    @Override
    public void onViewImpression(ViewImpressionEntity entity) {
        // The entity already carries abcode in event_params, added by
        // ReportCollector.viewImpression2 before dispatch.
        super.onViewImpression(entity);
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onViewImpression(entity);
        }
    }

    @Override
    public void onViewImpressionClose(ViewImpressionCloseEntity entity) {
        // Last handler; it uses the same order, so a listener sees this event only after the base
        // class has handled it.
        super.onViewImpressionClose(entity);
        awaitInit2();
        for (EntityListener l : listeners) {
            l.onViewImpressionClose(entity);
        }
    }

}
