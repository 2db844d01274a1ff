/*
 * Edit callback that puts the clicked address into the shared editing state when invoked.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.runtime.MutableState

/** [AddressCard] 编辑回调。 */
internal class EditAddressClick(
    private val addr: AddressItem,
    private val editing: MutableState<AddressItem>,
) : () -> Unit {
    override fun invoke() {
        editing.value = addr
    }
}
