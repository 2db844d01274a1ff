/*
 * Shows a full-screen, non-dismissable consent dialog and reports the user's choice through
 * callbacks. PrivacyConsentGate holds the stage and any error message in saveable state and passes
 * handlers down to PrivacyConsentDialog, which picks its title and button labels from the stage.
 * The body text comes from rememberPrivacyMessage, which builds styled text with clickable
 * agreement links via appendLink. Refusing in the Primary stage moves to ExitConfirmation, and
 * refusing again calls onExit. Accepting calls onAccept, and opening a link fires a view intent;
 * either one shows an error message if it fails.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.privacy

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.fenvavia.tiantiantingdu.core.AppConfig
import cn.fenvavia.tiantiantingdu.core.privacy.PrivacyPromptStage
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * The backdrop and the dialog surface share this colour, so the dialog blends into the full-screen
 * background.
 */
private val DialogBackground = Color(0xFFF5F7FA)
private val DialogTitle = Color(0xFF1D2129)
private val AcceptText = Color.Black
private val RefuseText = Color(0xFF86909C)

/**
 * The gate never hides itself: onAccept returns true on success, and the caller must then stop
 * showing the gate. A false return only shows an error and leaves the dialog open.
 */
@Composable
fun PrivacyConsentGate(
    onAccept: () -> Boolean,
    onExit: () -> Unit
) {
    // Held as a String so rememberSaveable can store it. The literals here and in handleRefuse
    // must match PrivacyPromptStage constant names, or valueOf fails and the stage falls back to
    // Primary.
    var stageName by rememberSaveable { mutableStateOf("Primary") }
    var errorMessage by rememberSaveable { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // The stage is saved by name; an unknown name falls back to the first stage.
    val stage = runCatching { PrivacyPromptStage.valueOf(stageName) }
        .getOrDefault(PrivacyPromptStage.Primary)

    // Clearing first means a message from an earlier failure disappears once a retry succeeds.
    val handleAccept = {
        errorMessage = null
        if (!onAccept()) errorMessage = "操作失败，请重试"
    }
    // Refusal takes two steps: the first refusal only switches to the confirmation stage, and
    // onExit runs only when the user refuses from that stage.
    val handleRefuse = {
        errorMessage = null
        if (stage == PrivacyPromptStage.Primary) {
            stageName = "ExitConfirmation"
        } else {
            onExit()
        }
    }
    // startActivity throws if no installed app can handle the URL. runCatching turns that into the
    // error message, and a successful launch clears any earlier error.
    val openAuthorizedUrl = { url: String ->
        errorMessage = runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }.fold(
            onSuccess = { null },
            onFailure = { "操作失败，请重试" }
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DialogBackground),
        contentAlignment = Alignment.TopStart
    ) {
        PrivacyConsentDialog(
            stage = stage,
            errorMessage = errorMessage,
            onAccept = handleAccept,
            onRefuse = handleRefuse,
            onOpenUrl = openAuthorizedUrl
        )
    }
}

@Composable
private fun PrivacyConsentDialog(
    stage: PrivacyPromptStage,
    errorMessage: String?,
    onAccept: () -> Unit,
    onRefuse: () -> Unit,
    onOpenUrl: (String) -> Unit
) {
    val configuration = LocalConfiguration.current
    // Caps the dialog at 86% of the screen height; for example, an 800dp-tall screen gives at most
    // 688dp.
    val maxDialogHeight = (configuration.screenHeightDp * 0.86f).dp
    val title = if (stage == PrivacyPromptStage.Primary) "服务协议和隐私政策" else "确认提示"
    val acceptLabel = if (stage == PrivacyPromptStage.Primary) "同意并接受" else "同意并继续"
    val refuseLabel = if (stage == PrivacyPromptStage.Primary) "暂不同意" else "退出应用"

    // An empty dismiss callback together with both flags set to false means back presses and
    // outside taps do nothing, so only the two buttons can act.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        Surface(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .heightIn(max = maxDialogHeight),
            shape = RoundedCornerShape(8.dp),
            color = DialogBackground
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = DialogTitle,
                        fontWeight = FontWeight.SemiBold
                    )
                )
                // weight(1f, fill = false) lets this block shrink and scroll when the content
                // exceeds the height cap, which keeps the title and buttons visible. When the text
                // is short, the block takes only the space it needs instead of stretching.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                ) {
                    PrivacyMessage(stage = stage, onOpenUrl = onOpenUrl)
                    // The error shows inside the scrolling block, so it may sit below the visible
                    // area when the message is long.
                    if (errorMessage != null) {
                        Text(
                            text = errorMessage,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(top = 12.dp)
                        )
                    }
                }
                // The buttons are right-aligned, with refuse before accept, so accept ends up at
                // the far edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(onClick = onRefuse) {
                        Text(
                            text = refuseLabel,
                            color = RefuseText
                        )
                    }
                    TextButton(onClick = onAccept) {
                        Text(
                            text = acceptLabel,
                            color = AcceptText
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PrivacyMessage(
    stage: PrivacyPromptStage,
    onOpenUrl: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Text(
        text = rememberPrivacyMessage(stage = stage, onOpenUrl = onOpenUrl),
        modifier = modifier,
        style = TextStyle(
            color = DialogTitle,
            fontSize = 15.sp,
            lineHeight = 24.sp
        )
    )
}

/**
 * Builds the text again on each call. Both stages link the same two agreement URLs from AppConfig,
 * and only the Primary stage lists the data and permissions in bold.
 */
@Composable
private fun rememberPrivacyMessage(
    stage: PrivacyPromptStage,
    onOpenUrl: (String) -> Unit
): AnnotatedString {
    val linkStyle = SpanStyle(
        color = Theme.primary,
        fontWeight = FontWeight.Medium,
        textDecoration = TextDecoration.Underline
    )
    val sensitiveStyle = SpanStyle(fontWeight = FontWeight.Bold)
    return buildAnnotatedString {
        if (stage == PrivacyPromptStage.Primary) {
            // The leading full-width spaces act as a first-line paragraph indent.
            append("　　请阅读并同意")
            appendLink("《服务协议》", AppConfig.userAgreementURL, linkStyle, onOpenUrl)
            append("和")
            appendLink("《隐私政策》", AppConfig.privacyPolicyURL, linkStyle, onOpenUrl)
            append("。为提供账号登录、学习服务并保障应用安全稳定运行，我们会处理您的")
            // sensitiveStyle only changes the weight, so the data categories and the permission
            // name stand out in bold while keeping the paragraph colour.
            withStyle(sensitiveStyle) {
                append("手机号码、应用生成的设备标识、设备型号、系统与应用版本、屏幕及语言区域信息、网络状态和运行日志")
            }
            append("；仅在您主动使用相应功能时申请")
            withStyle(sensitiveStyle) {
                append("麦克风")
            }
            append("权限或打开系统相册，并上传您选择的图片、头像、录音或跟读作品。详见隐私政策。如您同意，请点击下方按钮开始使用。")
        } else {
            append("　　进入应用前，你需先同意")
            appendLink("《服务协议》", AppConfig.userAgreementURL, linkStyle, onOpenUrl)
            append("和")
            appendLink("《隐私政策》", AppConfig.privacyPolicyURL, linkStyle, onOpenUrl)
            append("，否则将退出应用。")
        }
    }
}

/**
 * Wraps text in a URL link annotation styled with the given SpanStyle. A tap goes through
 * onOpenUrl, so the gate's error handling applies to link launches too.
 */
private fun AnnotatedString.Builder.appendLink(
    text: String,
    url: String,
    style: SpanStyle,
    onOpenUrl: (String) -> Unit
) {
    // A non-null linkInteractionListener replaces Compose's default URI handling, which makes
    // openAuthorizedUrl the only place a link is opened. The safe cast simply ignores a link of
    // any other type.
    withLink(
        LinkAnnotation.Url(
            url = url,
            styles = TextLinkStyles(style = style),
            linkInteractionListener = { link ->
                (link as? LinkAnnotation.Url)?.url?.let(onOpenUrl)
            }
        )
    ) {
        append(text)
    }
}
