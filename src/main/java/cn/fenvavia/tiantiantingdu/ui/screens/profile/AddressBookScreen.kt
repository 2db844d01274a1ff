/*
 * Shows the user's saved shipping addresses, lets the user add, edit or delete them, and keeps
 * them as one JSON list in private SharedPreferences. AddressBookScreen owns the list state and
 * every write to storage. Each change builds a new list, assigns it to state and writes the whole
 * list back under a single key. AddressEditDialog gathers fields in its own local state and passes
 * a finished AddressItem back only through onSave. Region choice is handed to RegionPickerDialog,
 * which returns province, city and district together. When a saved item is marked default, every
 * other entry's default flag is cleared first.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cn.fenvavia.tiantiantingdu.core.ChinaRegion
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The preferences file name and key are shared by the initial read and every write, so changing
 * either makes previously stored addresses invisible to this screen.
 */
private const val ADDRESS_PREFS = "address_book"
internal const val ADDRESS_KEY = "USER_ADDRESS_BOOK"

/**
 * 收货地址簿全流程
 */
@Composable
fun AddressBookScreen() {
    val ctx = LocalContext.current
    // remember keeps one Gson and one SharedPreferences instance across recompositions instead of
    // creating them on every frame.
    val gson = remember { Gson() }
    val sp = remember { ctx.getSharedPreferences(ADDRESS_PREFS, Context.MODE_PRIVATE) }

    // The list loads once, when the screen enters composition. A missing key gives an empty list.
    // Any exception thrown while parsing, such as malformed JSON, is caught by runCatching, so the
    // screen starts empty instead of crashing. Later writes replace the stored string wholesale.
    val list = remember {
        mutableStateOf(
            runCatching {
                val s = sp.getString(ADDRESS_KEY, null)
                if (s == null) emptyList<AddressItem>()
                else gson.fromJson<List<AddressItem>>(s, object : TypeToken<List<AddressItem>>() {}.type)
            }.getOrDefault(emptyList<AddressItem>())
        )
    }
    // editing holds the item whose edit dialog is open, with null meaning none. creating is a
    // separate flag for the add dialog, and the two are tracked independently.
    val editing = remember { mutableStateOf<AddressItem?>(null) }
    val creating = remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        WarmHeader("收货地址", Icons.Filled.Home, 110.dp)

        // weight(1f) lets this area take all height left under the header, so the add button sits
        // at the bottom of the screen.
        Box(modifier = Modifier.weight(1f).fillMaxWidth().background(Color(0xFFF5F7FB))) {
            Column(modifier = Modifier.fillMaxSize()) {
                // The empty-state column also takes weight(1f), so the add button stays at the
                // bottom whether or not there are entries.
                if (list.value.isEmpty()) {
                    Column(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Icon(Icons.Filled.Home, null, modifier = Modifier.size(64.dp),
                            tint = Color(0xFF1592FF).copy(alpha = 0.4f))
                        Spacer(Modifier.height(16.dp))
                        Text("还没有收货地址", color = Color(0xFF999999), fontSize = 15.sp)
                        Text("点击下方按钮新增", color = Color(0xFFBBBBBB), fontSize = 12.sp)
                    }
                } else {
                    // The lambdas below capture this list and the index. Delete therefore removes
                    // by position in the list as it stood when this composition ran. For example,
                    // deleting index 1 of [A, B, C] stores [A, C].
                    val addrList = list.value
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(14.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Items are keyed by id, so ids must be distinct. New ids come from the
                        // current time in milliseconds, set in the edit dialog.
                        items(addrList.size, key = { addrList[it].id }) { idx ->
                            AddressCard(
                                item = addrList[idx],
                                onEdit = { editing.value = addrList[idx] },
                                onDelete = {
                                    list.value = addrList.filterIndexed { j, _ -> j != idx }
                                    sp.edit().putString(ADDRESS_KEY, gson.toJson(list.value)).apply()
                                    ToastManager.success("已删除地址")
                                },
                            )
                        }
                    }
                }

                // The add button is a clipped gradient Box with clickable. Tapping it only sets
                // creating; the dialog itself is composed after the Column.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 16.dp)
                        .height(50.dp)
                        .clip(CircleShape)
                        .background(Brush.horizontalGradient(listOf(Color(0xFF1592FF), Color(0xFF5B9DFF))))
                        .clickable { creating.value = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Icon(Icons.Filled.Add, null, modifier = Modifier.size(16.dp), tint = Color.White)
                        Text("新增收货地址", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }

    // Add flow: when the new item is default, existing entries are copied with isDefault=false
    // before the new one is appended at the end. For example, [A(default), B] plus C(default)
    // stores [A, B, C] with only C default, while a non-default C leaves A as default. Cancel
    // closes the dialog without touching state or storage.
    if (creating.value) {
        AddressEditDialog(
            item = null,
            onDismiss = { creating.value = false },
            onSave = { newAddr ->
                var curr = list.value
                if (newAddr.isDefault) curr = curr.map { it.copy(isDefault = false) }
                curr = curr + newAddr
                list.value = curr
                sp.edit().putString(ADDRESS_KEY, gson.toJson(curr)).apply()
                ToastManager.success("已新增地址")
                creating.value = false
            },
        )
    }
    // Edit flow: the entry with the same id is replaced in place, so it keeps its position.
    // Default-clearing runs first, and the replacement then restores the edited item's own flag.
    // The dialog closes only after the list is stored.
    editing.value?.let { editingItem ->
        AddressEditDialog(
            item = editingItem,
            onDismiss = { editing.value = null },
            onSave = { newAddr ->
                var curr = list.value
                if (newAddr.isDefault) curr = curr.map { it.copy(isDefault = false) }
                curr = curr.map { if (it.id == newAddr.id) newAddr else it }
                list.value = curr
                sp.edit().putString(ADDRESS_KEY, gson.toJson(curr)).apply()
                ToastManager.success("已更新地址")
                editing.value = null
            },
        )
    }
}

/**
 * Renders one address card. Tapping anywhere on the card, or the edit chip, calls onEdit; only the
 * delete chip calls onDelete. The phone is shown through maskPhone, and the default badge appears
 * only when isDefault is set.
 */
@Composable
internal fun AddressCard(
    item: AddressItem,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .clickable(onClick = onEdit)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f, fill = false) lets a long name ellipsize without claiming space it does
            // not need. The phone text takes the remaining weight.
            Text(item.name, modifier = Modifier.weight(1f, fill = false), fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                color = Color(0xFF1A1A1A), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.size(8.dp))
            Text(maskPhone(item.phone), modifier = Modifier.weight(1f), fontSize = 14.sp, color = Color(0xFF888888))
            if (item.isDefault) {
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Brush.horizontalGradient(listOf(Color(0xFF1592FF), Color(0xFF5B9DFF))))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                ) {
                    Text("默认", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Text(item.fullAddress, fontSize = 13.sp, color = Color(0xFF666666), maxLines = 2, overflow = TextOverflow.Ellipsis)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The weighted spacer pushes the edit and delete chips to the right edge.
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color(0xFFF1F9FF))
                    .clickable(onClick = onEdit)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(Icons.Filled.Edit, null, modifier = Modifier.size(11.dp), tint = Color(0xFF1592FF))
                Text("编辑", color = Color(0xFF1592FF), fontSize = 12.sp)
            }
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color(0xFFFF4757).copy(alpha = 0.08f))
                    .clickable(onClick = onDelete)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(Icons.Filled.Delete, null, modifier = Modifier.size(11.dp), tint = Color(0xFFFF4757))
                Text("删除", color = Color(0xFFFF4757), fontSize = 12.sp)
            }
        }
    }
}

/**
 * Edits copies of the fields in local state; a null item means a new address. Nothing reaches the
 * caller until Save, which builds a fresh AddressItem with trimmed name, phone and detail. The
 * region picker is a second dialog composed after this one, and it writes back into province, city
 * and district.
 */
@Composable
private fun AddressEditDialog(
    item: AddressItem?,
    onDismiss: () -> Unit,
    onSave: (AddressItem) -> Unit,
) {
    // remember has no keys, so the initial values are read from item only once, when the dialog
    // enters composition. Both callers remove the dialog on close, so reopening it reads the
    // values fresh.
    val name = remember { mutableStateOf(item?.name ?: "") }
    val phone = remember { mutableStateOf(item?.phone ?: "") }
    val province = remember { mutableStateOf(item?.province ?: "") }
    val city = remember { mutableStateOf(item?.city ?: "") }
    val district = remember { mutableStateOf(item?.district ?: "") }
    val detail = remember { mutableStateOf(item?.detail ?: "") }
    val isDefault = remember { mutableStateOf(item?.isDefault ?: false) }
    // open controls whether RegionPickerDialog is shown.
    val open = remember { mutableStateOf(false) }

    // Save is enabled only when name and detail are non-blank, all three region parts are set, and
    // the untrimmed phone string is exactly 11 characters. A 10-character phone, for example,
    // keeps Save disabled.
    val canSave = name.value.trim().isNotEmpty() &&
        phone.value.length == 11 &&
        province.value.isNotEmpty() &&
        city.value.isNotEmpty() &&
        district.value.isNotEmpty() &&
        detail.value.trim().isNotEmpty()

    // Back or an outside tap calls onDismiss, the same as Cancel, and discards the edits.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                if (item == null) "新增收货地址" else "编辑收货地址",
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF2C3E5A),
            )

            EditCard("地址详情") {
                InputRow(Icons.Filled.Person, "收件人姓名", name.value) { name.value = it }
                InputRow(Icons.Filled.Phone, "手机号", phone.value, KeyboardType.Phone) { phone.value = it }
            }

            EditCard("所在地区") {
                // The region line is read-only text. Tapping it opens the picker, which is the
                // only way to set province, city and district.
                Column(
                    modifier = Modifier.clickable { open.value = true },
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Shows a placeholder until a province is chosen, and otherwise the three
                    // parts separated by slashes.
                    Text(
                        if (province.value.isEmpty()) "省市区"
                        else "${province.value} / ${city.value} / ${district.value}",
                        fontSize = 14.sp,
                        color = if (province.value.isEmpty()) Color(0xFFCED1D7) else Color(0xFF2C3E5A),
                    )
                }
                // Detail uses a Material TextField, unlike the BasicTextField rows above. It is
                // trimmed only when saved.
                TextField(
                    value = detail.value,
                    onValueChange = { detail.value = it },
                    placeholder = { Text("详细地址：街道、门牌号等", fontSize = 14.sp, color = Color(0xFFCED1D7)) },
                    modifier = Modifier.fillMaxWidth().height(80.dp),
                    colors = androidx.compose.material3.TextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                    ),
                    maxLines = 2,
                )
            }

            EditCard(null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("设为默认地址", fontSize = 14.sp, color = Color(0xFF56607E))
                    Spacer(Modifier.weight(1f))
                    // This switch sets only the dialog's own flag. Clearing the default from other
                    // entries happens in the screen's onSave handlers.
                    Switch(
                        checked = isDefault.value,
                        onCheckedChange = { isDefault.value = it },
                    )
                }
            }

            // 按钮
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f).height(44.dp),
                    shape = CircleShape,
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFF7F8FA),
                    ),
                ) { Text("取消", color = Color(0xFF888888), fontSize = 15.sp) }
                // A new address gets the id "addr_" plus the current epoch milliseconds, for
                // example "addr_1700000000000". An edited address keeps its id, which the screen's
                // edit handler needs to find the entry. Province, city and district are passed
                // exactly as picked.
                Button(
                    enabled = canSave,
                    onClick = {
                        onSave(
                            AddressItem(
                                id = item?.id ?: "addr_${System.currentTimeMillis()}",
                                name = name.value.trim(),
                                phone = phone.value.trim(),
                                province = province.value,
                                city = city.value,
                                district = district.value,
                                detail = detail.value.trim(),
                                isDefault = isDefault.value,
                            ),
                        )
                    },
                    modifier = Modifier.weight(1f).height(44.dp),
                    shape = CircleShape,
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                        containerColor = if (canSave) Theme.primary else Color(0xFFC7DAEE),
                    ),
                ) { Text("保存", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
    // The picker is composed after the edit dialog so it appears above it. Confirm copies all
    // three values and closes the picker; cancel leaves the previous region unchanged.
    if (open.value) {
        RegionPickerDialog(
            initialProvince = province.value,
            initialCity = city.value,
            initialDistrict = district.value,
            onDismiss = { open.value = false },
            onConfirm = { p, c, d ->
                province.value = p
                city.value = c
                district.value = d
                open.value = false
            },
        )
    }
}

/**
 * A white rounded section with an optional title marked by a small blue bar. A null title renders
 * only the content.
 */
@Composable
internal fun EditCard(title: String?, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (title != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(modifier = Modifier.size(3.dp, 14.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xFF1592FF)))
                Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF1A1A1A))
            }
        }
        content()
    }
}

/**
 * A single-line borderless field with a leading icon. The placeholder is drawn only while value is
 * empty, and inner() always follows so the text and cursor still render. keyboardType only chooses
 * the soft keyboard layout.
 */
@Composable
internal fun InputRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    placeholder: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(icon, null, modifier = Modifier.size(18.dp), tint = Color(0xFF1592FF))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(fontSize = 14.sp, color = Color(0xFF1A1A1A)),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            cursorBrush = SolidColor(Theme.primary),
            decorationBox = { inner ->
                if (value.isEmpty()) {
                    Text(placeholder, fontSize = 14.sp, color = Color(0xFFBBBBBB))
                }
                inner()
            },
        )
    }
}

/**
 * Holds three selections. Empty initial values fall back to the first province, then that
 * province's first city, then that city's first district. Choosing a province resets city and
 * district to the first entries under it, and choosing a city resets the district, so the three
 * always belong together. Confirm passes back the current trio.
 */
@Composable
private fun RegionPickerDialog(
    initialProvince: String,
    initialCity: String,
    initialDistrict: String,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String) -> Unit,
) {
    val selP = remember { mutableStateOf(initialProvince.ifEmpty { ChinaRegion.provinces.first() }) }
    val selC = remember {
        mutableStateOf(initialCity.ifEmpty { ChinaRegion.cities(selP.value.ifEmpty { ChinaRegion.provinces.first() }).first() })
    }
    val selD = remember {
        mutableStateOf(initialDistrict.ifEmpty { ChinaRegion.districts(selP.value.ifEmpty { ChinaRegion.provinces.first() }, selC.value).first() })
    }
    // These lists are computed outside remember, so they are looked up again on every
    // recomposition. The city and district columns therefore follow the latest selP and selC.
    val cities = ChinaRegion.cities(selP.value)
    val districts = ChinaRegion.districts(selP.value, selC.value)

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 16.dp),
            ) {
                Text("取消", fontSize = 15.sp, color = Color(0xFF888888),
                    modifier = Modifier.clickable { onDismiss() })
                Text("选择地区", fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF1A1A1A), modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center)
                // Confirm reports the selection without closing the picker itself; the caller's
                // onConfirm sets open to false.
                Text("确定", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF1592FF),
                    modifier = Modifier.clickable { onConfirm(selP.value, selC.value, selD.value) })
            }
            Row(
                modifier = Modifier.fillMaxWidth().height(280.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                RegionColumn(ChinaRegion.provinces, selP.value, Modifier.weight(1f)) {
                    selP.value = it
                    selC.value = ChinaRegion.cities(it).first()
                    selD.value = ChinaRegion.districts(it, selC.value).first()
                }
                RegionColumn(cities, selC.value, Modifier.weight(1f)) {
                    selC.value = it
                    selD.value = ChinaRegion.districts(selP.value, it).first()
                }
                RegionColumn(districts, selD.value, Modifier.weight(1f)) {
                    selD.value = it
                }
            }
        }
    }
}

/**
 * A scrollable list of names. The entry whose string equals current is highlighted with the theme
 * colours, and tapping an entry passes its name to onSelect.
 */
@Composable
private fun RegionColumn(
    list: List<String>,
    current: String,
    modifier: Modifier,
    onSelect: (String) -> Unit,
) {
    LazyColumn(modifier = modifier) {
        items(list.size) { i ->
            val s = list[i]
            val sel = s == current
            Text(
                s,
                fontSize = 13.sp,
                fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                color = if (sel) Theme.primary else Color(0xFF2C3E5A),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (sel) Theme.fieldBackground else Color.White)
                    .clickable { onSelect(s) }
                    .padding(vertical = 14.dp)
                    .padding(horizontal = 8.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** 脱敏手机号：138****8888 */
private fun maskPhone(phone: String): String {
    // Only 11-character strings are masked; any other length is returned unchanged. For example,
    // "13812345678" becomes its first three characters, four stars and its last four:
    // "138****5678".
    if (phone.length != 11) return phone
    return phone.take(3) + "****" + phone.takeLast(4)
}
