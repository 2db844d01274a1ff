/*
 * Holds a symbol and its file, with optional video and cover.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

data class IpaBlock(
    val symbol: String = "",
    val symbolFile: String = "",
    val video: String? = null,
    val videoCover: String? = null
)
