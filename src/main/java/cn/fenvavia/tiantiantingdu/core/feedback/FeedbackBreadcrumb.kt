package cn.fenvavia.tiantiantingdu.core.feedback

/** 面包屑：一条带时间和分类的行为记录。 */
data class FeedbackBreadcrumb(
    val time: Long,
    val category: String,
    val message: String,
)
