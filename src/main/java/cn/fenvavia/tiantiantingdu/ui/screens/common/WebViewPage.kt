/*
 * Shows a full-screen white page with a top bar and an embedded WebView. The bar's back action
 * calls `onDismiss`, and the page at `url` is loaded once when the view is created.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.common

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import cn.fenvavia.tiantiantingdu.ui.components.DetailTopBar

/** 网页页（用户协议、隐私政策等）：标题栏的返回调用 [onDismiss]。 */
@Composable
fun WebViewPage(url: String, title: String, onDismiss: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Color.White)) {
        DetailTopBar(title = title, onBack = onDismiss)
        // `factory` runs only when the WebView is first created and there is no update block, so a
        // later change to `url` does not reload the page.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // Links open inside this page instead of leaving the app.
                    webViewClient = WebViewClient()
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
