/*
 * Declares the callbacks a publish screen exposes: text and touch input, back, upload and
 * video-cover clicks, and image display.
 */
package album.publish

import android.text.Editable
import android.view.MotionEvent
import android.view.View

interface PublishView {

    fun onTextChanged(text: Editable)

    fun onTouch(view: View, motionEvent: MotionEvent): Boolean

    fun onClickBack(view: View)

    fun onClickUpload(view: View)

    fun showImages(images: List<String>)

    fun onClickVideoCover(view: View)
}
