/*
 * Holds the one current toast as a StateFlow that callers set through the show-style helpers and
 * reset to null with clear; each newer call replaces any earlier toast.
 */
package cn.fenvavia.tiantiantingdu.ui.components

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ToastManager {
    enum class ToastType { Info, Success, Error, Warning }

    data class ToastState(
        val message: String,
        val token: Long,
        val type: ToastType = ToastType.Info,
    )

    private val _state = MutableStateFlow<ToastState?>(null)
    val state: StateFlow<ToastState?> = _state.asStateFlow()

    fun show(message: String) {
        show(message, ToastType.Info)
    }

    fun show(message: String, type: ToastType) {
        _state.value = ToastState(
            message = message,
            token = System.nanoTime(),
            type = type,
        )
    }

    fun success(message: String) {
        show(message, ToastType.Success)
    }

    fun error(message: String) {
        show(message, ToastType.Error)
    }

    fun warning(message: String) {
        show(message, ToastType.Warning)
    }

    fun clear() {
        _state.value = null
    }
}
