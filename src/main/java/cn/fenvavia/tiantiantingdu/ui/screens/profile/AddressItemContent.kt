/*
 * Renders one lazy-list address card, looking its element up by index and wiring remembered edit
 * and delete callbacks to shared state.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.Gson

/** [LazyColumn] 列表项内容。 */
@Composable
private fun LazyItemScope.AddressItemContent(
    index: Int,
    items: List<AddressItem>,
    prefs: SharedPreferences,
    gson: Gson,
    editing: MutableState<AddressItem>,
    addresses: MutableState<List<AddressItem>>,
) {
    // Index must be valid for items.
    val addr = items[index]
    // Callbacks keep the same instance until their remember keys change.
    AddressCard(
        item = addr,
        onEdit = remember(addr) { EditAddressClick(addr, editing) },
        onDelete = remember(prefs, gson, addr) { DeleteAddressClick(addresses, addr, prefs, gson) },
    )
}
