/*
 * Declares the state and actions the publish screen works with: observable LiveData fields for
 * text, images, topics, location, music, loading and publish-enabled state, plain values for mode
 * and selection, and calls that pick media, set the location, save drafts and publish.
 */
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

/**
 * What the publish screen and its data binding read from the publish view model. The members
 * follow CommunityPublishViewModel, its one implementation.
 */
interface PublishViewModelApi {
    /**
     * MutableLiveData exposes its setters publicly, so observers such as data binding can write
     * these values as well as read them.
     */
    val title: MutableLiveData<String>
    val text: MutableLiveData<String>
    val subtitle: MutableLiveData<String>
    /**
     * This and the other non-LiveData members are plain values, so nothing notifies observers when
     * they change.
     */
    val isEditMode: Boolean
    val images: MutableLiveData<MutableList<PublishImage>>
    val topicList: MutableLiveData<MutableList<SelectableLocation>>
    val coverPath: String?
    val location: MutableLiveData<LocationBean>
    val music: MutableLiveData<MusicItemEntity>
    val loadingState: MutableLiveData<Boolean>
    val publishEnabled: MutableLiveData<Boolean>
    val selectedCount: Int
    val isVideoPublish: Boolean
    val publishVideo: PublishVideo?
    fun hasVideo(): Boolean
    fun isImageMode(): Boolean
    /**
     * Takes a nullable bean, so callers may pass null here.
     */
    fun setLocation(bean: LocationBean?)
    fun initPublishData(resultPhotoList: ArrayList<PhotoInfoBean>, tagInfoList: ArrayList<TagInfo>, musicEntity: MusicItemEntity?)
    fun hasStoragePermission(activity: Activity): Boolean
    fun requestLocation(activity: Activity)
    fun openVideoPicker(context: Context)
    fun openLocationPicker(context: Context)
    fun startCapture(activity: Activity)
    fun setImages(publishImages: List<PublishImage>?)
    /**
     * Unlike saveDraft, which takes only a context, this also takes a callback with no arguments
     * and no result.
     */
    fun saveAsDraft(context: Context, callback: () -> Unit)
    fun saveDraft(context: Context)
    fun publish(context: Context)
    fun setVideoCover(coverTimeAt: Long, coverUri: String?)
    fun addTag(mtSubTopicBean: TagInfo?)
    /**
     * Both selection callbacks accept null input.
     */
    fun onImagesSelected(publishImages: List<Uri>?)
    fun onVideoSelected(uri: Uri?)
    /**
     * Both the uri and the text-picture data may be null, and position is passed as a plain Int.
     */
    fun addTextPic(uri: String?, textPicData: TextPicData?, position: Int)
}
