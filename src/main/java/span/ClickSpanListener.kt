package span

/**
 * Told when a marked run of text is tapped, with that text.
 */
interface ClickSpanListener {
    fun onClick(clickedText: String)
}
