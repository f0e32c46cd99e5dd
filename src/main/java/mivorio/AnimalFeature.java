package mivorio;

import app.player.base.Feature;

import com.renvozo.mtobjdetect.MTAnimalData;

/*
该接口为抽象接口，所有需要动物宠物的feature需要实现，定义了动物数据的回调
 */
public interface AnimalFeature extends Feature {
    /**
     * 是否开启动物检测
     */
    boolean isDetectionEnabled();

    /**
     * 收到动物回调
     */
    void onDetected(MTAnimalData animalData, int layoutWidth, int layoutHeight);
}
