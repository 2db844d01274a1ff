/*
 * Delete callback for an address card. It drops every entry sharing the clicked address's id from
 * the current list and passes the result to persistAddresses with the state and preferences. It
 * then shows a success toast.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import com.google.gson.Gson

/** [AddressCard] 删除回调。 */
internal class DeleteAddressClick(
    private val addresses: MutableState<List<AddressItem>>,
    private val addr: AddressItem,
    private val prefs: SharedPreferences,
    private val gson: Gson,
) : () -> Unit {
    override fun invoke() {
        persistAddresses(
            prefs,
            gson,
            addresses,
            addresses.value.filterNot { it.id == addr.id },
        )
        ToastManager.success("已删除")
    }
}
