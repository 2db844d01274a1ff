/*
 * Nullable shapes for a Youdao suggest response: data holds entries, each with optional explain
 * text.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

internal data class YoudaoSuggestResp(
    val data: YoudaoData? = null
)

/** 有道词典自动补全接口响应数据 */
internal data class YoudaoData(
    val entries: List<YoudaoEntry>? = null
)

internal data class YoudaoEntry(
    val explain: String? = null
)
