/*
 * Abstract callback base with one empty hook per analytics entity type, plus a final completion
 * hook. Every method does nothing by default. A subclass overrides only the events it cares about
 * and may ignore the rest. Entity types come from two packages: bigdata, for user-facing events
 * such as clicks and impressions, and server, for material, load, setting, DSP, fallback, close
 * and install records.
 */
package app.analytics2;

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

/**
 * <p>
 * 实体的监听器
 */

public abstract class EntityListener {

    /**
     * Default is a no-op; subclasses override it to handle the entity.
     */
    public void onImpression(ImpressionEntity impressionEntity) {

    }

    public void onClick(ClickEntity clickEntity) {

    }

    public void onSplashDelayClick(SplashDelayClickEntity dealyClickEntity){

    }

    public void onDownload(DownloadEntity downloadEntity) {

    }

    public void onPlay(PlayEntity playEntity) {

    }

    public void onLaunch(LaunchEntity launchEntity) {

    }

    /**
     * Takes a server-package entity, as do onLoad, onSetting, onDsp, onThirdFailFallback,
     * onViewImpressionClose and onInstallPackage.
     */
    public void onMaterial(MaterialEntity materialEntity) {

    }

    public void onLoad(LoadEntity loadEntity) {

    }

    public void onSetting(SettingEntity settingEntity) {

    }

    public void onDsp(DspEntity dspEntity) {

    }

    public void onAdFailed(AdFailedEntity adFailedEntity) {

    }

    public void onThirdFailFallback(ThirdFailFallbackEntity thirdFailFallbackEntity) {

    }

    public void onPreImpression(PreImpressionEntity preImpressionEntity) {

    }

    public void onAdPreImpression(AdPreImpressionEntity adPreImpressionEntity) {

    }

    public void onViewImpression(ViewImpressionEntity viewImpressionEntity){

    }

    public void onSplashDelayImpression(SplashDelayImpEntity splashDelayImpEntity) {

    }

    /**
     * Receives the close counterpart of onViewImpression, from the server package rather than
     * bigdata.
     */
    public void onViewImpressionClose(ViewImpressionCloseEntity viewImpereEntity){

    }

    public void onSuccessfulJump(SuccessfulJumpEntity successfulJumpEntity) {

    }

    public void onInstallPackage(InstallPackageEntity installPackageEntity) {

    }

    /**
     * Takes no entity; a subclass can use it to finish work started by the per-entity hooks.
     */
    public void onComplete() {

    }

}
