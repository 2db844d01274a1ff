/*
 * Carries one sentence's guid, two name fields and audio URL, all defaulting to null.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class SyncSentence(
    val guid: String? = null,
    val name_en: String? = null,
    val name_cn: String? = null,
    val audio_url: String? = null,
)
