/*
 * Groups one upload entry's text fields with its review status.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.creator

internal data class UploadItem(
    val title: String,
    val category: String,
    val date: String,
    val status: UploadStatus
)
