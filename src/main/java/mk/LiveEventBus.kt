package mk

import androidx.lifecycle.MutableLiveData

/**
 * Keyed LiveData channels shared between screens: every caller of one key gets the same
 * MutableLiveData, so a value posted under it reaches each observer of that key.
 */
class LiveEventBus private constructor() {

    private val channels = HashMap<String, MutableLiveData<Any>>()

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> with(key: String, type: Class<T>): MutableLiveData<T> =
            channels.getOrPut(key) { MutableLiveData() } as MutableLiveData<T>

    companion object {
        private val instance = LiveEventBus()

        @JvmStatic
        fun get(): LiveEventBus = instance
    }
}
