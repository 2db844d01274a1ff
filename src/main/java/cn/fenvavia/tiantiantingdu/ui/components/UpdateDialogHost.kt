/*
 * Shows an update dialog while AppUpdateManager's state flow holds an update, and hides it when
 * the state is null. The confirm button opens the store or download link in another app. A forced
 * update leaves no way to close the dialog: outside taps are ignored, there is no dismiss button,
 * and confirming does not dismiss.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import cn.fenvavia.tiantiantingdu.core.update.AppUpdateManager

/**
 * 版本升级弹窗：显示 [AppUpdateManager] 找到的新版本。强制升级时不能关闭。
 */
@Composable
fun UpdateDialogHost() {
    val state by AppUpdateManager.state.collectAsState()
    val update = state ?: return
    val context = LocalContext.current
    val info = update.info
    // The display name is preferred over latestVersion; when both are null or blank the title
    // leaves out the version.
    val version = info.latestVersionName ?: info.latestVersion
    AlertDialog(
        onDismissRequest = { if (!update.force) AppUpdateManager.dismiss() },
        title = { Text(if (version.isNullOrBlank()) "发现新版本" else "发现新版本 $version") },
        text = { Text(info.updateMessage?.takeIf { it.isNotBlank() } ?: "建议升级到最新版本") },
        confirmButton = {
            TextButton(onClick = {
                // The store page is preferred; without one the download link is opened.
                val url = info.storeUrl?.takeIf { it.isNotBlank() } ?: info.downloadUrl?.takeIf { it.isNotBlank() }
                if (url == null) {
                    ToastManager.error("暂无下载地址")
                } else {
                    // startActivity throws when no app can handle the link, so that failure
                    // becomes an error toast. The new-task flag lets the call work even when the
                    // context is not an Activity.
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }.onFailure { ToastManager.error("无法打开下载地址") }
                }
                if (!update.force) AppUpdateManager.dismiss()
            }) { Text("立即更新") }
        },
        dismissButton = if (update.force) null else {
            { TextButton(onClick = { AppUpdateManager.dismiss() }) { Text("稍后再说") } }
        },
    )
}
