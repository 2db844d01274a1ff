/*
 * Sorts casting engines so that those which have discovered the target device's address come
 * first; discovery lists are re-queried on every comparison.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import kotlin.comparisons.compareValues

/** 已发现该设备的引擎排在前面，其余等量排 */
internal class DeviceMatchComparator(private val device: CastingManager.DlnaDevice) : Comparator<CastingEngine> {
    override fun compare(a: CastingEngine, b: CastingEngine): Int {
        val aHas = a.discoveredDevices().any { it.address == device.address }
        val bHas = b.discoveredDevices().any { it.address == device.address }
        // The arguments are swapped because compareValues ranks false before true; aHas=true and
        // bHas=false yields -1, putting a first.
        return compareValues(bHas, aHas)
    }
}
