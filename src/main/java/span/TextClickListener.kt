package span

/**
 * Told when a marked run of text is long pressed, with that text.
 */
interface TextClickListener {
    fun onLongClick(clickedText: String)
}
