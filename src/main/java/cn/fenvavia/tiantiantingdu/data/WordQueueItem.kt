/*
 * Holds a word's guid, with optional full data once loaded.
 */
package cn.fenvavia.tiantiantingdu.data

data class WordQueueItem(
    val wordGuid: String,
    val isFullLoaded: Boolean = false,
    val fullData: Map<String, Any>? = null,
)
