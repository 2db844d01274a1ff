/*
 * Small composables that build the login form's input rows: InputRow draws the rounded, filled
 * strip, and callers place RowIcon, VerticalRule and PlainField inside its RowScope content. Every
 * size goes through the passed LoginScale except the rule's fixed 1.dp width, so the parts of a
 * row resize together. PlainField is a bare BasicTextField whose Done key clears focus through the
 * caller's FocusManager.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Private palette shared by the row parts; Field is the row fill and IconGray tints both icons
 * and, at 40% alpha, the divider.
 */
private val Ink = Color(0.3f, 0.3f, 0.3f)
private val Muted = Color(0.64f, 0.64f, 0.64f)
private val Field = Color(0.955f, 0.959f, 0.973f)
private val IconGray = Color(0.56f, 0.56f, 0.58f)

/**
 * Clip comes before background so the fill takes the rounded corners; padding follows so it insets
 * the children, which sit spacedBy 12 scaled units apart.
 */
@Composable
internal fun InputRow(scale: LoginScale, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(scale.dp(53f))
            .clip(RoundedCornerShape(scale.dp(16f)))
            .background(Field)
            .padding(horizontal = scale.dp(19f)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(scale.dp(12f)),
        content = content,
    )
}

/**
 * contentDescription is null, so accessibility services treat the icon as decorative.
 */
@Composable
internal fun RowIcon(scale: LoginScale, vector: ImageVector) {
    Icon(
        imageVector = vector,
        contentDescription = null,
        modifier = Modifier.size(scale.dp(22f)),
        tint = IconGray,
    )
}

/**
 * height is in unscaled units and is passed through scale, while the width stays a constant 1.dp.
 */
@Composable
internal fun VerticalRule(scale: LoginScale, height: Float) {
    Box(
        modifier = Modifier
            .width(1.dp)
            .height(scale.dp(height))
            .background(IconGray.copy(alpha = 0.4f)),
    )
}

/**
 * The caller owns the text state: value is shown as given and each edit only reaches
 * onValueChange.
 */
@Composable
internal fun PlainField(
    scale: LoginScale,
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    keyboardType: KeyboardType,
    focusManager: FocusManager,
    modifier: Modifier = Modifier,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = TextStyle(color = Ink, fontSize = scale.sp(16f)),
        cursorBrush = SolidColor(Blue),
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
        visualTransformation = visualTransformation,
        singleLine = true,
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // Hint is shown only while the field is empty
                if (value.isEmpty()) {
                    // Same 16 sp size as textStyle, and one line like singleLine, so the hint
                    // lines up with typed text.
                    Text(hint, color = Muted, fontSize = scale.sp(16f), maxLines = 1)
                }
                // inner() comes after the hint, so the editable text is drawn on top, both aligned
                // CenterStart.
                inner()
            }
        },
    )
}
