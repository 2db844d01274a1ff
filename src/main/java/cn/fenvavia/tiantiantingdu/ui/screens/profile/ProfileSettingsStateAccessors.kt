/*
 * Private helpers that read the current value of a Compose State or assign a new value to a
 * MutableState, so the profile text, user, selected field and dialog text are each read or written
 * through a single function call.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.fenvavia.tiantiantingdu.data.model.UserInfo

// Small state readers and writers that the profile settings screen and its edit dialog
// use to read and update the values they show.

/** 读取文本状态的当前值。 */
private fun profileSettingsText(state: State<String>): String = state.value

/**
 * Returns null when no user is held, so callers must handle the missing case.
 */
private fun profileSettingsUser(state: State<UserInfo?>): UserInfo? = state.value

/** 写入当前正在编辑的字段。 */
private fun setProfileFieldSelection(state: MutableState<SField?>, sField: SField?): Unit {
    // Passing null clears the selection.
    state.value = sField
}

/**
 * These numbered setters are identical: each overwrites the whole string, and which state changes
 * depends only on the argument passed.
 */
private fun setProfileText5(state: MutableState<String>, value: String): Unit {
    state.value = value
}

private fun setProfileText8(state: MutableState<String>, value: String): Unit {
    state.value = value
}

private fun setProfileText11(state: MutableState<String>, value: String): Unit {
    state.value = value
}

private fun setProfileText14(state: MutableState<String>, value: String): Unit {
    state.value = value
}

private fun setProfileText17(state: MutableState<String>, value: String): Unit {
    state.value = value
}

private fun setProfileText20(state: MutableState<String>, value: String): Unit {
    state.value = value
}

private fun setProfileText23(state: MutableState<String>, value: String): Unit {
    state.value = value
}

private fun setProfileText38(state: MutableState<String>, value: String): Unit {
    state.value = value
}

/** [SettingsEditDialog] 内自带的文本状态的取值。 */
private fun settingsEditDialogText(state: MutableState<String>): String = state.value

/** [SettingsEditDialog] 内自带的文本状态的赋值。 */
private fun setSettingsEditDialogText(state: MutableState<String>, value: String): Unit {
    // Writes the dialog's own text state, not the screen's text states.
    state.value = value
}
