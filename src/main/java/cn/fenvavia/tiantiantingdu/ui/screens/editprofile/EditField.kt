/*
 * Lists editable profile fields with their title text; only Introduction exists so far.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.editprofile

internal enum class EditField(val title: String) {
    Introduction("修改简介")
}
