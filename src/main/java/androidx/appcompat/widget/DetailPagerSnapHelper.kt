package androidx.appcompat.widget

import androidx.recyclerview.widget.DetailSnapHelper

/** Snapping of the image detail list (see DetailSnapHelper). */
class DetailPagerSnapHelper(onePagePerFling: Boolean) : DetailSnapHelper(onePagePerFling)
