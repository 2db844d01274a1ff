/*
 * Lists the editable profile fields, each carrying its edit title text.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

/** 编辑字段定义 */
internal enum class SField(val title: String) {
    Introduction("修改简介"),
    Location("所在地"),
    School("学校"),
    Gender("性别"),
    Birthday("生日"),
}
