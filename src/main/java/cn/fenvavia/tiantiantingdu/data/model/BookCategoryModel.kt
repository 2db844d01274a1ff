package cn.fenvavia.tiantiantingdu.data.model

// 书和分类表
data class BookCategoryModel(
    val id: Int? = null,            // 主键ID
    val guid: String? = null,       // 唯一ID
    val name: String? = null        // 名称
)
