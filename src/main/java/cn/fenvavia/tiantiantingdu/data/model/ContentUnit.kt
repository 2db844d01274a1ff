/*
 * Nests a unit's pages, each of which nests its sentences; every property defaults to null.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class ContentUnit(
    val id: Int? = null,
    val guid: String? = null,
    val name: String? = null,
    val pages: List<ContentPage>? = null
)
