/*
 * Adds a book to the shelf via the repository and reports success or failure only by toast.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import cn.fenvavia.tiantiantingdu.data.net.ApiException
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import kotlin.coroutines.cancellation.CancellationException

/**
 * 将绘本加入书架，仅以 Toast 反馈结果。
 */
internal suspend fun addBookToShelfWithToast(bookGuid: String) {
    runCatching { BookDetailRepository.addToBookShelf(bookGuid) }
        .onSuccess { ToastManager.success("加入书架成功") }
        .onFailure {
            // Cancellation is rethrown so a cancelled coroutine ends instead of showing an error
            // toast.
            if (it is CancellationException) throw it
            ToastManager.error((it as? ApiException)?.message ?: "添加失败，请稍后重试")
        }
}
