/*
 * Holds one scanned textbook record; property names match the JSON keys as written, and every
 * field defaults to null when absent.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class ScanTextbookItem(
    val id: Int? = null,
    val guid: String? = null,
    val title: String? = null,
    val cover_url_filepath: String? = null,
    val fk_book__id: String? = null,
    val e_audit_status: Int? = null,
    val audit_reason: String? = null,
)
