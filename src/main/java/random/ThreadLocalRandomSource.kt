/*
 * Adapts java.util.concurrent.ThreadLocalRandom to kotlin.random.Random. The file-level
 * suppressions let it extend the standard library's internal AbstractPlatformRandom.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")

package random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import kotlin.random.AbstractPlatformRandom

/**
 * Random backed by the calling thread's ThreadLocalRandom.
 */
class ThreadLocalRandomSource : AbstractPlatformRandom() {

    /**
     * A getter rather than a stored field, so each call uses the ThreadLocalRandom of whichever
     * thread is calling.
     */
    override val impl: Random
        get() = ThreadLocalRandom.current()

    override fun nextDouble(until: Double) = ThreadLocalRandom.current().nextDouble(until)

    /**
     * As with ThreadLocalRandom, from is inclusive and until is exclusive, and from must be less
     * than until.
     */
    override fun nextInt(from: Int, until: Int) = ThreadLocalRandom.current().nextInt(from, until)

    override fun nextLong(until: Long) = ThreadLocalRandom.current().nextLong(until)

    override fun nextLong(from: Long, until: Long) = ThreadLocalRandom.current().nextLong(from, until)
}
