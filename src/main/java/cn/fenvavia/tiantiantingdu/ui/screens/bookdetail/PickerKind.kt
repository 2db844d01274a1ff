/*
 * Lists the eight picker kinds as distinct enum constants.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

enum class PickerKind {
    SubColor, ZhColor, Size, Font, Mode, Position, Repeat, Sleep
}
