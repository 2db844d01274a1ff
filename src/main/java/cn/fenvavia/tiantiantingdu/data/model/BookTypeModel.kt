/*
 * A book type read by Gson, holding nullable id, guid, name and child category list.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class BookTypeModel(
    val id: Int? = null,
    val guid: String? = null,
    val name: String? = null,
    val children: List<BookCategoryModel>? = null,
)
