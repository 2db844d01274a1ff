/*
 * Holds the profile settings screen, which reads theme colors and defines local helpers for
 * choosing a background image and saving edited profile fields. Picking an image passes a non-null
 * URI to a coroutine that stores it in shared preferences. Saving a field updates the matching
 * Compose state and preference key, then clears the field being edited. CardGroup wraps content in
 * a full-width rounded card.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("DEPRECATION")
@Composable
fun ProfileSettingsScreen(
    onNavigateBack: () -> Unit,
) {
    val bgPrimary = Theme.background
    val bgCard = Theme.cardBackground
    val textPrimary = Theme.textPrimary
    val textSecondary = Theme.textSecondary
    val textTertiary = Theme.textTertiary
    val primary = Theme.primary

    
    // ── 背景图 ──
    suspend fun bgPickerJob(context: android.content.Context, uri: Uri) {
        // 持久化访问权限
        try {
            // Taking a persistable read grant lets the stored URI stay readable after the app
            // restarts; a SecurityException is ignored, so the URI is still saved.
            context.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (_: SecurityException) {}
        // The URI is saved as a string under key "uri" in the private "bg_state" preferences;
        // apply() writes asynchronously.
        context.getSharedPreferences("bg_state", android.content.Context.MODE_PRIVATE)
            .edit().putString("uri", uri.toString()).apply()
        ToastManager.success("背景图已设置")
    }

    // 图片选择结果：未选择时 uri 为 null，直接忽略
    fun onBgPicked(scope: CoroutineScope, context: Context, uri: Uri?) {
        if (uri != null) {
            // The save runs in a coroutine because bgPickerJob is a suspend function.
            scope.launch { bgPickerJob(context, uri) }
        }
    }
    
    // ── 编辑字段 ──
    fun saveField(
        field: SField,
        value: String,
        prefs: android.content.SharedPreferences,
        introduction: MutableState<String>,
        location: MutableState<String>,
        school: MutableState<String>,
        gender: MutableState<String>,
        birthday: MutableState<String>,
        editingField: MutableState<SField?>,
    ) {
        // Each branch sets both the state and the preference key of the same name, so the screen
        // and storage agree; for example, School with "X" sets school.value and "school" to "X".
        when (field) {
            SField.Introduction -> { introduction.value = value; prefs.edit().putString("introduction", value).apply() }
            SField.Location    -> { location.value = value; prefs.edit().putString("location", value).apply() }
            SField.School      -> { school.value = value; prefs.edit().putString("school", value).apply() }
            SField.Gender      -> { gender.value = value; prefs.edit().putString("gender", value).apply() }
            SField.Birthday    -> { birthday.value = value; prefs.edit().putString("birthday", value).apply() }
        }
        ToastManager.success("已保存")
        // Setting editingField to null marks that no field is being edited.
        editingField.value = null
    }
}

// ── 分组卡片容器 ───────────────────────────────────────────────────

@Composable
internal fun CardGroup(content: @Composable () -> Unit) {
    val bgCard = Theme.cardBackground

    // Clipping comes before background, so the card color fills only the area inside the 12dp
    // rounded corners.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(bgCard)
    ) {
        content()
    }
}
