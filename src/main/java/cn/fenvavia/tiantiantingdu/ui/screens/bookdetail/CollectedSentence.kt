package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

/**
 * 一条用户在文章中标记收藏的句子。纯本地存储，不调用任何后端接口。
 */
data class CollectedSentence(
    val id: String,
    val bookGuid: String,
    val articleGuid: String,
    val textEn: String,
    val textZh: String,
    val articleTitle: String,
    val createdAt: Long,
)
