/*
 * Holds a tab's display title with a nullable integer status value.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.order

internal data class OrderTab(val title: String, val status: Int?)
