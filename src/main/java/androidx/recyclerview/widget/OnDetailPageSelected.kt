package androidx.recyclerview.widget

/**
 * Notified when the detail page switches. position is the index after the switch.
 */
interface OnDetailPageSelected {
    /**
     * 页面切换
     *
     * @param position 切换后的位置
     */
    fun onPageSelected(position: Int)
}
