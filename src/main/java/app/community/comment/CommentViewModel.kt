/*
 * Holds the feed id plus LiveData that carry one comment and one text message to observers.
 */
package app.community.comment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.renvozo.community.album.bean.CommentBean

class CommentViewModel : ViewModel() {
    var feedId: Long = 0
    val commentLiveData = MutableLiveData<CommentBean>()
    val messageLiveData = MutableLiveData<String>()
}
