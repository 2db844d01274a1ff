/*
 * Renders a modal editor for one profile field, keeping the edited value in local Compose state
 * seeded from initialText and returning it only through onSave. For the Gender field, each choice
 * row calls onSave directly with that choice. For every other field, the user edits the local text
 * and the save button submits it. The cancel button and a dismiss request both call onDismiss. The
 * dialog never closes itself, so the caller must remove it from composition in onDismiss and, if
 * it should disappear after saving, in onSave.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

// Shows the field title and either a list of gender choices or a text field with cancel and save buttons.
@Composable
internal fun SettingsEditDialog(
    field: SField,
    initialText: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // remember has no key, so initialText is read only when the dialog first enters composition; a
    // new initialText passed while it stays shown does not replace text.
    var text by remember { mutableStateOf(initialText) }
    // Under the default dialog properties, a back press or a tap outside the card triggers
    // onDismissRequest, which behaves the same as the cancel button.
    Dialog(
        onDismissRequest = onDismiss
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(field.title, color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            if (field == SField.Gender) {
                // Gender is a radio-list dialog, not a text input
                listOf("男", "女", "保密").forEach { gender ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSave(gender) }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(gender, color = Theme.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        // The gender branch never writes text, so the check mark tracks
                        // initialText: for example, "女" marks the second row, and a value matching
                        // none of the three marks no row.
                        if (text == gender) {
                            Icon(Icons.Filled.Check, null, tint = Theme.primary, modifier = Modifier.size(18.dp))
                        }
                    }
                }
            } else {
                // Introduction gets a 120dp multi-line box, and every other field gets 50dp; after
                // 12dp padding on each side, a single-line field keeps 26dp of height for its
                // text.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(if (field == SField.Introduction) 120.dp else 50.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Theme.fieldBackground)
                        .padding(12.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Each edit is stored as typed, with no trimming or length limit, so whatever
                    // string is here, including an empty one, is what the save button passes on.
                    BasicTextField(
                        value = text,
                        onValueChange = { text = it },
                        modifier = Modifier.fillMaxSize(),
                        textStyle = TextStyle(
                            color = Theme.textPrimary,
                            fontSize = if (field == SField.Introduction) 14.sp else 16.sp
                        ),
                        singleLine = field != SField.Introduction,
                        cursorBrush = SolidColor(Theme.primary),
                        decorationBox = { innerTextField ->
                            if (text.isEmpty()) {
                                // The placeholder is composed only while text is empty and sits
                                // under innerTextField, which is called in both cases so the
                                // editable field itself is always drawn.
                                val hint = when (field) {
                                    SField.Introduction -> ""
                                    else -> ""
                                }
                                Text(hint, color = Color(0xFFC4C7D2), fontSize = 16.sp)
                            }
                            innerTextField()
                        }
                    )
                }
                // Both buttons carry weight 1f, so they split the row's width equally with a 12dp
                // gap between them.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel returns no value; any edits held in text are dropped when the caller
                    // removes the dialog.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clip(RoundedCornerShape(22.dp))
                            .background(Color(0xFFF5F5F5))
                            .clickable { onDismiss() },
                        contentAlignment = Alignment.Center
                    ) { Text("取消", color = Color(0xFF666666), fontSize = 15.sp) }
                    // Save submits the current text even when it is unchanged from initialText, so
                    // the caller receives a save call either way.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clip(RoundedCornerShape(22.dp))
                            .background(Theme.primary)
                            .clickable { onSave(text) },
                        contentAlignment = Alignment.Center
                    ) { Text("保存", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}
