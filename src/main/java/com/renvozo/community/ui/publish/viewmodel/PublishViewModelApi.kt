package com.renvozo.community.ui.publish.viewmodel

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import com.renvozo.album2.multiPic.PhotoInfoBean
import com.renvozo.bean.textpic.TextPicData
import com.renvozo.community.bean.LocationBean
import com.renvozo.community.ui.publish.bean.PublishImage
import com.renvozo.community.ui.publish.bean.PublishVideo
import com.renvozo.mtcommunity.common.bean.TagInfo
import com.renvozo.music.MusicItemEntity
import community.location.SelectableLocation
import function.NoArgFunction

/**
 * Getters return MutableLiveData, so any caller holding one can set a value that every observer of
 * that field then receives.
 */
interface PublishViewModelApi {
    fun getTitle(): MutableLiveData<String>
    fun getText(): MutableLiveData<String>
    fun getSubtitle(): MutableLiveData<String>
    fun isEditMode(): Boolean
    fun getImages(): MutableLiveData<List<PublishImage>>
    fun getTopicList(): MutableLiveData<List<SelectableLocation>>
    fun getCoverPath(): String?
            fun getLocation(): MutableLiveData<LocationBean>
    fun getMusic(): MutableLiveData<MusicItemEntity>
    fun getLoadingState(): MutableLiveData<Boolean>
    fun getPublishEnabled(): MutableLiveData<Boolean>
    fun getSelectedCount(): Int
    fun hasVideo(): Boolean
    fun setLocation(location: LocationBean)
    /**
     * music may be null, while photos and tags must be ArrayList instances rather than any List.
     */
    fun initPublishData(photos: ArrayList<PhotoInfoBean>, tags: ArrayList<TagInfo>, music: MusicItemEntity?)
    fun hasStoragePermission(activity: Activity): Boolean
    fun requestStoragePermission(activity: Activity)
    fun openVideoPicker(context: Context?)
    fun openLocationPicker(context: Context?)
    fun startCapture(activity: Activity)
    fun setImages(images:List<PublishImage>)

    fun showExitConfirm(context: Context?, confirmCallback: NoArgFunction<Unit>?)

    fun isVideoPublish(): Boolean

    fun setVideoCover(index: Long,videoCover:String)
    fun addTag(tag:TagInfo)

    fun isImageMode(): Boolean

    fun onImagesSelected(uris: List<Uri>)

    fun onVideoSelected(uri: Uri)


    fun getPublishVideo():PublishVideo
    fun addTextPic(title: String, textPicData: TextPicData, coverRatio: Int)

}
