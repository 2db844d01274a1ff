package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.core.PermissionManager
import cn.fenvavia.tiantiantingdu.data.model.RoleInfo
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import kotlinx.coroutines.launch

/** 有阅读页频道的身份，按跳转优先级排列。 */
internal val roleTabPriorityDialog = listOf("listenRead", "animation", "word", "course", "gift")

/** 身份对应的阅读页子 Tab（ReadViewModel.TabType.raw）。 */
internal val roleTabMapDialog = mapOf(
    "listenRead" to "listen-read",
    "animation" to "animation",
    "word" to "word",
    "course" to "course",
    "gift" to "gift",
)

/** 兑换成功后展示的身份名称。 */
internal val roleLabelMapDialog = mapOf(
    "listenRead" to "听读",
    "animation" to "动画趣配音",
    "word" to "单词",
    "course" to "课程",
    "gift" to "赠送",
)

/**
 * 当前有效的付费身份及其到期时刻（毫秒；长期有效为 Long.MAX_VALUE），用来比较兑换前后哪些身份新开或续期。
 */
internal fun activeRoleExpiryMap(roles: List<RoleInfo>): Map<String, Long> =
    PermissionManager.paidRoleCodes.mapNotNull { code ->
        val status = PermissionManager.getRoleStatus(code, roles)
        if (!status.hasPermission) return@mapNotNull null
        val expiry = status.expireTime?.let { PermissionManager.parseDate(it)?.time } ?: Long.MAX_VALUE
        code to expiry
    }.toMap()

/** 兑换中心：输入激活码兑换；成功后列出开通的身份，可直接去学习。 */
@Composable
fun RedemptionCenterDialog(onDismiss: () -> Unit, onSelectTab: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val diffRoles = remember { mutableStateOf<List<String>>(emptyList()) }
    val targetTab = remember { mutableStateOf("recommend") }
    val validityText = remember { mutableStateOf("") }
    val isSuccess = remember { mutableStateOf(false) }
    val closeLocked = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { if (!closeLocked.value) onDismiss() },
        title = { Text("兑换中心") },
        text = {
            if (isSuccess.value) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("兑换成功：" + diffRoles.value.joinToString("、") { roleLabelMapDialog[it] ?: it })
                    if (validityText.value.isNotEmpty()) Text(validityText.value, color = Theme.textSecondary, fontSize = 13.sp)
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    BasicTextField(
                        value = code.value,
                        onValueChange = { code.value = it; errorMessage.value = "" },
                        enabled = !isLoading.value,
                        singleLine = true,
                        textStyle = TextStyle(fontSize = 15.sp, color = Theme.textPrimary),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(Theme.fieldBackground)
                            .padding(12.dp),
                        decorationBox = { inner -> redemptionPlaceholderContent(code, inner) },
                    )
                    if (errorMessage.value.isNotEmpty()) Text(errorMessage.value, color = Theme.danger, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            if (isSuccess.value) {
                TextButton(onClick = { onSelectTab(targetTab.value) }) { Text("去学习", color = Theme.primary) }
            } else {
                TextButton(
                    enabled = !isLoading.value,
                    onClick = {
                        val submitted = code.value.trim()
                        if (submitted.isEmpty()) {
                            errorMessage.value = "请输入激活码"
                            return@TextButton
                        }
                        isLoading.value = true
                        errorMessage.value = ""
                        scope.launch {
                            submitRedemption(
                                submitted, code, errorMessage, isLoading, diffRoles,
                                targetTab, validityText, isSuccess, closeLocked,
                            )
                        }
                    },
                ) { Text(if (isLoading.value) "兑换中" else "兑换", color = Theme.primary) }
            }
        },
        dismissButton = {
            TextButton(enabled = !closeLocked.value, onClick = onDismiss) { Text("关闭") }
        },
    )
}
