/*
 * Draws one row of the sentence list, plus the fixed texts of the delete-sentence confirmation
 * dialog. SentenceItem picks its sentence from the list by index and passes the sentence itself,
 * not the index, to onDelete. The dialog pieces are plain labels that the caller places.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.data.model.ContentSentence
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * 句子行：序号、英文与中文，右侧删除图标；删除进行中时图标不可点。
 */
@Composable
fun SentenceItem(
    sentences: List<ContentSentence>,
    index: Int,
    isDeleting: Boolean,
    onDelete: (ContentSentence) -> Unit,
) {
    // index must lie within sentences, or this lookup throws.
    val sentence = sentences[index]
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Numbering is one-based: index 0 shows as 1.
            Text("${index + 1}.", color = Theme.textSecondary, fontSize = 14.sp)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(sentence.name_en ?: "", color = Theme.textPrimary, fontSize = 15.sp)
                // The Chinese line is left out when it is null or empty, so such rows are shorter.
                if (!sentence.name_cn.isNullOrEmpty()) {
                    Text(sentence.name_cn, color = Theme.textSecondary, fontSize = 13.sp)
                }
            }
            // Disabled while a delete is running, so a second tap cannot start another delete.
            Icon(
                Icons.Filled.Delete,
                contentDescription = "删除句子",
                tint = Theme.textSecondary,
                modifier = Modifier.size(20.dp).clickable(enabled = !isDeleting) { onDelete(sentence) },
            )
        }
        // Every row, including the last, ends with a divider.
        HorizontalDivider(color = Theme.separator)
    }
}

/** 删除句子确认框的标题。 */
@Composable
fun SentenceDeleteTitle() {
    Text("删除句子？")
}

/** 删除句子确认框的说明。 */
@Composable
fun SentenceDeleteText() {
    Text("删除后无法恢复。")
}

/** 确认框的取消按钮文案。 */
@Composable
fun CancelLabel() {
    Text("取消", color = Theme.textSecondary)
}
