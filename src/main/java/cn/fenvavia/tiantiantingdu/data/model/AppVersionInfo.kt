/*
 * Nullable app version details, including a download URL and forced-update flag.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class AppVersionInfo(
    val version: String? = null,
    val download_url: String? = null,
    val description: String? = null,
    val force_update: Boolean? = null
)
