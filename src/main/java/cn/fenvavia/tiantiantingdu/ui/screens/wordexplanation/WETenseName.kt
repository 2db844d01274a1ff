package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

/**
 * 变形词卡片里的一段：文字、颜色（十六进制，可空）与可选的发音。
 */
data class WETenseName(
    val text: String? = null,
    val textColor: String? = null,
    val voice: String? = null,
)
