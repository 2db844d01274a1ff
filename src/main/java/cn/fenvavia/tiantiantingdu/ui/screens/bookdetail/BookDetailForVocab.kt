package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

// 书籍详情（部分字段）- 用于获取词汇
data class BookDetailForVocab(
    val id: Int? = null,
    val guid: String? = null
)
