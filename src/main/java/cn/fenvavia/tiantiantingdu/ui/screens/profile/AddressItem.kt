/*
 * Holds one editable delivery address, with a default flag, and joins its parts into one display
 * line.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

data class AddressItem(
    val id: String,
    var name: String,
    var phone: String,
    var province: String,
    var city: String,
    var district: String,
    var detail: String,
    var isDefault: Boolean
) {
    /**
     * Rebuilt on every read, so edits to the var fields show at once; parts are joined by single
     * spaces.
     */
    val fullAddress: String
        get() = "$province $city $district $detail"
}
