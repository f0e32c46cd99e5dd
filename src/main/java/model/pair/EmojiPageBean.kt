package model.pair

/**
 * The emoji keyboard's pages. Built with no arguments it is the whole set: every page in order,
 * and per tab the pair (number of pages, index of its first page). Tab 0 is the recent emojis on
 * one page (filled by the keyboard); tabs 1 to 4 are faces, symbols, life and other, cut into
 * pages of PAGE_SIZE. A page holds its emojis, its tab, and in pageCount its index within the tab.
 */
class EmojiPageBean private constructor(
    var emojis: MutableList<String>?,
    val tabIndex: Int,
    val pageCount: Int
) {
    var pages: MutableList<EmojiPageBean>? = null
        private set
    var pairs: MutableList<Pair<Int, Int>>? = null
        private set

    constructor() : this(null, 0, 0) {
        val allPages = mutableListOf(EmojiPageBean(arrayListOf(), 0, 0))
        val tabPairs = mutableListOf(Pair(1, 0))
        for ((tab, range) in TAB_RANGES.withIndex()) {
            val tabEmojis = range.map { String(Character.toChars(it)) }
            val chunks = tabEmojis.chunked(PAGE_SIZE)
            tabPairs.add(Pair(chunks.size, allPages.size))
            chunks.forEachIndexed { index, chunk -> allPages.add(EmojiPageBean(chunk.toMutableList(), tab + 1, index)) }
        }
        pages = allPages
        pairs = tabPairs
    }

    companion object {
        /** Four rows of seven emojis. */
        const val PAGE_SIZE = 28

        /** The code points of the faces, symbols, life and other tabs. */
        private val TAB_RANGES = listOf(0x1F600..0x1F64F, 0x1F493..0x1F4AF, 0x1F330..0x1F37F, 0x1F680..0x1F6C5)
    }
}
