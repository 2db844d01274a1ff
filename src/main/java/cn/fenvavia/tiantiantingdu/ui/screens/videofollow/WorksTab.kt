/*
 * Filter tabs for the works list, each holding its Chinese label.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

enum class WorksTab(val label: String) {
    All("全部"), Published("已发布"), Unpublished("未发布"), Syncing("合成中"),
}
