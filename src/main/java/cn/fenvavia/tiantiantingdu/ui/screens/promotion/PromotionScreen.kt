/*
 * Shows a form that collects a name, a phone number or email, and a career choice, then submits
 * them as a promotion application. The form state lives in remembered variables inside
 * PromotionScreen, and FormField and InsetDivider only draw the rows. On tap, the submit button
 * checks the fields in order and shows a warning toast for the first one that fails. If all pass,
 * it calls CommerceRepository.addPromotion in a coroutine, shows a toast, and then calls
 * Router.pop.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.promotion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.CommerceRepository
import cn.fenvavia.tiantiantingdu.ui.components.DetailTopBar
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The list order sets each career's index, and that index is what gets submitted. For example,
 * "机构" is at index 2 and is sent as 3.
 */
private val careers = listOf("宝妈", "带货达人", "机构", "其他")

@Composable
fun PromotionScreen() {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // -1 means no career is chosen yet. It stays -1 until a menu item sets it to a value from 0 to
    // 3.
    var selectedCareer by remember { mutableStateOf(-1) }
    var showCareerMenu by remember { mutableStateOf(false) }
    var isSubmitting by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().background(Theme.background),
        horizontalAlignment = Alignment.Start
    ) {
        DetailTopBar(title = "我要推广")
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Form
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White),
                horizontalAlignment = Alignment.Start
            ) {
                // An edit that would make the name longer than 11 characters is dropped entirely,
                // so the old text stays. A paste that would reach 12 characters changes nothing.
                FormField(value = name, onValueChange = { if (it.length <= 11) name = it }, placeholder = "请输入姓名")
                InsetDivider()
                // This one field holds either a phone number or an email, which is why its length
                // limit (64) is looser than the name's.
                FormField(value = phone, onValueChange = { if (it.length <= 64) phone = it }, placeholder = "请输入手机号或邮箱")
                InsetDivider()
                // The Box anchors the DropdownMenu to the career row, so the menu opens next to
                // the row.
                Box(contentAlignment = Alignment.TopStart) {
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { showCareerMenu = true }.padding(horizontal = 16.dp, vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("职业", color = Theme.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        Text(
                            text = if (selectedCareer >= 0) careers[selectedCareer] else "请选择",
                            color = if (selectedCareer >= 0) Theme.textPrimary else Theme.textTertiary,
                            fontSize = 15.sp
                        )
                        Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(20.dp), tint = Theme.textTertiary)
                    }
                    // Dismissing the menu only closes it, and the previous selection is kept.
                    DropdownMenu(expanded = showCareerMenu, onDismissRequest = { showCareerMenu = false }) {
                        careers.forEachIndexed { index, career ->
                            DropdownMenuItem(
                                text = { Text(career) },
                                onClick = { selectedCareer = index; showCareerMenu = false }
                            )
                        }
                    }
                }
            }

            Text(
                "申请提交后，我们会在三个工作日内与您取得联系",
                color = Color(0xFF5BB0F5),
                fontSize = 12.sp
            )

            // Submit
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Theme.primary)
                    .clickable(enabled = !isSubmitting) {
                        // No network call is made unless all checks pass. A failed check returns
                        // before isSubmitting is set, so the button stays enabled.
                        val trimmedName = name.trim()
                        if (trimmedName.isEmpty()) { ToastManager.warning("姓名不能为空"); return@clickable }
                        val trimmedPhone = phone.trim()
                        // The phone pattern needs exactly 11 digits, starting with 1 and then a
                        // digit from 3 to 9. "13800000000" passes, but "12345678901" fails because
                        // its second digit is 2.
                        val isPhone = Regex("^1[3-9]\\d{9}$").matches(trimmedPhone)
                        val isEmail = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(trimmedPhone)
                        if (!isPhone && !isEmail) { ToastManager.warning("联系方式格式不正确"); return@clickable }
                        if (selectedCareer < 0) { ToastManager.warning("请选择您的职业"); return@clickable }
                        // This is set before the coroutine starts, so the clickable(enabled =
                        // !isSubmitting) modifier turns off further taps while the request is
                        // running.
                        isSubmitting = true
                        scope.launch {
                            try {
                                // The trimmed values are sent, not the raw field text. The career
                                // is sent as its index plus one, so the codes run from 1 to 4.
                                CommerceRepository.addPromotion(trimmedName, trimmedPhone, selectedCareer + 1)
                                ToastManager.success("提交成功")
                                // Waits 1500 ms so the success toast is visible before the screen
                                // is popped; the button stays off until then.
                                delay(1500)
                                isSubmitting = false
                                Router.pop()
                            } catch (e: Exception) {
                                isSubmitting = false
                                ToastManager.error(e.message ?: "提交失败")
                            }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // While a request is in progress, a spinner takes the place of the label.
                if (isSubmitting) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("提交申请", color = Color.White, fontSize = 16.sp)
                }
            }
        }
    }
}

/**
 * This is a single-line text field with a placeholder and a clear icon. The caller owns the value,
 * and every change, including clearing, goes through the caller's onValueChange.
 */
@Composable
private fun FormField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BasicTextField(
            value = value, onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(color = Theme.textPrimary, fontSize = 15.sp),
            keyboardOptions = KeyboardOptions.Default,
            singleLine = true,
            cursorBrush = SolidColor(Theme.primary),
            decorationBox = { inner ->
                if (value.isEmpty()) Text(placeholder, color = Theme.textPlaceholder, fontSize = 15.sp)
                inner()
            }
        )
        // The clear icon shows only when there is text. It sends "" through onValueChange, so the
        // caller's filter decides whether to accept it.
        if (value.isNotEmpty()) {
            Icon(Icons.Filled.Cancel, contentDescription = null, modifier = Modifier.size(18.dp).clickable { onValueChange("") }, tint = Theme.textTertiary)
        }
    }
}

@Composable
private fun InsetDivider() {
    // The 16 dp start inset lines the divider up with the 16 dp horizontal padding of the form
    // rows.
    HorizontalDivider(modifier = Modifier.padding(start = 16.dp), color = Theme.separator)
}
