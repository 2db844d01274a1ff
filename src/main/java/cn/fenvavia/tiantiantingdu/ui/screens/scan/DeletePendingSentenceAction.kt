/*
 * Creates no-argument callbacks, either as a returned lambda or as a class implementing () ->
 * Unit, that write the given sentence into the shared state on every call; neither of them removes
 * anything.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import cn.fenvavia.tiantiantingdu.data.model.ContentSentence

/**
 * 删除待确认句子回调构造
 * 将 sentence 设为待删除句子
 */
fun deletePendingSentenceAction(
    sentence: ContentSentence,
    pendingDeleteSentence: androidx.compose.runtime.MutableState<ContentSentence?>
): () -> Unit {
    return { pendingDeleteSentence.value = sentence }
}

internal class DeletePendingSentenceAction(
    private val sentence: ContentSentence,
    private val pendingDelete: androidx.compose.runtime.MutableState<ContentSentence?>,
) : () -> Unit {

    override fun invoke() {
        pendingDelete.value = sentence
    }
}
