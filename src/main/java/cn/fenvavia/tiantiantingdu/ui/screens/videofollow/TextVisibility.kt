/*
 * Four subtitle text display modes, each holding a Chinese label string.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

enum class TextVisibility(val label: String) {
    All("全部展示"),
    HideZh("隐藏中文"),
    HideEn("隐藏英文"),
    HideAll("全部隐藏")
}
