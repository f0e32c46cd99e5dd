/*
 * Keeps up to ten search words in preferences as one newline-joined string, newest first, and
 * publishes them through the LiveData passed in. readHistory splits the stored string into words,
 * writeHistory joins them back, and the public methods read, change and write the whole list each
 * time. Unlike the tag and topic history, everything runs on the caller's thread and only the
 * result is posted. remove writes the change but posts nothing, so observers see it after a later
 * load.
 */
package com.renvozo.mtcommunity.search.repertory

import android.text.TextUtils
import androidx.lifecycle.MediatorLiveData
import com.renvozo.library.application.BaseApplication
import app.prefs.PreferenceUtils

class SearchHistoryRepertory(private val mSearchWords: MediatorLiveData<List<String>>) {
    companion object {
        private const val HISTORY_KEY = "community_search_history"
        private const val SEPARATOR = "\n"
        private const val MAX_SIZE = 10
    }

    private fun readHistory(): MutableList<String> {
        val words = ArrayList<String>()

        val history = PreferenceUtils.getString(BaseApplication.getBaseApplication(), HISTORY_KEY)
        if (!TextUtils.isEmpty(history)) {
            // Splits on newlines and drops empty pieces, so "a\n\nb" reads as [a, b]; a word that
            // itself contains a newline comes back as separate words.
            val split = history.split(SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (str in split) {
                if (!TextUtils.isEmpty(str)) {
                    words.add(str)
                }
            }
        }

        return words
    }

    private fun writeHistory(words: List<String>) {
        if (words.isEmpty()) {
            // An empty string is stored instead of removing the key; readHistory treats it as no
            // history.
            PreferenceUtils.putString2(BaseApplication.getBaseApplication(), HISTORY_KEY, "")
            return
        }

        // The first word is appended as is, while later empty words are skipped by the loop below.
        val sb = StringBuilder().append(words[0])
        val size = words.size
        if (size == 1) {
            PreferenceUtils.putString2(BaseApplication.getBaseApplication(), HISTORY_KEY, sb.toString())
            return
        }

        for (i in 1 until size) {
            val word = words[i]
            if (!TextUtils.isEmpty(word)) {
                sb.append(SEPARATOR).append(word)
            }
        }

        PreferenceUtils.putString2(BaseApplication.getBaseApplication(), HISTORY_KEY, sb.toString())
    }

    fun clear() {
        val words = java.util.ArrayList<String>()
        writeHistory(words)
        mSearchWords.postValue(words)
    }

    fun remove(searchWord: String) {
        val searchWords = this.readHistory()
        // Only the first matching entry is removed.
        if (searchWords.contains(searchWord)) {
            searchWords.remove(searchWord)
        }
        this.writeHistory(searchWords)
    }

    fun load() {
        val words = readHistory()
        mSearchWords.postValue(words)
    }

    fun add(searchWord: String) {
        val searchWords = readHistory()
        // A word already present moves to the front: [a, b, c] with b added gives [b, a, c], and
        // nothing is evicted.
        if (searchWords.contains(searchWord)) {
            searchWords.remove(searchWord)
        } else {
            // At ten words the last, oldest one is dropped so the list stays at ten after the
            // insert at the front.
            if (searchWords.size == MAX_SIZE) {
                searchWords.removeAt(searchWords.size - 1)
            }
        }
        searchWords.add(0, searchWord)

        writeHistory(searchWords)
        searchWords.let {
            mSearchWords.postValue(it)
        }
    }
}
