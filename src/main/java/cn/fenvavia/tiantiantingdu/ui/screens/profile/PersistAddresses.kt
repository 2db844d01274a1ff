/*
 * Updates the address state and saves the whole list as JSON under one preference key.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.google.gson.Gson

/** 把新的地址列表放进状态，并整表写回地址簿的存储键。 */
internal fun persistAddresses(
    prefs: SharedPreferences,
    gson: Gson,
    addresses: MutableState<List<AddressItem>>,
    list: List<AddressItem>,
) {
    addresses.value = list
    // apply() writes asynchronously, and each save replaces the previously stored list.
    prefs.edit().putString(ADDRESS_KEY, gson.toJson(list)).apply()
}
