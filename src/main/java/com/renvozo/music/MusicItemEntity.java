/*
 * Holds one music track's metadata, volumes and playback state, and works out where its audio file
 * lives. generateMuiscItemEntity builds tracks from a MusicBean. The audio path defaults to a
 * hidden file named after the material id, in a MusicMaterialData directory under the app's
 * external files directory, or under its cache directory when that is unavailable. getPlayUrl uses
 * the local file when it exists and the online URL otherwise. Equality and hash codes use only the
 * material id.
 */
package com.renvozo.music;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.common.bean.MusicBean;

import java.io.File;
import java.io.Serializable;

import files.FileUtils;

@Keep
public class MusicItemEntity implements MusicPlayController.OnlineMusicItem, Cloneable, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 是否静音
     */
    private boolean mute;
    /**
     * 原生音轨音量
     */
    private int mOriginalVolume;
    /**
     * 添加的音乐音量
     */
    private int mMusicVolume = 50;

    private long material_id;
    //缩略图url
    private String thumbnail_url;
    //在线播放地址
    private String zip_url;
    private String name;
    //演唱者名字
    private String singer;
    private String copyright;
    //音乐的时长
    private float duration;
    //来源，-1 为内置音乐
    private int source;
    //素材 tid
    private String tid;
    //全局排序字段
    private int sort;
    //推荐排序
    private int recommend_sort;
    //所属的子分类
    private long subCaterogyId;
    //拖动裁剪控件拖动偏移
    @Deprecated
    private int scrollX;

    private int type;
    //本地音乐存储路径
    private String downloadPath;

    private long startTime;
    private long scrollStartTime;
    private int videoDuration;
    public String musicOP;

    public static MusicItemEntity generateMuiscItemEntity(MusicBean musicBean) {
        MusicItemEntity entity = new MusicItemEntity();
        entity.setTid(musicBean.getTid());
        entity.setMaterialId(musicBean.getMusicId());
        entity.setSubCaterogyId(0);
        entity.setType(0);
        entity.setDuration(musicBean.getDuration());
        entity.setThumbnail_url(musicBean.getThumbnail());
        entity.setZip_url(musicBean.getUrl());
        entity.setName(musicBean.getMusicName());
        entity.setSinger(musicBean.getSinger());
        entity.setMusicSource(musicBean.getMusicSource());
        // The bean's music source fills both musicSource and source, so isOriginalSound and
        // isBuildInMusic read the same value for entities built here.
        entity.setSource(musicBean.getMusicSource());
        entity.setStartTime(musicBean.getStartPos());
        entity.musicOP = musicBean.getMusicOP();
        entity.setUserVoice(true);
        // A URL that does not start with http is taken as a local file path and stored as the
        // download path; a null URL leaves the default path in place.
        if (musicBean.getUrl() != null && !musicBean.getUrl().startsWith("http")) {
            entity.setDownloadPath(musicBean.getUrl());
        }
        return entity;
    }

    public static String getMelteNorPath() {
        File externalFilesDir = BaseApplication.getApplication().getExternalFilesDir(null);
        if (externalFilesDir == null) {
            externalFilesDir = BaseApplication.getApplication().getCacheDir();
        }
        // The trailing dot becomes the start of the file name, so material id 42 maps to
        // .../MusicMaterialData/.42, a hidden file.
        return externalFilesDir.getAbsolutePath() + File.separator + "MusicMaterialData" + File.separator + ".";
    }

    //音乐文件的存储目录前缀
    private static String sDownloadDir = getMelteNorPath();

    /**
     * sDownloadDir is set once during class initialisation from the application instance, so the
     * application must exist before this class first loads, and later storage changes are not
     * picked up.
     */
    public static String getMusicDownloadPath(long materialId) {
        return sDownloadDir + materialId;
    }

    public static boolean isMusicFileExist(long materialId) {
        return FileUtils.isFileExists(getMusicDownloadPath(materialId));
    }

    /**
     * 浅拷贝
     *
     * @return
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The class is Cloneable, so Object.clone succeeds; any throwable passes on unchanged
        // through rethrow.
        try {
            return super.clone();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MusicItemEntity) {
            // Only the material id counts, matching hashCode; an object of any other type falls
            // back to identity comparison.
            return ((MusicItemEntity) obj).getMaterialId() == this.material_id;
        }
        return super.equals(obj);
    }

    public String getCopyright() {
        return copyright;
    }

    /**
     * 获取下载路径
     *
     * @return
     */

    @NonNull
    public String getDownloadPath() {

        // An unset or empty path is replaced by the default for this material id and stored, so
        // the result is never null or empty.
        if (TextUtils.isEmpty(downloadPath)) {
            downloadPath = sDownloadDir + material_id;
        }
        return downloadPath;
    }

    /**
     * Seconds; getDurationMs scales it by 1000.
     */
    public float getDuration() {
        return duration;
    }

    @Override
    public long getDurationMs() {
        return (long) duration * 1000;
    }

    public long getMaterialId() {
        return material_id;
    }

    public String getMusicDescription() {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        if (TextUtils.isEmpty(singer)) {
            return name;
        }
        // Example: name "Song" and singer "Band" give "Song -- Band"; without a singer the name
        // alone is returned, and without a name the result is null.
        return name + " -- " + singer;
    }

    public int getMusicSource() {
        return musicSource;
    }

    @Override
    public int getMusicVolume() {
        return mMusicVolume;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getOriginalVolume() {
        return mOriginalVolume;
    }

    /**
     * 返回播放地址
     *
     * @return
     */
    @Override
    public String getPlayUrl() {
        // Uses the online URL whenever no file exists at the download path, which isOnline checks
        // on the file system on each call.
        return isOnline() ? zip_url : getDownloadPath();
    }

    public int getRecommend_sort() {
        return recommend_sort;
    }

    public long getScrollStartTime() {
        return scrollStartTime;
    }

    public int getScrollX() {
        return scrollX;
    }

    public String getSinger() {
        return singer;
    }

    public int getSort() {
        return sort;
    }

    @Override
    public int getSource() {
        return source;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getStartTimeMs() {
        // Returns startTime as it is, with no unit conversion, unlike getDurationMs.
        return startTime;
    }

    public long getSubCaterogyId() {
        return subCaterogyId;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    @Override
    public String getTid() {
        return tid;
    }

    public int getType() {
        return type;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    @Override
    public int getTypeFlag() {
        return 1;
    }

    public String getZip_url() {
        return zip_url;
    }

    @Override
    public int hashCode() {
        // Narrows the id to int, so ids that differ only above the low 32 bits share a hash code;
        // equals still tells them apart.
        return (int) material_id;
    }

    public boolean isBuildInMusic() {

        return source == -1;
    }

    public boolean isMute() {
        return mute;
    }

    @Override
    public boolean isOnline() {
        // getDownloadPath may fill in and store the default path as a side effect of this check.
        return !FileUtils.isFileExists(getDownloadPath());
    }

    /**
     * 是否正在播放
     */
    private boolean isPlaying;

    /**
     * 是否是原声
     *
     * @return
     */

    public boolean isOriginalSound() {
        return musicSource == 2;//等于2为原声
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    private boolean isUserSelectedMusic;

    public boolean isUserSelectedMusic() {
        return isUserSelectedMusic;
    }

    private boolean isUserVoice;

    public boolean isUserVoice() {
        return isUserVoice;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public void setMaterialId(long material_id) {
        this.material_id = material_id;
    }

    /**
     * 音乐来源，2 为原声
     */
    private int musicSource;

    public void setMusicSource(int musicSource) {
        this.musicSource = musicSource;
    }

    @Override
    public void setMusicVolume(int musicVolume) {
        this.mMusicVolume = musicVolume;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOriginalVolume(int originalVolume) {
        this.mOriginalVolume = originalVolume;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public void setScrollStartTime(long scrollStartTime) {
        this.scrollStartTime = scrollStartTime;
    }

    public void setScrollX(int scrollX) {
        this.scrollX = scrollX;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setSubCaterogyId(long subCaterogyId) {
        this.subCaterogyId = subCaterogyId;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserSelectedMusic(boolean userSelectedMusic) {
        isUserSelectedMusic = userSelectedMusic;
    }

    public void setUserVoice(boolean userVoice) {
        isUserVoice = userVoice;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public void setZip_url(String zip_url) {
        this.zip_url = zip_url;
    }

    @Override
    public String toString() {
        return "MusicItemEntity{" +
                "mute=" + mute +
                ", mOriginalVolume=" + mOriginalVolume +
                ", mMusicVolume=" + mMusicVolume +
                ", material_id=" + material_id +
                ", thumbnail_url='" + thumbnail_url + '\'' +
                ", zip_url='" + zip_url + '\'' +
                ", name='" + name + '\'' +
                ", singer='" + singer + '\'' +
                ", copyright='" + copyright + '\'' +
                ", duration=" + duration +
                ", source=" + source +
                ", tid='" + tid + '\'' +
                ", sort=" + sort +
                ", recommend_sort=" + recommend_sort +
                ", subCaterogyId=" + subCaterogyId +
                ", scrollX=" + scrollX +
                ", type=" + type +
                ", downloadPath='" + downloadPath + '\'' +
                ", startTime=" + startTime +
                ", scrollStartTime=" + scrollStartTime +
                ", videoDuration=" + videoDuration +
                ", isPlaying=" + isPlaying +
                ", isUserSelectedMusic=" + isUserSelectedMusic +
                ", musicSource=" + musicSource +
                ", isUserVoice=" + isUserVoice +
                '}';
    }

    /**
     * 将音乐来源转换为上报用的来源值，未知来源返回 -1
     */
    public static int getReportMusicSource(int value) {
        // Example: 11 returns 2 and 2 returns 1; any value not listed, such as 0, keeps -1.
        int source = -1;
        switch (value) {
            case 10:
                source = 3;
                break;
            case 11:
                source = 2;
                break;
            case 12:
                source = 4;
                break;
            case 2:
                source = 1;
                break;
            case 3:
                source = 5;
                break;
        }
        return source;
    }

    // 不声明受检异常地重新抛出异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased at run time, so the original throwable is thrown unchanged.
        // T is inferred as RuntimeException at the call site, so callers need not declare it, and
        // the return type lets them write throw rethrow(e).
        throw (T) thrown;
    }
}
