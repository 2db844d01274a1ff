/*
 * Renders the body of the add or edit address dialog: a header row with cancel, a title and save,
 * above a scrolling column of four cards. Every field value lives in a MutableState owned by the
 * caller. The cards read and write those states, and saving reads them all into one AddressItem
 * that is passed to onSave. The title depends only on whether an address was passed in. Validation
 * stays with the caller through canSave. Cancel only calls onDismiss and leaves every state as it
 * is.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID

@Composable
internal fun AddressEditDialogContent(
    onDismiss: () -> Unit,
    address: AddressItem?,
    canSave: Boolean,
    onSave: (AddressItem) -> Unit,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    provinceState: MutableState<String>,
    cityState: MutableState<String>,
    districtState: MutableState<String>,
    detailState: MutableState<String>,
    isDefaultState: MutableState<Boolean>,
    showRegionState: MutableState<Boolean>
) {
    // The clip comes before the background, so the fill is cut to the 16dp corners; if the two
    // were swapped, the background would be drawn with square corners.
    androidx.compose.foundation.layout.Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFF5F7FB))
    ) {
        // Header bar: cancel, title, save
        androidx.compose.foundation.layout.Row(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .height(44.dp)
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("取消", color = Color(0xFF888888), fontSize = 14.sp,
                modifier = Modifier.clickable { onDismiss() }
            )
            // With weight(1f), the title takes all the width left between the two labels. Its
            // centred text therefore sits between them, and it is off the dialog's true centre
            // when the labels differ in width.
            Text(
                if (address == null) "新增地址" else "编辑地址",
                color = Color(0xFF1A1A1A), fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f)
            )
            // When canSave is false, the clickable is disabled and tapping does nothing; the grey
            // colour only signals that state.
            Text(
                "保存", color = if (canSave) Color(0xFF1592FF) else Color(0xFFBBBBBB),
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(enabled = canSave) { onSaveClicked(onSave, address, nameState, phoneState, provinceState, cityState, districtState, detailState, isDefaultState) }
            )
        }

        // The body is capped at 480dp and scrolls beyond that height. Because the padding comes
        // after verticalScroll, it sits inside the scrolled content and moves with the cards.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 480.dp)
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            EditCard("收货人信息") { NameAndPhoneFields(nameState, phoneState) }
            EditCard("所在地区") { RegionRow(showRegionState, provinceState, cityState, districtState) }
            EditCard("详细地址") { DetailCardContent(detailState) }
            EditCard(null) { DefaultCardContent(isDefaultState) }
        }
    }
}

// Keeps the existing id when editing, otherwise creates a new one
private fun onSaveClicked(onSave: (AddressItem) -> Unit, address: AddressItem?, nameState: MutableState<String>, phoneState: MutableState<String>, provinceState: MutableState<String>, cityState: MutableState<String>, districtState: MutableState<String>, detailState: MutableState<String>, isDefaultState: MutableState<Boolean>) {
    // The state values are read at click time, so the item holds whatever the cards last wrote.
    // For a new address, each tap makes a fresh random UUID string.
    val id = address?.id ?: UUID.randomUUID().toString()
    // Values are copied exactly as they are, with no trimming or checks; canSave is the only gate
    // before this point.
    val item = AddressItem(
        id = id,
        name = nameState.value,
        phone = phoneState.value,
        province = provinceState.value,
        city = cityState.value,
        district = districtState.value,
        detail = detailState.value,
        isDefault = isDefaultState.value
    )
    // onSave is called once per enabled tap. Repeated taps on a new address hand over items with
    // different ids.
    onSave(item)
}
