/*
 * Returns a new PlayerStrategyInfo on each call, so a caller can change its copy without affecting
 * objects handed to others.
 */
package media.info;

import com.renvozo.library.media.model.startegy.PlayerStrategyInfo;

/**
 * @desc  播放器策略工厂类
 */
public class PlayerStrategyInfoFactory {

    /**
     * 创建播放器策略对象，默认开启 savedAutoPrepared
     * @return  播放器策略对象
     */
    public static PlayerStrategyInfo createPlayerStrategyInfo() {
        PlayerStrategyInfo playerStrategyInfo = new PlayerStrategyInfo();
        playerStrategyInfo.setSavedAutoPrepared(true);

        return playerStrategyInfo;
    }
}
