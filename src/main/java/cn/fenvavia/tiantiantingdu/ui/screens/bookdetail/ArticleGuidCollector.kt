package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Moves to the requested article and marks the request as handled.
internal class ArticleGuidCollector(
    private val vm: ArticleReadingViewModel,
    private val articleGuid: MutableState<String>
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null or empty values leave the pending request and the current article untouched.
        if (value.isNullOrEmpty()) return
        vm.consumeRequestNext()
        articleGuid.value = value
    }
}
