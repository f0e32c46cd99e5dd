/*
 * Holds the parameters of one feed being created and published, as a greenDAO entity with its
 * photo list and upload progress. Photos load lazily from the photo DAO by publishId, but only
 * once a DaoSession has been attached through __setDaoSession; delete, update and refresh also
 * need that session. As each photo upload finishes, onUploadSuccess records the result, removes
 * draft or temporary files, saves the photo and recomputes upload_photo_progress.
 * getCurrentTotalProgress then combines that value with the video and cover progress. Equality and
 * hashing use publishId alone. Many fields have two accessor pairs, one snake_case and one
 * camelCase, over the same field, so either pair reads and writes the same state.
 */
package com.renvozo.mtcommunity.common.bean;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;
import com.renvozo.mtcommunity.common.database.greendao.CreateFeedBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.DaoSession;
import com.renvozo.mtcommunity.common.database.greendao.PublishPhotoBeanDao;
import com.renvozo.util.StoragePaths;
import app.database.CommunityDatabase;
import files.FileUtils;
import json.JsonUtils;
import logging.Logger2;

import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * 创建一条 feed 的原始参数
 */
public class CreateFeedBean extends BaseBean {

    /**
     * Values for publish_status; a bean built by the no-arg constructor or left to the field
     * initializer starts at PUBLISH_STATUS_PROGRESSING, not at PUBLISH_STATUS_DRAFT.
     */
    public static final int PUBLISH_STATUS_FAILED = -1;
    public static final int PUBLISH_STATUS_PROGRESSING = 1;
    public static final int PUBLISH_STATUS_STOP = 2;
    public static final int PUBLISH_STATUS_SUCCESS = 3;
    public static final int PUBLISH_STATUS_DRAFT = 4;

    /**
     * Not referenced by the shown code.
     */
    public static final int CREATE_FEED_SECTION_PROGRESS = 1;

    /**
     * Values for category; both the field initializer and the no-arg constructor use
     * CATEGORY_SHORT_MV.
     */
    public static final int CATEGORY_SHORT_MV = 1;//短视频
    public static final int CATEGORY_PHOTO = 2; //图片

    /**
     * Values for use_ar, which starts at 0, the same as USE_AR_FALSE.
     */
    public static final int USE_AR_FALSE = 0;
    public static final int USE_AR_TRUE = 1;

    //Feed来源
    public static final int FROM_OTHER = 0;
    /**
     * Candidate values for from; its default of -1 matches none of them, so -1 marks a bean whose
     * source was never set.
     */
    public static final int FROM_HAIRDRESSING = 1;
    public static final int FROM_BEAUTIFY = 2;
    public static final int FROM_PUZZLE = 3;
    public static final int FROM_AI = 4;
    public static final int FROM_CAMERA = 5;
    public static final int FROM_ALBUM = 6;
    public static final int FROM_MEIYIN = 7;
    public static final int FROM_MEIPAI = 8;
    public static final int FROM_SAME = 9;
    public static final int FROM_TAKE_PHOTO = 10;
    public static final int FROM_TEXT_PIC = 11;
    public static final int FROM_TEXT_VIDEO = 12;
    public static final int FROM_SYSTEM_ALBUM_SHARE = 13;
    public static final int FROM_EDIT_IMAGE_ACTIVITY = 14;
    public static final int FROM_PRIVATE_ALBUM = 15; //私密相册
    public static final int FROM_VIDEO_EDIT = 16;
    public static final int FROM_YOUYAN = 17;//友颜
    public static final int FROM_VIDEO_EDIT_ALBUM = 18;

    /**
     * Key for the photo query in getPublishPhotos and the only field used by equals and hashCode.
     */
    private long publishId;
    private long user_uid; //发视频的用户uid
    private String url;
    private String thumb;  //图片封面
    private String text;

    private String lat;
    private String lng;
    private String location; //位置

    private String height;
    private String width;
    private String duration;

    private String exif;

    private int use_ar = 0; //是否使用特效

    private int recreate;

    private long effect_id;
    private String real_location_id;

    private String source;

    private int source_ext;

    private String campaign_id;
    private String campaign_hash;
    private String feedId;
    private boolean isPrePublishFeed;

    private boolean isLocalToPublish = false;
    private long create_publish_time;
    /**
     * A bean built without an explicit status counts as in progress, not as a draft.
     */
    private int publish_status = PUBLISH_STATUS_PROGRESSING;
    private int category = CATEGORY_SHORT_MV;

    private String upload_video_cover_size;
    private String video_cover_path = null;
    private String video_path = null;
    private String videoTag;
    private String effects2;

    /**
     * getCurrentTotalProgress reads only upload_photo_progress, upload_video_progress and
     * upload_video_cover_progress; the *_total_progress fields are only stored and returned by
     * their accessors.
     */
    private int upload_video_progress;
    private int upload_video_total_progress;
    private int upload_video_cover_progress;
    private int upload_video_cover_total_progress;
    private int upload_photo_progress;
    private int upload_photo_total_progress;

    private int create_feed_to_server_progress;

    /**
     * Stored as JSON text; getBeautyTeamInfo and setBeautyTeamInfo convert it to and from
     * BeautyTeamPublishBean through Gson.
     */
    private String mBeautyTeamInfoJson; //美业小队信息
    private int pre_step_total_progress;

    //music信息
    private long music_id = -1;
    /**
     * music_id, feed_music_id and music_source all default to -1, which the no-arg constructor
     * sets again, as the unset value.
     */
    private long feed_music_id = -1;
    private int music_source = -1;
    private String music_op;
    private String music_name;//音乐名称
    private String music_singer;//音乐演唱者
    private long music_duration;//音乐时长

    private String ar_id;

    private int from = -1; //发布Feed的来源
    /**
     * Paired with the default from of -1; the no-arg constructor resets both to the same values.
     */
    private String fromStr = "其他"; //发布Feed来源的字符串

    //区分文字形式的帖子
    private String textPicInfo;

    private String magicPhotoInfo;

    private int activeId;

    //是否从红包进入
    private boolean isFromRedPacket;

    //是否从私密进入
    private boolean isFromMelveBex;

    //是否是从社区气泡进入创建帖子页
    private boolean isFromCommunityBubble;

    private String youyanGoodsUrl;
    private String youyanActivityUrl;
    private String mTopicName;//创建话题名称

    /**
     * Marked transient, so Java serialization skips them. Only __setDaoSession sets them, and
     * while myDao is null, delete, update and refresh throw DaoException.
     */
    private transient DaoSession daoSession;
    private transient CreateFeedBeanDao myDao;

    /**
     * Full constructor that takes isFromCommunityBubble and puts activeId before the youyan URLs.
     * feedId, isPrePublishFeed, isFromDrafts, mTopicName, publishPhotos and the DAO fields keep
     * their defaults.
     */
    public CreateFeedBean(long publishId, long user_uid, String url, String thumb, String text, String lat,
            String lng, String location, String height, String width, String duration, String exif,
            int use_ar, int recreate, long effect_id, String real_location_id, String source,
            int source_ext, String campaign_id, String campaign_hash, boolean isLocalToPublish,
            long create_publish_time, int publish_status, int category, String upload_video_cover_size,
            String video_cover_path, String video_path, String videoTag, String effects2,
            int upload_video_progress, int upload_video_total_progress, int upload_video_cover_progress,
            int upload_video_cover_total_progress, int upload_photo_progress, int upload_photo_total_progress,
            int create_feed_to_server_progress, String mBeautyTeamInfoJson, int pre_step_total_progress, long music_id,
            long feed_music_id, int music_source, String music_op, String music_name, String music_singer, long music_duration,
            String ar_id, int from, String fromStr, String textPicInfo, String magicPhotoInfo, boolean isFromRedPacket,
            boolean isFromMelveBex, boolean isFromCommunityBubble, int activeId, String youyanGoodsUrl, String youyanActivityUrl) {
        this.publishId = publishId;
        this.user_uid = user_uid;
        this.url = url;
        this.thumb = thumb;
        this.text = text;
        this.lat = lat;
        this.lng = lng;
        this.location = location;
        this.height = height;
        this.width = width;
        this.duration = duration;
        this.exif = exif;
        this.use_ar = use_ar;
        this.recreate = recreate;
        this.effect_id = effect_id;
        this.real_location_id = real_location_id;
        this.source = source;
        this.source_ext = source_ext;
        this.campaign_id = campaign_id;
        this.campaign_hash = campaign_hash;
        this.isLocalToPublish = isLocalToPublish;
        this.create_publish_time = create_publish_time;
        this.publish_status = publish_status;
        this.category = category;
        this.upload_video_cover_size = upload_video_cover_size;
        this.video_cover_path = video_cover_path;
        this.video_path = video_path;
        this.videoTag = videoTag;
        this.effects2 = effects2;
        this.upload_video_progress = upload_video_progress;
        this.upload_video_total_progress = upload_video_total_progress;
        this.upload_video_cover_progress = upload_video_cover_progress;
        this.upload_video_cover_total_progress = upload_video_cover_total_progress;
        this.upload_photo_progress = upload_photo_progress;
        this.upload_photo_total_progress = upload_photo_total_progress;
        this.create_feed_to_server_progress = create_feed_to_server_progress;
        this.mBeautyTeamInfoJson = mBeautyTeamInfoJson;
        this.pre_step_total_progress = pre_step_total_progress;
        this.music_id = music_id;
        this.feed_music_id = feed_music_id;
        this.music_source = music_source;
        this.music_op = music_op;
        this.music_name = music_name;
        this.music_singer = music_singer;
        this.music_duration = music_duration;
        this.ar_id = ar_id;
        this.from = from;
        this.fromStr = fromStr;
        this.textPicInfo = textPicInfo;
        this.magicPhotoInfo = magicPhotoInfo;
        this.isFromRedPacket = isFromRedPacket;
        this.isFromMelveBex = isFromMelveBex;
        this.isFromCommunityBubble = isFromCommunityBubble;
        this.youyanGoodsUrl = youyanGoodsUrl;
        this.youyanActivityUrl = youyanActivityUrl;
        this.activeId = activeId;
    }

    /**
     * Cache of this feed's photos; null means not loaded yet, so the next getPublishPhotos call
     * queries the DAO.
     */
    private List<PublishPhotoBean> publishPhotos;

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetPublishPhotos() {
        // Synchronized on this, the same lock that guards the store in getPublishPhotos, so a
        // reset can't interleave with that guarded assignment.
        publishPhotos = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     */
    public List<PublishPhotoBean> getPublishPhotos() {
        // Lazy load with a re-check. The query runs outside the lock, so two threads may both
        // query; the check under the lock keeps whichever result is stored first and drops the
        // other.
        if (publishPhotos == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                // Thrown when the cache is empty and no session is attached; a list set through
                // setPublishPhotos is returned without this check.
                throw new DaoException("Entity is detached from DAO context");
            }
            PublishPhotoBeanDao targetDao = daoSession.getPublishPhotoBeanDao();
            // Photos are chosen by the current publishId. If publishId changes after loading, the
            // cache still holds the old feed's photos until resetPublishPhotos is called.
            List<PublishPhotoBean> publishPhotosNew = targetDao.queryByPublishId(publishId);
            synchronized (this) {
                if (publishPhotos == null) {
                    publishPhotos = publishPhotosNew;
                }
            }
        }
        return publishPhotos;
    }


    /**
     * Returns true for an empty list. Returns false at the first photo whose upload result is null
     * or empty; for example, with results "a", "", "b" it stops at the second photo.
     */
    public boolean isAllUploaded() {
        for (PublishPhotoBean f : getPublishPhotos()) {
            if (TextUtils.isEmpty(f.getUploadResult())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNeedDeleteMediaWhenAfterUploaded(@NonNull PublishPhotoBean photo) {
        // True when the upload path lies inside the publish-drafts directory or contains the
        // _mtxx_processed_tmp.jpg name; files at other paths are kept after upload.
        return photo.getUploadPath().contains(StoragePaths.getPublishDraftsDir()) || photo.getUploadPath().contains("_mtxx_processed_tmp.jpg");
    }

    public void onUploadSuccess(String deletePath, String result) {
        // Iterates the cached field directly, not getPublishPhotos, so the list must already be
        // loaded or set before this runs.
        for (PublishPhotoBean f : publishPhotos) {
            // Matches the upload path exactly. Only the first match that still lacks a result is
            // updated, so a repeated callback for an already finished photo changes nothing.
            if (TextUtils.equals(f.getUploadPath(), deletePath)) {
                if (TextUtils.isEmpty(f.getUploadResult())) {
                    // The result is stored before updatePhotoProgress runs, so this photo is
                    // already counted among the finished ones in that sum.
                    f.setUploadResult(result);

                    if (isNeedDeleteMediaWhenAfterUploaded(f)) {
                        Logger2.log("UploadFeedService deleteDraftPath " + f.getUploadPath());
                        // Deletes the local file only after the result has been recorded on the
                        // photo.
                        FileUtils.deleteFile(f.getUploadPath());
                    }

                    // Saves the changed photo through the database singleton; this bean's own
                    // progress fields are not written here.
                    CommunityDatabase.getInstance().updatePublishPhoto(f);
                    // Passes 0 in-flight progress because the finished photo now counts as a full
                    // 100. With 2 photos and this the first done: (1*100+0)/2 = 50.
                    updatePhotoProgress(deletePath, 0);
                    // Stops after one photo, so a second photo with the same upload path stays
                    // pending.
                    break;
                }
            }
        }
    }

    /**
     * 获取当前总进度
     */
    public int getCurrentTotalProgress() {
        // Photo progress plus the mean of video and cover progress, using integer division.
        // Example: photo 40, video 60, cover 25 gives 40 + 85/2 = 40 + 42 = 82.
        return upload_photo_progress + (upload_video_progress + upload_video_cover_progress) / 2;
    }


    public String getPhotoPath() {
        // The first call may query the DAO or throw when detached; the later calls return the
        // cached list. Returns the first photo's original path, or "" when the list is null or
        // empty.
        if (getPublishPhotos() != null && getPublishPhotos().isEmpty() == false) {
            return getPublishPhotos().get(0).getOriginalPath();
        }
        return "";//如果没有有效路径，就给空字符串
    }

    /**
     * 获取第一张尚未上传成功的照片
     */
    public PublishPhotoBean getReadyPublishPhotoBean() {
        // Scans in list order and returns the first photo with an empty result. Returns null when
        // every photo is uploaded or the list is empty, so callers must check for null.
        for (PublishPhotoBean f : getPublishPhotos()) {
            if (TextUtils.isEmpty(f.getUploadResult())) {
                return f;
            }
        }
        return null;
    }

    public void updatePhotoProgress(String deletePath, int newPhotoProgress) {
        // Expects at least one photo, because totalSize is the divisor below.
        int totalSize = getPublishPhotos().size();
        int sum = 0;
        for (PublishPhotoBean f : getPublishPhotos()) {
            // Photos without a result count as not finished; their partial progress enters only
            // through newPhotoProgress.
            if (TextUtils.isEmpty(f.getUploadResult())) {
                continue;
            }
            sum += 1;
        }
        // Each finished photo adds 100, the current upload adds newPhotoProgress, and the total is
        // averaged over all photos. Example: 3 photos, 1 done, current at 50 gives (100+50)/3 =
        // 50; with all 3 done and 0 it gives 100.
        this.upload_photo_progress = (sum * 100 + newPhotoProgress) / totalSize;
    }

    public boolean updateRecreate() {
        // One-way switch. Only a recreate of exactly 0 becomes 1 and returns true; any other value
        // returns false and stays unchanged, so a second call returns false.
        if (this.recreate == 0) {
            this.recreate = 1;
            return true;
        }
        return false;
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the bean: myDao becomes null and the DAO-backed methods throw. The
        // cached photo list is kept.
        myDao = daoSession != null ? daoSession.getCreateFeedBeanDao() : null;
    }

    public long getPublishId() {
        return this.publishId;
    }

    public long getUser_uid() {
        return this.user_uid;
    }

    public void setUser_uid(long user_uid) {
        this.user_uid = user_uid;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumb() {
        return this.thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLat() {
        return this.lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return this.lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getHeight() {
        return this.height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWidth() {
        return this.width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getDuration() {
        return this.duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getExif() {
        return this.exif;
    }

    public void setExif(String exif) {
        this.exif = exif;
    }

    public int getUse_ar() {
        return this.use_ar;
    }

    public void setUse_ar(int use_ar) {
        this.use_ar = use_ar;
    }

    public int getRecreate() {
        return this.recreate;
    }

    /**
     * Writes any value directly, bypassing the single 0-to-1 step that updateRecreate performs.
     */
    @Deprecated
    public void setRecreate(int recreate) {
        this.recreate = recreate;
    }

    public long getEffect_id() {
        return this.effect_id;
    }

    public void setEffect_id(long effect_id) {
        this.effect_id = effect_id;
    }

    public String getReal_location_id() {
        return this.real_location_id;
    }

    public void setReal_location_id(String real_location_id) {
        this.real_location_id = real_location_id;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getSource_ext() {
        return this.source_ext;
    }

    public void setSource_ext(int source_ext) {
        this.source_ext = source_ext;
    }

    public String getCampaign_id() {
        return this.campaign_id;
    }

    public void setCampaign_id(String campaign_id) {
        this.campaign_id = campaign_id;
    }

    public String getCampaign_hash() {
        return this.campaign_hash;
    }

    public void setCampaign_hash(String campaign_hash) {
        this.campaign_hash = campaign_hash;
    }

    public long getCreate_publish_time() {
        return this.create_publish_time;
    }

    public void setCreate_publish_time(long create_publish_time) {
        this.create_publish_time = create_publish_time;
    }

    /**
     * camelCase alias of getCreate_publish_time and setCreate_publish_time over the same field.
     */
    public long getCreatePublishTime() {
        return create_publish_time;
    }

    public void setCreatePublishTime(long createPublishTime) {
        create_publish_time = createPublishTime;
    }

    /**
     * getIsLocalToPublish and isLocalToPublish both read the same field; setIsLocalToPublish and
     * setLocalToPublish both write it.
     */
    public boolean getIsLocalToPublish() {
        return this.isLocalToPublish;
    }

    public void setIsLocalToPublish(boolean isLocalToPublish) {
        this.isLocalToPublish = isLocalToPublish;
    }

    public int getPublish_status() {
        return this.publish_status;
    }

    public void setPublish_status(int publish_status) {
        this.publish_status = publish_status;
    }

    /**
     * camelCase alias of getPublish_status and setPublish_status.
     */
    public int getPublishStatus() {
        return publish_status;
    }

    public void setPublishStatus(int publishStatus) {
        publish_status = publishStatus;
    }

    public int getCategory() {
        return this.category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getUpload_video_cover_size() {
        return this.upload_video_cover_size;
    }

    public void setUpload_video_cover_size(String upload_video_cover_size) {
        this.upload_video_cover_size = upload_video_cover_size;
    }

    public String getVideo_cover_path() {
        return this.video_cover_path;
    }

    public void setVideo_cover_path(String video_cover_path) {
        this.video_cover_path = video_cover_path;
    }

    public String getVideo_path() {
        return this.video_path;
    }

    public void setVideo_path(String video_path) {
        this.video_path = video_path;
    }

    /**
     * camelCase aliases of the video_cover_path and video_path accessors above.
     */
    public String getVideoCoverPath() {
        return video_cover_path;
    }

    public void setVideoCoverPath(String videoCoverPath) {
        video_cover_path = videoCoverPath;
    }

    public String getVideoPath() {
        return video_path;
    }

    public void setVideoPath(String videoPath) {
        video_path = videoPath;
    }

    public String getVideoTag() {
        return this.videoTag;
    }

    public void setVideoTag(String videoTag) {
        this.videoTag = videoTag;
    }

    public String getEffects2() {
        return this.effects2;
    }

    public void setEffects2(String effects2) {
        this.effects2 = effects2;
    }

    public int getUpload_video_progress() {
        return this.upload_video_progress;
    }

    public void setUpload_video_progress(int upload_video_progress) {
        this.upload_video_progress = upload_video_progress;
    }

    public int getUpload_video_total_progress() {
        return this.upload_video_total_progress;
    }

    public void setUpload_video_total_progress(int upload_video_total_progress) {
        this.upload_video_total_progress = upload_video_total_progress;
    }

    public int getUpload_video_cover_progress() {
        return this.upload_video_cover_progress;
    }

    public void setUpload_video_cover_progress(int upload_video_cover_progress) {
        this.upload_video_cover_progress = upload_video_cover_progress;
    }

    public int getUpload_video_cover_total_progress() {
        return this.upload_video_cover_total_progress;
    }

    public void setUpload_video_cover_total_progress(int upload_video_cover_total_progress) {
        this.upload_video_cover_total_progress = upload_video_cover_total_progress;
    }

    public int getUpload_photo_progress() {
        return this.upload_photo_progress;
    }

    public void setUpload_photo_progress(int upload_photo_progress) {
        this.upload_photo_progress = upload_photo_progress;
    }

    public int getUpload_photo_total_progress() {
        return this.upload_photo_total_progress;
    }

    public void setUpload_photo_total_progress(int upload_photo_total_progress) {
        this.upload_photo_total_progress = upload_photo_total_progress;
    }

    public int getCreate_feed_to_server_progress() {
        return this.create_feed_to_server_progress;
    }

    public void setCreate_feed_to_server_progress(int create_feed_to_server_progress) {
        this.create_feed_to_server_progress = create_feed_to_server_progress;
    }

    public String getMBeautyTeamInfoJson() {
        return this.mBeautyTeamInfoJson;
    }

    public void setMBeautyTeamInfoJson(String mBeautyTeamInfoJson) {
        this.mBeautyTeamInfoJson = mBeautyTeamInfoJson;
    }

    public int getPre_step_total_progress() {
        return this.pre_step_total_progress;
    }

    public void setPre_step_total_progress(int pre_step_total_progress) {
        this.pre_step_total_progress = pre_step_total_progress;
    }

    public long getMusic_id() {
        return this.music_id;
    }

    public void setMusic_id(long music_id) {
        this.music_id = music_id;
    }

    public long getFeed_music_id() {
        return this.feed_music_id;
    }

    public void setFeed_music_id(long feed_music_id) {
        this.feed_music_id = feed_music_id;
    }

    public int getMusic_source() {
        return this.music_source;
    }

    public void setMusic_source(int music_source) {
        this.music_source = music_source;
    }

    public String getMusic_op() {
        return this.music_op;
    }

    public void setMusic_op(String music_op) {
        this.music_op = music_op;
    }

    public String getMusic_name() {
        return this.music_name;
    }

    public void setMusic_name(String music_name) {
        this.music_name = music_name;
    }

    public String getMusic_singer() {
        return this.music_singer;
    }

    public void setMusic_singer(String music_singer) {
        this.music_singer = music_singer;
    }

    public long getMusic_duration() {
        return this.music_duration;
    }

    public void setMusic_duration(long music_duration) {
        this.music_duration = music_duration;
    }

    public String getAr_id() {
        return this.ar_id;
    }

    public void setAr_id(String ar_id) {
        this.ar_id = ar_id;
    }

    public int getFrom() {
        return this.from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public String getFromStr() {
        return this.fromStr;
    }

    public void setFromStr(String fromStr) {
        this.fromStr = fromStr;
    }

    /**
     * Replaces the cache outright. getPublishPhotos then returns this list without querying or
     * checking the session, and onUploadSuccess iterates it.
     */
    public void setPublishPhotos(List<PublishPhotoBean> publishPhotos) {
        this.publishPhotos = publishPhotos;
    }

    public String getTextPicInfo() {
        return this.textPicInfo;
    }

    public void setTextPicInfo(String textPicInfo) {
        this.textPicInfo = textPicInfo;
    }

    public String getMagicPhotoInfo() {
        return this.magicPhotoInfo;
    }

    public void setMagicPhotoInfo(String magicPhotoInfo) {
        this.magicPhotoInfo = magicPhotoInfo;
    }

    /**
     * getIsFromRedPacket and isFromRedPacket read the same field.
     */
    public boolean getIsFromRedPacket() {
        return isFromRedPacket;
    }

    public boolean isFromRedPacket() {
        return isFromRedPacket;
    }

    public void setIsFromRedPacket(boolean fromRedPacket) {
        isFromRedPacket = fromRedPacket;
    }

    public boolean getIsFromMelveBex() {
        return isFromMelveBex;
    }

    public void setIsFromMelveBex(boolean fromMelveBex) {
        isFromMelveBex = fromMelveBex;
    }

    public int getActiveId() {
        return this.activeId;
    }

    public void setActiveId(int activeId) {
        this.activeId = activeId;
    }

    /**
     * Parses the JSON on every call, so each call returns a new object, and changes to it are kept
     * only if it is passed back to setBeautyTeamInfo. Gson returns null when the stored JSON is
     * null.
     */
    public BeautyTeamPublishBean getBeautyTeamInfo() {
        return JsonUtils.getGson().fromJson(mBeautyTeamInfoJson, BeautyTeamPublishBean.class);
    }

    public void setBeautyTeamInfo(BeautyTeamPublishBean beautyTeamInfo) {
        // Replaces the whole stored JSON; Gson writes a null argument as the text "null", which
        // getBeautyTeamInfo reads back as null.
        this.mBeautyTeamInfoJson = JsonUtils.getGson().toJson(beautyTeamInfo);
    }

    public boolean getIsFromCommunityBubble() {
        return isFromCommunityBubble;
    }

    public void setIsFromCommunityBubble(boolean fromCommunityBubble) {
        isFromCommunityBubble = fromCommunityBubble;
    }

    /**
     * isFromCommunityBubble and getIsFromCommunityBubble read the same field;
     * setFromCommunityBubble and setIsFromCommunityBubble both write it.
     */
    public boolean isFromCommunityBubble() {
        return isFromCommunityBubble;
    }

    public void setFromCommunityBubble(boolean fromCommunityBubble) {
        isFromCommunityBubble = fromCommunityBubble;
    }

    /**
     * This block and the ones that follow are camelCase aliases over the snake_case progress,
     * music and id fields declared above.
     */
    public String getUploadVideoCoverSize() {
        return upload_video_cover_size;
    }

    public void setUploadVideoCoverSize(String videoCoverSize) {
        upload_video_cover_size = videoCoverSize;
    }

    public int getUploadVideoProgress() {
        return upload_video_progress;
    }

    public void setUploadVideoProgress(int videoProgress) {
        upload_video_progress = videoProgress;
    }

    public int getUploadVideoTotalProgress() {
        return upload_video_total_progress;
    }

    public void setUploadVideoTotalProgress(int videoTotalProgress) {
        upload_video_total_progress = videoTotalProgress;
    }

    public int getUploadVideoCoverProgress() {
        return upload_video_cover_progress;
    }

    public void setUploadVideoCoverProgress(int videoCoverProgress) {
        upload_video_cover_progress = videoCoverProgress;
    }

    public int getUploadVideoCoverTotalProgress() {
        return upload_video_cover_total_progress;
    }

    public void setUploadVideoCoverTotalProgress(int videoCoverTotalProgress) {
        upload_video_cover_total_progress = videoCoverTotalProgress;
    }

    public int getUploadPhotoProgress() {
        return upload_photo_progress;
    }

    /**
     * A direct write is overwritten the next time updatePhotoProgress recomputes the value from
     * the photo results.
     */
    @Deprecated
    public void setUploadPhotoProgress(int photoProgress) {
        upload_photo_progress = photoProgress;
    }

    public int getUploadPhotoTotalProgress() {
        return upload_photo_total_progress;
    }

    public void setUploadPhotoTotalProgress(int photoTotalProgress) {
        upload_photo_total_progress = photoTotalProgress;
    }

    public int getCreateFeedToServerProgress() {
        return create_feed_to_server_progress;
    }

    public void setCreateFeedToServerProgress(int createFeedToServerProgress) {
        create_feed_to_server_progress = createFeedToServerProgress;
    }

    public int getPreStepTotalProgress() {
        return pre_step_total_progress;
    }

    public void setPreStepTotalProgress(int preStepTotalProgress) {
        pre_step_total_progress = preStepTotalProgress;
    }

    public long getMusicId() {
        return music_id;
    }

    public void setMusicId(long musicId) {
        music_id = musicId;
    }

    public long getFeedMusicId() {
        return feed_music_id;
    }

    public void setFeedMusicId(long feedMusicId) {
        feed_music_id = feedMusicId;
    }

    public int getMusicSource() {
        return music_source;
    }

    public void setMusicSource(int musicSource) {
        music_source = musicSource;
    }

    public String getMusicOp() {
        return music_op;
    }

    public void setMusicOp(String musicOp) {
        music_op = musicOp;
    }

    public String getMusicName() {
        return music_name;
    }

    public void setMusicName(String musicName) {
        music_name = musicName;
    }

    public String getMusicSinger() {
        return music_singer;
    }

    public void setMusicSinger(String musicSinger) {
        music_singer = musicSinger;
    }

    public long getMusicDuration() {
        return music_duration;
    }

    public void setMusicDuration(long musicDuration) {
        music_duration = musicDuration;
    }

    public String getArId() {
        return ar_id;
    }

    public void setArId(String arId) {
        ar_id = arId;
    }

    /**
     * Changes the key used by equals, hashCode and the photo query. A bean changed while inside a
     * HashSet or used as a HashMap key is no longer found under its old hash.
     */
    public void setPublishId(long publishId) {
        this.publishId = publishId;
    }

    public long getUserUid() {
        return user_uid;
    }

    public void setUserUid(long userUid) {
        user_uid = userUid;
    }

    public int getUseAr() {
        return use_ar;
    }

    public void setUseAr(int useAr) {
        use_ar = useAr;
    }

    public long getEffectId() {
        return effect_id;
    }

    public void setEffectId(long effectId) {
        effect_id = effectId;
    }

    public String getRealLocationId() {
        return real_location_id;
    }

    public void setRealLocationId(String realLocationId) {
        real_location_id = realLocationId;
    }

    public int getSourceExt() {
        return source_ext;
    }

    public void setSourceExt(int sourceExt) {
        source_ext = sourceExt;
    }

    public String getCampaignId() {
        return campaign_id;
    }

    /**
     * Returns this so calls can be chained, for example setCampaignId(id).setCampaignHash(hash);
     * the snake_case setters return void.
     */
    public CreateFeedBean setCampaignId(String campaignId) {
        campaign_id = campaignId;
        return this;
    }

    public CreateFeedBean setCampaignHash(String campaignHash) {
        campaign_hash = campaignHash;
        return this;
    }

    /**
     * Sets the same defaults the field initializers already give.
     */
    public CreateFeedBean() {
        use_ar = 0;
        isLocalToPublish = false;
        publish_status = PUBLISH_STATUS_PROGRESSING;
        category = CATEGORY_SHORT_MV;
        video_cover_path = null;
        video_path = null;
        music_id = -1;
        feed_music_id = -1;
        music_source = -1;
        from = -1;
        fromStr = "其他";
    }

    /**
     * Writes publishId, not user_uid. A null argument throws NullPointerException when it is
     * unboxed to long.
     */
    public void setUid(Long uid) {
        this.publishId = uid;
    }

    public String getCampaignHash() {
        return campaign_hash;
    }

    /**
     * isPrePublishFeed is not a parameter of any constructor, so it stays false until this setter
     * is called.
     */
    public boolean isPrePublishFeed() {
        return isPrePublishFeed;
    }

    public void setPrePublishFeed(boolean prePublishFeed) {
        isPrePublishFeed = prePublishFeed;
    }

    /**
     * Reads and writes the same field as getIsLocalToPublish and setIsLocalToPublish.
     */
    public boolean isLocalToPublish() {
        return isLocalToPublish;
    }

    public void setLocalToPublish(boolean localToPublish) {
        isLocalToPublish = localToPublish;
    }

    public String getYouyanGoodsUrl() {
        return youyanGoodsUrl;
    }

    public void setYouyanGoodsUrl(String youyanGoodsUrl) {
        this.youyanGoodsUrl = youyanGoodsUrl;
    }

    public String getYouyanActivityUrl() {
        return youyanActivityUrl;
    }

    public void setYouyanActivityUrl(String youyanActivityUrl) {
        this.youyanActivityUrl = youyanActivityUrl;
    }

    /**
     * Second full constructor. It has no isFromCommunityBubble parameter, so that flag stays
     * false, and activeId comes last, after the youyan URLs.
     */
    public CreateFeedBean(long publishId,
                          long user_uid,
                          String url, String thumb, String text,
                          String lat, String lng, String location,
                          String height, String width, String duration, String exif,
                          int use_ar, int recreate, long effect_id,
                          String real_location_id, String source, int source_ext, String campaign_id,
                          String campaign_hash, boolean isLocalToPublish, long create_publish_time,
                          int publish_status, int category, String upload_video_cover_size,
                          String video_cover_path, String video_path, String videoTag, String effects2,
                          int upload_video_progress, int upload_video_total_progress, int upload_video_cover_progress,
                          int upload_video_cover_total_progress, int upload_photo_progress, int upload_photo_total_progress,
                          int create_feed_to_server_progress, String mBeautyTeamInfoJson,
                          int pre_step_total_progress, long music_id, long feed_music_id, int music_source,
                          String music_op, String music_name, String music_singer, long music_duration, String ar_id,
                          int from, String fromStr, String textPicInfo, String magicPhotoInfo, boolean isFromRedPacket, boolean isFromMelveBex,
                          String youyanGoodsUrl, String youyanActivityUrl, int activeId) {

        this.publishId = publishId;
        this.user_uid = user_uid;
        this.url = url;
        this.thumb = thumb;
        this.text = text;
        this.lat = lat;
        this.lng = lng;
        this.location = location;
        this.height = height;
        this.width = width;
        this.duration = duration;
        this.exif = exif;
        this.use_ar = use_ar;
        this.recreate = recreate;
        this.effect_id = effect_id;
        this.real_location_id = real_location_id;
        this.source = source;
        this.source_ext = source_ext;
        this.campaign_id = campaign_id;
        this.campaign_hash = campaign_hash;
        this.isLocalToPublish = isLocalToPublish;
        this.create_publish_time = create_publish_time;
        this.publish_status = publish_status;
        this.category = category;
        this.upload_video_cover_size = upload_video_cover_size;
        this.video_cover_path = video_cover_path;
        this.video_path = video_path;
        this.videoTag = videoTag;
        this.effects2 = effects2;
        this.upload_video_progress = upload_video_progress;
        this.upload_video_total_progress = upload_video_total_progress;
        this.upload_video_cover_progress = upload_video_cover_progress;
        this.upload_video_cover_total_progress = upload_video_cover_total_progress;
        this.upload_photo_progress = upload_photo_progress;
        this.upload_photo_total_progress = upload_photo_total_progress;
        this.create_feed_to_server_progress = create_feed_to_server_progress;
        this.mBeautyTeamInfoJson = mBeautyTeamInfoJson;
        this.pre_step_total_progress = pre_step_total_progress;
        this.music_id = music_id;
        this.feed_music_id = feed_music_id;
        this.music_source = music_source;
        this.music_op = music_op;
        this.music_name = music_name;
        this.music_singer = music_singer;
        this.music_duration = music_duration;
        this.ar_id = ar_id;
        this.from = from;
        this.fromStr = fromStr;
        this.textPicInfo = textPicInfo;
        this.magicPhotoInfo = magicPhotoInfo;
        this.isFromRedPacket = isFromRedPacket;
        this.isFromMelveBex = isFromMelveBex;
        this.youyanGoodsUrl = youyanGoodsUrl;
        this.youyanActivityUrl = youyanActivityUrl;
        this.activeId = activeId;
    }

    /**
     * feedId is set only through this setter; no constructor assigns it.
     */
    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getTopicName() {
        return mTopicName;
    }

    public void setTopicName(String topicName) {
        mTopicName = topicName;
    }

    /**
     * isFromDrafts is declared below its accessors, defaults to false, and no constructor sets it.
     */
    public boolean isFromDrafts() {
        return isFromDrafts;
    }

    public void setFromDrafts(boolean fromDrafts) {
        isFromDrafts = fromDrafts;
    }

    private boolean isFromDrafts;

    /**
     * 删除实体
     **/
    public void delete() {
        // Needs an attached session; throws DaoException while myDao is null.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * 更新实体 更新帖子前请确保CreateFeedBean实体是从持久层获取
     **/
    public void update() {
        // Writes every current field of this bean through the entity DAO. It throws when the bean
        // was never attached through __setDaoSession.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * 刷新实体属性为最新从本地获取
     **/
    public void refresh() {
        // Overwrites the in-memory fields with the stored row, so any change that was not saved
        // with update is lost.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Two beans are equal when their publishId values match, whatever their other fields hold.
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CreateFeedBean)) {
            return false;
        }
        CreateFeedBean createFeedBean = (CreateFeedBean) obj;
        return getPublishId() == createFeedBean.getPublishId();
    }

    @Override
    public int hashCode() {
        // The cast to int keeps the low 32 bits of publishId, so beans that equals treats as equal
        // always get the same hash.
        return (int) (getPublishId() & 0xFFFFFFFF);
    }
}
