package cn.fenvavia.tiantiantingdu.ui.screens.login

import cn.fenvavia.tiantiantingdu.data.DeviceLimitDevice

// Maps a list index to the key of the device at that index.
internal class DeviceLimitSheetItemKey(
    private val key: (DeviceLimitDevice) -> Any,
    private val items: List<DeviceLimitDevice>,
) : (Int) -> Any {
    /**
     * The index must be below items.size; otherwise items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
