/*
 * Builds the login screen by reading LoginViewModel state as Compose state and running one-click
 * preparation and countdown restore once on entry. It derives a width-based scale and uses it to
 * size a vertically scrolling column that is at least one viewport tall, with the background drawn
 * behind the hero, card and feature row. Dialogs, the device-limit sheet and the in-app web page
 * are emitted after the main content and driven only by view-model state or local flags, so each
 * disappears once its flag or value is cleared.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.login

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.fenvavia.tiantiantingdu.core.AppConfig
import cn.fenvavia.tiantiantingdu.core.feedback.FeedbackLogger
import cn.fenvavia.tiantiantingdu.ui.screens.common.WebViewPage
import cn.fenvavia.tiantiantingdu.ui.screens.feedback.FeedbackDialog
import cn.fenvavia.tiantiantingdu.ui.screens.feedback.FeedbackScene

private val Ink = Color(0.3f, 0.3f, 0.3f)
private val Muted = Color(0.64f, 0.64f, 0.64f)
private val Field = Color(0.955f, 0.959f, 0.973f)
private val CardShadow = Color(0.36f, 0.47f, 0.67f)

/**
 * Walks the baseContext chain while the context is a ContextWrapper and returns the first Activity
 * found, or null once a non-wrapper context is reached, so a wrapped LocalContext still resolves
 * to its host.
 */
private fun Context.findHostActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

@Composable
fun LoginScreen() {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so state and
    // countdown outlive recomposition.
    val viewModel: LoginViewModel = viewModel()
    val uiState by viewModel.state.collectAsState()
    // Held with remember, not rememberSaveable, so the password visibility resets when the
    // composition is recreated.
    val showPassword = remember { mutableStateOf(false) }
    val appContext = LocalContext.current
    val focusManager = LocalFocusManager.current

    // The Unit key makes this run once per entry into composition, preparing one-click login
    // before restoring any countdown.
    LaunchedEffect(Unit) {
        viewModel.prepareOneClickLogin(appContext)
        viewModel.restoreCountdownIfNeeded()
    }

    // URL and title of the page to overlay; null means no page is shown.
    var webPage by remember { mutableStateOf<Pair<String, String>?>(null) }
    var showFeedback by remember { mutableStateOf(false) }

    BoxWithConstraints(Modifier.fillMaxSize().background(Page)) {
        val density = LocalDensity.current
        // The scale is width over 402 capped at 1.3 with no lower bound: 360dp gives about 0.895,
        // and 600dp gives 1.3.
        val scale = LoginScale(minOf(maxWidth.value / 402f, 1.3f), density)
        // 26.9% of the available height, used as the preferred hero height.
        val topVh = maxHeight.value * 0.269f
        // Clamps topVh between 220s and 243s: with s=1, height 800 gives 215.2, which is raised to
        // 220, and height 900 gives 242.1, which is kept.
        val topHeight = minOf(
            scale.s * 243f,
            maxOf(scale.s * 220f, topVh),
        )
        // Reads the navigation bar inset in pixels and converts it to a plain dp number.
        val safeBottom = with(density) {
            WindowInsets.navigationBars.getBottom(this).toDp().value
        }
        // The bottom gap is never smaller than 26s, even when there is no navigation bar.
        val bottomSpacerDp = maxOf(safeBottom, scale.s * 26f)

        // ScrollView 包裹
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // background is drawn behind hero, card and feature row
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = this@BoxWithConstraints.maxHeight)
                    .drawBehind { drawLoginBackground(scale.s, topHeight.dp.toPx()) },
            ) {
                // Sized by topHeight, which must match the height passed to drawLoginBackground
                // above.
                LoginHero(scale, topHeight)

                // The one-click callback clears focus first, then does nothing when no Activity is
                // found in the context chain.
                LoginCard(
                    scale = scale,
                    state = uiState,
                    vm = viewModel,
                    focusManager = focusManager,
                    showPassword = showPassword.value,
                    onToggleShowPassword = { showPassword.value = !showPassword.value },
                    onUserAgreement = {
                        webPage = AppConfig.userAgreementURL to "用户协议"
                    },
                    onPrivacy = {
                        webPage = AppConfig.privacyPolicyURL to "隐私政策"
                    },
                    onOneClick = {
                        focusManager.clearFocus()
                        val activity = appContext.findHostActivity()
                        if (activity != null) viewModel.oneClickLogin(activity)
                    },
                    modifier = Modifier.padding(horizontal = scale.dp(14f)),
                )

                // The top gap is 65% of the height left after topHeight, 448s and 142s, with a
                // floor of 32s: with s=1, height 900 and topHeight 242.1, it is 67.9 × 0.65, about
                // 44.1dp.
                LoginFeatureRow(
                    scale = scale,
                    modifier = Modifier
                        .padding(horizontal = scale.dp(16f))
                        .padding(
                            top = maxOf(scale.s * 32f, (this@BoxWithConstraints.maxHeight.value - topHeight - scale.s * 448f - scale.s * 142f) * 0.65f).dp,
                            bottom = bottomSpacerDp.dp,
                        ),
                )
            }
        }

        // feedback button, drawn over the scrolling content
        FeedbackButton(
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = scale.dp(27f), top = 4.dp),
            onClick = {
                FeedbackLogger.addBreadcrumb("nav", "open_login_feedback")
                showFeedback = true
            },
        )
    }

    // Shown while errorMessage is non-null; both dismissal paths call dismissError, and
    // remember(viewModel) keeps those lambdas stable across recompositions.
    uiState.errorMessage?.let { msg ->
        AlertDialog(
            onDismissRequest = remember(viewModel) { { viewModel.dismissError() } },
            confirmButton = {
                TextButton(
                    onClick = remember(viewModel) { { viewModel.dismissError() } },
                ) { Text("确定") }
            },
            title = { Text("提示") },
            text = { Text(msg) },
        )
    }

    // Visible only while the state flag is set; closing it goes back through the view model so the
    // flag is cleared there.
    if (uiState.showDeviceLimit) {
        DeviceLimitSheet(
            vm = viewModel,
            devices = uiState.deviceLimitDevices,
            onDismiss = remember(viewModel) { { viewModel.dismissDeviceLimit() } },
        )
    }

    // An opaque full-size white Box hosts the page, and setting webPage to null removes it.
    webPage?.let { (url, title) ->
        Box(Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.TopStart) {
            WebViewPage(url = url, title = title, onDismiss = remember { { webPage = null } })
        }
    }

    // Controlled by the local flag set by the feedback button, which is reset when the dialog is
    // dismissed.
    if (showFeedback) {
        FeedbackDialog(
            scene = FeedbackScene.LOGIN,
            onDismiss = remember { { showFeedback = false } },
        )
    }
}

/**
 * Base fill of the whole screen, painted under the drawn login background.
 */
private val Page = Color(0.978f, 0.983f, 0.995f)
private val CtaStart = Color(0.4f, 0.71f, 1.0f)
private val InactiveTab = Color(0.43f, 0.43f, 0.43f)
private val IconGray = Color(0.56f, 0.56f, 0.58f)
private val CodeButtonBg = Color(0.947f, 0.97f, 1.0f)
private val OneClickBg = Color(0.95f, 0.972f, 1.0f)
private val AgreementText = Color(0.43f, 0.43f, 0.43f)
private val CheckboxOff = Color(0.65f, 0.65f, 0.65f)
