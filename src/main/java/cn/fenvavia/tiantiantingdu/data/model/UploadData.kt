/*
 * Upload result holding a guid plus a path and a full URL, all optional.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class UploadData(
    val guid: String? = null,
    val url_path: String? = null,
    val url: String? = null
)
