package com.renvozo.bean.music;

import com.renvozo.music.MusicItemEntity;

/**
 * The music pool's answer: the one music that the editor picks by itself.
 */
public class AutoSelectMusicResponseBean {
    private MusicItemEntity musicItemEntity;

    public MusicItemEntity getMusicItemEntity() {
        return musicItemEntity;
    }
}
