package androidx.appcompat.widget

import androidx.recyclerview.widget.DetailSnapHelper

/** Snapping of the video detail list (see DetailSnapHelper). */
class VideoPagerSnapHelper(onePagePerFling: Boolean) : DetailSnapHelper(onePagePerFling)
