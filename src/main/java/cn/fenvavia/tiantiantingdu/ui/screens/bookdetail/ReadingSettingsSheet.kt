/*
 * Renders the reading-settings panel of a book detail screen: a fixed header with a close icon
 * above a scrolling column of grouped rows. Every shown value comes from ReadingSettingsStore
 * flows through collectAsState, and every change goes back through the store's setters, so the
 * panel keeps no copy of the settings. The only local state is which picker is open. A value row
 * sets it, the matching EnumPickerDialog is drawn after the panel, and choosing or dismissing
 * resets it to null. Navigation rows call onClose before their own action.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

@Composable
fun ReadingSettingsSheet(
    hasAnalysis: Boolean,
    hasPdf: Boolean,
    onAnalysis: () -> Unit,
    onDownloadPdf: () -> Unit,
    onDictation: () -> Unit,
    onWrite: () -> Unit,
    onClose: () -> Unit,
) {
    // Each value is delegated from collectAsState, so reading it here makes the sheet recompose
    // whenever the store emits a new value.
    val subColor by ReadingSettingsStore.subtitleColor.collectAsState()
    val zhColor by ReadingSettingsStore.chineseColor.collectAsState()
    val subSize by ReadingSettingsStore.subtitleSize.collectAsState()
    val subFont by ReadingSettingsStore.subtitleFont.collectAsState()
    val mode by ReadingSettingsStore.subtitleMode.collectAsState()
    val pos by ReadingSettingsStore.subtitlePosition.collectAsState()
    val repeat by ReadingSettingsStore.repeatTimes.collectAsState()
    val sleep by ReadingSettingsStore.sleepTimer.collectAsState()
    val bold by ReadingSettingsStore.subtitleBold.collectAsState()
    val hideA by ReadingSettingsStore.hideAnalysis.collectAsState()
    val hideT by ReadingSettingsStore.hideSubtitleSequenceTime.collectAsState()
    val pause by ReadingSettingsStore.pauseOnBackground.collectAsState()
    val hideV by ReadingSettingsStore.hideVideoPlayer.collectAsState()
    // Null means no dialog is open. It is remembered only while the sheet stays in composition, so
    // an open picker is gone once the sheet leaves it.
    var picker by remember { mutableStateOf<PickerKind?>(null) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Theme.background)
            .heightIn(max = 640.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("阅读设置", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Theme.textPrimary)
            Spacer(Modifier.weight(1f))
            // Only reports the request through onClose; removing the sheet is left to the caller.
            Icon(Icons.Filled.Close, "关闭", tint = Theme.textSecondary,
                modifier = Modifier.size(20.dp).clickable { onClose() })
        }
        // Padding is applied after verticalScroll, so the 24dp bottom gap belongs to the scrolled
        // content and shows only at the end of the list.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Both branches end with the same two practice rows. The else branch only adds the
            // analysis and PDF rows above them; for example, hasAnalysis true and hasPdf false
            // gives three rows.
            if (!hasAnalysis && !hasPdf) {
                // 无解析且无 PDF 时只显示练习入口
                SettingGroup {
                    // Each navigation row calls onClose first and its action second, so the
                    // sheet's close request always runs before the action starts.
                    ChevronRow("听写练习") { onClose(); onDictation() }
                    ChevronRow("默写练习") { onClose(); onWrite() }
                }
            } else {
                SettingGroup {
                    if (hasAnalysis) {
                        ChevronRow("查看全文解析") { onClose(); onAnalysis() }
                    }
                    if (hasPdf) {
                        ChevronRow("下载教材 PDF") { onClose(); onDownloadPdf() }
                    }
                    ChevronRow("听写练习") { onClose(); onDictation() }
                    ChevronRow("默写练习") { onClose(); onWrite() }
                }
            }

            SettingGroup {
                // Value rows only choose which picker to open. The store is not written until an
                // option is picked in the dialog.
                ValueRow("字幕颜色", subColor.label) { picker = PickerKind.SubColor }
                ValueRow("中文播放颜色", zhColor.label) { picker = PickerKind.ZhColor }
                ValueRow("字幕大小", subSize.label) { picker = PickerKind.Size }
                ValueRow("字幕字体", subFont.label) { picker = PickerKind.Font }
                ValueRow("字幕显示切换选项", mode.label) { picker = PickerKind.Mode }
                ValueRow("字幕显示位置", pos.label) { picker = PickerKind.Position }
                ValueRow("单句复读重复次数", repeat.label) { picker = PickerKind.Repeat }
            }

            SettingGroup {
                ValueRow("定时关闭", sleep.label) { picker = PickerKind.Sleep }
            }

            SettingGroup {
                // Toggles write straight to the store. The switch's checked state is read back
                // from the store's flow, so the switch moves only once the store emits the new
                // value.
                ToggleRow("字幕加粗", bold) { ReadingSettingsStore.setSubtitleBold(it) }
                ToggleRow("隐藏解析", hideA) { ReadingSettingsStore.setHideAnalysis(it) }
                ToggleRow("隐藏字幕序号时间", hideT) { ReadingSettingsStore.setHideSubtitleSequenceTime(it) }
                ToggleRow("隐藏视频", hideV) { ReadingSettingsStore.setHideVideoPlayer(it) }
                ToggleRow("切换到后台时暂停播放", pause) { ReadingSettingsStore.setPauseOnBackground(it) }
            }
        }
    }

    // Sits after the panel in the same composable. Each branch passes that setting's enum entries,
    // the current value, its label, an onSelect that writes to the store and then clears picker,
    // and a dismiss lambda that only clears picker.
    when (picker) {
        null -> {}
        // Example: tapping the subtitle color row sets SubColor. Choosing an entry calls
        // setSubtitleColor, then resets picker to null, which removes the dialog, and subColor
        // updates from the flow.
        PickerKind.SubColor -> EnumPickerDialog("字幕颜色", ReadingSettingsStore.SubtitleColor.entries, subColor, { it.label }, { ReadingSettingsStore.setSubtitleColor(it); picker = null }) { picker = null }
        PickerKind.ZhColor -> EnumPickerDialog("中文播放颜色", ReadingSettingsStore.ChineseColor.entries, zhColor, { it.label }, { ReadingSettingsStore.setChineseColor(it); picker = null }) { picker = null }
        PickerKind.Size -> EnumPickerDialog("字幕大小", ReadingSettingsStore.SubtitleSize.entries, subSize, { it.label }, { ReadingSettingsStore.setSubtitleSize(it); picker = null }) { picker = null }
        PickerKind.Font -> EnumPickerDialog("字幕字体", ReadingSettingsStore.SubtitleFont.entries, subFont, { it.label }, { ReadingSettingsStore.setSubtitleFont(it); picker = null }) { picker = null }
        PickerKind.Mode -> EnumPickerDialog("字幕显示切换选项", ReadingSettingsStore.SubtitleMode.entries, mode, { it.label }, { ReadingSettingsStore.setSubtitleMode(it); picker = null }) { picker = null }
        PickerKind.Position -> EnumPickerDialog("字幕显示位置", ReadingSettingsStore.SubtitlePosition.entries, pos, { it.label }, { ReadingSettingsStore.setSubtitlePosition(it); picker = null }) { picker = null }
        PickerKind.Repeat -> EnumPickerDialog("单句复读重复次数", ReadingSettingsStore.RepeatTimes.entries, repeat, { it.label }, { ReadingSettingsStore.setRepeatTimes(it); picker = null }) { picker = null }
        PickerKind.Sleep -> EnumPickerDialog("定时关闭", ReadingSettingsStore.SleepTimer.entries, sleep, { it.label }, { ReadingSettingsStore.setSleepTimer(it); picker = null }) { picker = null }
    }
}

/**
 * White card with rounded corners. Clip comes before background so the fill follows the rounded
 * shape; rows inside stack with no dividers.
 */
@Composable
private fun SettingGroup(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White),
    ) {
        content()
    }
}

/**
 * The clickable sits before the padding, so the whole padded row is the touch target, not just the
 * text.
 */
@Composable
private fun ChevronRow(label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, fontSize = 15.sp, color = Theme.textPrimary)
        Spacer(Modifier.weight(1f))
        // Passes null as contentDescription, so the arrow is treated as decoration and the label
        // is what gets announced.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
            tint = Theme.textTertiary, modifier = Modifier.size(18.dp))
    }
}

/**
 * Internal, so other files in this module can reuse it. It is laid out like ChevronRow but puts
 * the current value, in a smaller and lighter font, before the arrow.
 */
@Composable
internal fun ValueRow(label: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, fontSize = 15.sp, color = Theme.textPrimary)
        Spacer(Modifier.weight(1f))
        Text(value, fontSize = 14.sp, color = Theme.textSecondary)
        Spacer(Modifier.size(4.dp))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
            tint = Theme.textTertiary, modifier = Modifier.size(18.dp))
    }
}

/**
 * The row itself is not clickable; only the Switch responds to taps. It passes the new checked
 * value straight to onCheckedChange.
 */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, fontSize = 15.sp, color = Theme.textPrimary)
        Spacer(Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedTrackColor = Theme.primary),
        )
    }
}

/**
 * Generic over the option type. The current choice is found by equality with selected, so it works
 * with the enum entries passed by ReadingSettingsSheet.
 */
@Composable
private fun <T> EnumPickerDialog(
    title: String,
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    // A back press or a tap outside the dialog triggers onDismiss, the same path as the cancel
    // text. Default DialogProperties keep both of those enabled.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White)
                .padding(vertical = 8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Theme.textPrimary)
                Spacer(Modifier.weight(1f))
                // Cancel only dismisses the dialog; the stored setting stays as it was.
                Text("取消", fontSize = 14.sp, color = Theme.primary,
                    modifier = Modifier.clickable { onDismiss() })
            }
            // Hairline divider between the title row and the options.
            Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(Theme.separator))
            // One row per option, in list order, with no scroll container of its own.
            options.forEach { opt ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(opt) }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label(opt), fontSize = 15.sp, color = Theme.textPrimary)
                    Spacer(Modifier.weight(1f))
                    // Only the option equal to selected gets a check mark; if none match, no row
                    // is marked.
                    if (opt == selected) {
                        Icon(Icons.Filled.Check, null, tint = Theme.primary, modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
    }
}
