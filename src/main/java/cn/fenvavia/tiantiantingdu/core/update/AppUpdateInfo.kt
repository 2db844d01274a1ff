/*
 * Holds the server's latest-release details; every field has a default, so missing values come out
 * as zero or null.
 */
package cn.fenvavia.tiantiantingdu.core.update

/**
 * A latestVersionCode of 0 never counts as an update, and a minNativeVersionCode of 0 never forces
 * one.
 */
data class AppUpdateInfo(
    val latestVersionCode: Int = 0,
    val latestVersionName: String? = null,
    val latestVersion: String? = null,
    val forceUpdate: Boolean = false,
    val upgradeType: String? = null,
    val downloadUrl: String? = null,
    val storeUrl: String? = null,
    val updateMessage: String? = null,
    val platform: String? = null,
    val minNativeVersionCode: Int = 0,
    val fileSize: Long = 0L,
    val fileSha256: String? = null,
    val publishTime: String? = null,
)
