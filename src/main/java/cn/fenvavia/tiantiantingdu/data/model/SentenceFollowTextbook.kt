package cn.fenvavia.tiantiantingdu.data.model

/**
 * Field names are the JSON keys. Read units through the units property, never either raw list.
 */
data class SentenceFollowTextbook(
    val title: String? = null,
    val cover_url_filepath: String? = null,
    val version_name: String? = null,
    val upload_desc: String? = null,
    val textbook_uints2: List<SFUnit>? = null,
    val textbook_uints: List<SFUnit>? = null,
) {
    // Prefers textbook_uints2, falls back to textbook_uints, then to an empty list.
    val units: List<SFUnit> get() = textbook_uints2 ?: textbook_uints ?: emptyList()
}
