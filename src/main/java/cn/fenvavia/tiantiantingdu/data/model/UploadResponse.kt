/*
 * Upload reply carrying both general and image URL and path fields, each nullable and defaulting
 * to null.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class UploadResponse(
    val url: String? = null,
    val url_path: String? = null,
    val guid: String? = null,
    val image_url: String? = null,
    val image_url_filepath: String? = null
)
