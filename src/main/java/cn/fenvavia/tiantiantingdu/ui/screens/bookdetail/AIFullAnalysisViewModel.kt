/*
 * Loads the AI analysis for one article and keeps asking the server while it answers 202 (still
 * generating), stopping on success, on any other code, or after ten retries. loadAnalysis runs
 * only once per instance, sets loading, and starts fetchWithRetry in viewModelScope. The job is
 * kept so teardown can cancel it. Every outcome is published by copying the single state flow, and
 * errors are shown as toasts. The started flag is never cleared, so a call after teardown does
 * nothing.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.math.min
import kotlin.math.pow

class AIFullAnalysisViewModel : ViewModel() {

    private val _state = MutableStateFlow(AIAnalysisUiState())
    val state: StateFlow<AIAnalysisUiState> = _state.asStateFlow()

    private val gson = Gson()
    private var retryCount = 0
    private var pollingJob: Job? = null
    private var started = false

    fun loadAnalysis(articleGuid: String) {
        if (started) return
        started = true
        _state.value = _state.value.copy(loading = true)
        // 重试循环在 viewModelScope 中运行，由 teardown 主动取消
        pollingJob = viewModelScope.launch {
            fetchWithRetry(articleGuid)
        }
    }

    /**
     * Cancelling leaves the state untouched, so loading can stay true if polling was still
     * running.
     */
    fun teardown() {
        pollingJob?.cancel()
        pollingJob = null
    }

    /**
     * Stores the index as given, without checking it against the loaded data.
     */
    fun setHighlight(index: Int) {
        _state.value = _state.value.copy(highlightIndex = index)
    }

    private suspend fun fetchWithRetry(guid: String) {
        try {
            val resp = ApiClient.postRawJson(
                "/book_paragraph/Generate_daily_artical_translate",
                gson.toJson(mapOf("guid" to guid))
            )
            val envelope = resp?.let {
                try { gson.fromJson(it, AIAnalysisEnvelope::class.java) } catch (_: Exception) { null }
            }
            // A null response or JSON that fails to parse counts as code 1, so it takes the else
            // branch with the fallback message.
            when (envelope?.code ?: 1) {
                0 -> {
                    _state.value = _state.value.copy(
                        data = envelope?.data,
                        loading = false
                    )
                    retryCount = 0
                }
                202 -> {
                    // retryCount counts waits already taken. The tenth 202 still waits and
                    // retries, and the eleventh stops with progressText left as it was.
                    if (retryCount >= 10) {
                        _state.value = _state.value.copy(loading = false)
                        ToastManager.warning("解析生成中，请稍后再试")
                        return
                    }
                    retryCount++
                    // 指数退避，上限 60 秒（3/6/12/24/48/60...）
                    val delaySec = min(3.0 * 2.0.pow(retryCount.toDouble() - 1.0), 60.0)
                    _state.value = _state.value.copy(
                        progressText = "AI解析生成中，${delaySec.toInt()}秒后重试（${retryCount}/10）"
                    )
                    delay((delaySec * 1000).toLong())
                    // Each retry recurses one suspend level deeper, and the depth is bounded by
                    // the ten-retry limit.
                    fetchWithRetry(guid)
                }
                else -> {
                    _state.value = _state.value.copy(loading = false)
                    ToastManager.error(envelope?.msg ?: "解析加载失败，请稍后重试")
                }
            }
        } catch (e: CancellationException) {
            // Cancellation from teardown or from clearing the scope is rethrown, so the generic
            // handler below does not show it as a load failure.
            throw e
        } catch (e: Exception) {
            // Any other exception ends loading and shows its message, or the fallback text when the
            // message is null.
            _state.value = _state.value.copy(loading = false)
            ToastManager.error(e.message ?: "解析加载失败，请稍后重试")
        }
    }
}
