/*
 * Book identity kept locally: id, optional guid, title and cover.
 */
package cn.fenvavia.tiantiantingdu.data

data class StudyBookSelectionIdentity(
    val id: Int,
    val guid: String?,
    val title: String?,
    val coverUrl: String?
)
