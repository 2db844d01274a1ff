/*
 * Defines three review states, each pairing a Chinese label with an opaque ARGB badge color.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.creator

import androidx.compose.ui.graphics.Color

internal enum class UploadStatus(val label: String, val color: Color) {
    Pending("审核中", Color(0xFFFFB800)),
    Approved("已通过", Color(0xFF2DD06B)),
    Rejected("未通过", Color(0xFFFF4757))
}
