/*
 * Wraps a remote random-number generator handle: randomInt and free pass the stored objID to
 * TapOnlineBattleRemote under the instance lock, and close delegates to free. A negative objID,
 * such as the default -1, makes both no-ops, with randomInt returning 0.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote
import java.io.Closeable

@Deprecated(
    message = "Use RandomNumberGenerator instead",
    replaceWith = ReplaceWith("RandomNumberGenerator", "com.taptap.sdk.battle.RandomNumberGenerator")
)
class BattleRandomGenerator internal constructor(
    val objID: Long = -1
) : Closeable {
    @Deprecated("Use RandomNumberGenerator.randomInt()")
    @Synchronized
    fun randomInt(): Int {
        if (objID < 0) {
            return 0
        }
        return TapOnlineBattleRemote.randomInt(objID)
    }

    @Deprecated("Use RandomNumberGenerator.free()")
    @Synchronized
    fun free() {
        if (objID < 0) {
            return
        }
        TapOnlineBattleRemote.freeRandomNumberGenerator(objID)
    }

    override fun close() {
        free()
    }
}
