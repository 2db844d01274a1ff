/*
 * Immutable data holder for a payment option's type, name and subtitle strings.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.payment

internal data class PayMethod(
    val type: String,
    val name: String,
    val subtitle: String,
)
