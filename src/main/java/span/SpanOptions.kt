package span

/**
 * One run of text to mark in a TextView: its colour, the background while it is pressed, and what
 * a tap or a long press on it does.
 */
class SpanOptions(
    val text: String?,
    val textColor: Int = 0,
    val pressedColor: Int = 0,
    val clickListener: ClickSpanListener? = null,
    val longClickListener: TextClickListener? = null
)
