/*
 * Renders the invite-code page: a warm header, then two cards drawn over its lower edge. The first
 * card shows the user's own code with a copy button, and the second takes a friend's code and
 * binds it. The only state is the input field's text, held with remember so it survives
 * recomposition. The bind button's color and whether it accepts taps are both derived from that
 * text on each recomposition, and copying writes to the system clipboard and then confirms through
 * ToastManager.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/** 邀请码 */
@Composable
fun InviteCodeScreen() {
    // Captured during composition so the copy button's click lambda below can write to the
    // clipboard later.
    val clipboard = LocalClipboardManager.current
    // Starts empty, so the bind button starts grey and ignores taps until at least one character
    // is typed.
    var inputCode by remember { mutableStateOf("") }

    // The outer box paints the theme background across the whole screen, even when the content is
    // shorter than the screen.
    Box(
        Modifier
            .fillMaxSize()
            .background(Theme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // Scrolling keeps both cards reachable on short screens or when the keyboard takes space.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start,
        ) {
            // The 200 dp header leaves room for the cards below to be pulled up over its bottom
            // part.
            WarmHeader(
                title = "邀请码",
                icon = Icons.Filled.QrCode,
                height = 200.dp,
                subtitle = "分享邀请码 邀友得奖励",
            )

            // The negative 40 dp offset moves the cards up onto the header. Offset shifts only
            // where they are drawn, not the space they take in the layout, so the 60 dp bottom
            // padding is still measured from the unshifted position.
            Column(
                Modifier
                    .fillMaxWidth()
                    .offset(y = (-40).dp)
                    .padding(horizontal = 14.dp)
                    .padding(bottom = 60.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // 我的邀请码大卡
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Theme.cardBackground)
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("我的邀请码", color = Theme.textSecondary, fontSize = 13.sp)
                    // This field-colored box frames the code for display only, with no editing.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Theme.fieldBackground)
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The shown code is a literal, and the copy handler below repeats the same
                        // literal. Both must be changed together, or the copied text will differ
                        // from what is shown.
                        Text("hmKkVN", color = Theme.primary, fontSize = 32.sp, fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace)
                    }
                    // A 999 dp corner radius is more than half the button height, so the button is
                    // drawn as a pill. A tap copies the code first and then shows the success
                    // toast.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(999.dp))
                            .background(Theme.brush(Theme.headerWarm))
                            .clickable { clipboard.setText(AnnotatedString("hmKkVN")); ToastManager.success("已复制邀请码") }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("复制邀请码", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }

                // 使用邀请码
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Theme.cardBackground)
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("使用邀请码", color = Theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("输入好友的邀请码，双方都可获得新人奖励",
                        color = Theme.textSecondary, fontSize = 12.sp)
                    // The fixed 44 dp height with CenterStart alignment keeps the single-line
                    // field vertically centered at this font size.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Theme.fieldBackground)
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // decorationBox draws the hint only while inputCode is empty, then always
                        // calls inner(), so the hint and the cursor sit in the same spot. Without
                        // the inner() call, typed text would not appear.
                        BasicTextField(
                            value = inputCode,
                            onValueChange = { inputCode = it },
                            singleLine = true,
                            textStyle = TextStyle(color = Theme.textPrimary, fontSize = 15.sp),
                            cursorBrush = SolidColor(Theme.primary),
                            decorationBox = { inner ->
                                if (inputCode.isEmpty()) Text("请输入邀请码", color = Theme.textPlaceholder, fontSize = 15.sp)
                                inner()
                            },
                        )
                    }
                    // The background and the enabled flag both read inputCode. Empty text gives
                    // the tertiary color and ignores taps, while any non-empty text, even a single
                    // space, gives the primary color and accepts taps.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (inputCode.isEmpty()) Theme.textTertiary else Theme.primary)
                            .clickable(enabled = inputCode.isNotEmpty()) {
                                // The handler reports success through ToastManager and then resets
                                // the field.
                                ToastManager.success("邀请码已绑定")
                                // Clearing the field returns the button to its grey, disabled
                                // state on the next recomposition, so repeated taps do nothing
                                // until new text is typed.
                                inputCode = ""
                            }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("绑定邀请码", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}
