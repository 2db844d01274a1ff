package cn.fenvavia.tiantiantingdu.ui.screens.read

/**
 * A Guid of "default" marks data the cache refuses to store.
 */
data class DailySentenceDTO(
    val Guid: String? = null,
    val EnText: String? = null,
    val CnText: String? = null,
    val Tag: String? = null,
    val FollowCount: Int? = null,
    val BgUrl: String? = null,
    val AudioUrl: String? = null
)
