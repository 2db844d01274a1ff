/*
 * A chapter entry for playback that pairs a guid with a display name.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

data class PlayChapterItem(val guid: String, val name: String)
