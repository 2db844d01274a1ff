package cn.fenvavia.tiantiantingdu.ui.screens.login

import cn.fenvavia.tiantiantingdu.data.DeviceLimitDevice

// Maps a list index to the content type of the device at that index.
internal class DeviceLimitSheetItemContentType(
    private val contentType: (DeviceLimitDevice) -> Any?,
    private val items: List<DeviceLimitDevice>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws, and a null result is a valid content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
