/*
 * Width thresholds in dp; any width below MEDIUM counts as compact.
 */
package cn.fenvavia.tiantiantingdu.ui.responsive

object ScreenBreakpoints {
    const val MEDIUM = 600
    const val EXPANDED = 840
}
