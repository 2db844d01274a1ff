/*
 * Issues numbered request tokens, and only the newest token from begin passes isCurrent.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

class CastingRequestGate {
    private var generation = 0L

    @Synchronized
    fun begin(): Long {
        generation += 1L
        return generation
    }

    @Synchronized
    fun invalidate() {
        generation += 1L
    }

    @Synchronized
    fun isCurrent(token: Long): Boolean = token == generation
}
