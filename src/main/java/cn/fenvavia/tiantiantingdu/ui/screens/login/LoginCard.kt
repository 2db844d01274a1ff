/*
 * Draws the login card, whose content switches on state.currentTab: tab 0 shows a phone number and
 * SMS code, and any other value shows an account name and password. Field values, loading flags,
 * the countdown and the agreement flag all come from LoginUiState. Edits and actions go to
 * LoginViewModel setters and methods. Password visibility is passed in from the caller rather than
 * kept here. From top to bottom the card holds the mode selector, the identifier row, the secret
 * row, the login button, an optional one-click section and the agreement row.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Card-local colors given as RGB float components: Ink is used only for the country-code text,
 * IconGray tints icons, dividers and the "或" label, CodeButtonBg fills the send-code button and
 * CardShadow tints the card shadow.
 */
private val Ink = Color(0.3f, 0.3f, 0.3f)
private val IconGray = Color(0.56f, 0.56f, 0.58f)
private val CodeButtonBg = Color(0.947f, 0.97f, 1.0f)
private val CardShadow = Color(0.36f, 0.47f, 0.67f)

@Composable
internal fun LoginCard(
    scale: LoginScale,
    state: LoginUiState,
    vm: LoginViewModel,
    focusManager: FocusManager,
    showPassword: Boolean,
    onToggleShowPassword: () -> Unit,
    onUserAgreement: () -> Unit,
    onPrivacy: () -> Unit,
    onOneClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // One shape instance is shared by the shadow and the clip, so the shadow outline matches the
    // clipped corners.
    val shape = RoundedCornerShape(scale.dp(24f))
    // Modifier order matters here: the shadow comes before the clip so it isn't cut off, the clip
    // comes before the background so the white fill gets rounded corners, and padding comes last
    // so it insets the content inside the fill.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = scale.dp(12f),
                shape = shape,
                ambientColor = CardShadow.copy(alpha = 0.10f),
                spotColor = CardShadow.copy(alpha = 0.16f)
            )
            .clip(shape)
            .background(Color.White.copy(alpha = 0.97f))
            .padding(
                start = scale.dp(18f),
                top = scale.dp(25f),
                end = scale.dp(18f),
                bottom = scale.dp(18f)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The tab lambda is remembered per focusManager and vm, so ModeSelector gets the same
        // instance on each recomposition. Focus is cleared before the tab changes, which drops
        // focus from the field being edited.
        ModeSelector(scale, state.currentTab, remember(focusManager, vm) { { tab: Int -> focusManager.clearFocus(); vm.setTab(tab) } })
        Spacer(Modifier.height(scale.dp(20f)))

        // Phone row (country code + number) or account row, depending on the tab
        InputRow(scale) {
            // Only tab 0 counts as phone mode; a tab of 1, or any other value, falls to the
            // account branch.
            RowIcon(scale, if (state.currentTab == 0) Icons.Outlined.PhoneIphone else Icons.Outlined.Person)
            if (state.currentTab == 0) {
                Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // The country code is fixed text with a decorative arrow. No click handler is
                    // attached.
                    Text("+86", color = Ink, fontSize = scale.sp(16f), fontWeight = FontWeight.Medium)
                    Spacer(Modifier.width(scale.dp(5f)))
                    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(scale.dp(14f)), tint = IconGray)
                }
                VerticalRule(scale, height = 19f)
                // The weight lets the field fill whatever width the icon, the country code and the
                // rule leave in the row.
                PlainField(scale, state.phone, remember(vm) { vm::setPhone }, "请输入手机号", KeyboardType.Phone, focusManager, Modifier.weight(1f))
            } else {
                PlainField(scale, state.username, remember(vm) { vm::setUsername }, "请输入账号", KeyboardType.Text, focusManager, Modifier.weight(1f))
            }
        }

        Spacer(Modifier.height(scale.dp(17f)))

        // SMS code row with send button, or password row with visibility toggle
        InputRow(scale) {
            RowIcon(scale, if (state.currentTab == 0) Icons.Outlined.VerifiedUser else Icons.Outlined.Lock)
            if (state.currentTab == 0) {
                PlainField(scale, state.smsCode, remember(vm) { vm::setSmsCode }, "请输入验证码", KeyboardType.Number, focusManager, Modifier.weight(1f))
                VerticalRule(scale, height = 18f)
                // The button is active only when countdown is exactly 0; any other value disables
                // it. For example, a countdown of 42 shows "42s 后重试" and ignores taps.
                val enabled = state.countdown == 0
                // RoundedCornerShape(50) is a percentage, so the button becomes a pill at any
                // width. The same shape is used for both the clip and the border.
                Box(
                    modifier = Modifier
                        .height(scale.dp(33f))
                        .clip(RoundedCornerShape(50))
                        .background(CodeButtonBg)
                        .border(1.dp, Blue.copy(alpha = 0.2f), RoundedCornerShape(50))
                        .clickable(enabled = enabled, onClick = remember(focusManager, vm) { { focusManager.clearFocus(); vm.sendVerificationCode() } })
                        .padding(horizontal = scale.dp(12f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(if (enabled) "获取验证码" else "${state.countdown}s 后重试", color = Blue, fontSize = scale.sp(12f), fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
            } else {
                val showPw = showPassword
                // Only the display is masked. state.password always holds the plain text, and
                // PasswordVisualTransformation applies when showPassword is false.
                PlainField(
                    scale, state.password, remember(vm) { vm::setPassword },
                    hint = "请输入密码",
                    keyboardType = KeyboardType.Password,
                    focusManager = focusManager,
                    modifier = Modifier.weight(1f),
                    visualTransformation = if (showPw) VisualTransformation.None else PasswordVisualTransformation()
                )
                // The toggle's touch area, 32 by 44 scaled dp, is larger than the 19 dp icon.
                // Passing indication null with its own interaction source removes the ripple.
                Box(
                    modifier = Modifier
                        .size(scale.dp(32f), scale.dp(44f))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = remember(onToggleShowPassword) { { onToggleShowPassword() } }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon and its content description change together with showPw, so
                    // accessibility services announce the action the tap will perform.
                    Icon(
                        if (showPw) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff,
                        contentDescription = if (showPw) "隐藏密码" else "显示密码",
                        modifier = Modifier.size(scale.dp(19f)),
                        tint = IconGray
                    )
                }
            }
        }

        Spacer(Modifier.height(scale.dp(19f)))

        // Login clears focus first, then calls vm.login. The loading flag is passed so that
        // LoginButton can reflect a request in progress.
        LoginButton(scale, state.isLoading, remember(focusManager, vm) { { focusManager.clearFocus(); vm.login() } })

        // The divider and the one-click button appear only while oneClickVisible is true;
        // otherwise the login button is followed directly by the agreement row's spacer.
        if (state.oneClickVisible) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(scale.dp(40f))
                    .padding(horizontal = scale.dp(66f)),
                horizontalArrangement = Arrangement.spacedBy(scale.dp(10f)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Two weighted one-pixel-high boxes split the width left after the padding and the
                // "或" label, drawing a line on each side of it.
                Box(Modifier.weight(1f).height(1.dp).background(IconGray.copy(alpha = 0.3f)))
                Text("或", color = IconGray, fontSize = scale.sp(12f))
                Box(Modifier.weight(1f).height(1.dp).background(IconGray.copy(alpha = 0.3f)))
            }
            OneClickButton(scale, state.oneClickLoading, onOneClick)
        }

        Spacer(Modifier.height(scale.dp(15f)))
        // The agreement row reads state.agreed and hands the toggle to vm.toggleAgreed, while the
        // two document links go to callbacks from the caller.
        AgreementRow(scale, state.agreed, vm::toggleAgreed, onUserAgreement, onPrivacy)
    }
}
