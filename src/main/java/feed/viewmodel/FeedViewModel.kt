/*
 * ViewModel exposing a nullable feed bean through LiveData for observers.
 */
package feed.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renvozo.mtcommunity.common.bean.FeedBean

class FeedViewModel : ViewModel() {
    val feedLiveData = MutableLiveData<FeedBean?>()
}
