/*
 * Two video subtitle modes, each carrying a short display label.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

enum class VideoSubtitleMode(val label: String) {
    HardSub("字幕开"),
    NoSub("字幕关");
}
