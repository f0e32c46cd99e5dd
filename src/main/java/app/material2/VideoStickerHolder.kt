/*
 * Wraps one video sticker, which may be null.
 */
package app.material2

import com.renvozo.videoedit.edit.bean.VideoSticker

class VideoStickerHolder(val sticker: VideoSticker?)
