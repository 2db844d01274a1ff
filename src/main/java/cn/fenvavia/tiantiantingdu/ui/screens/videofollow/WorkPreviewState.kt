/*
 * Immutable state for synthesizing, previewing and submitting a work, with a derived flag for
 * enabling submission.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

data class WorkPreviewState(
    val isSynthesizing: Boolean = false,
    val isSubmitting: Boolean = false,
    val previewUrl: String? = null,
    val error: String? = null,
    val submitMaskText: String = "正在处理作品..." 
) {
    /**
     * An empty preview URL blocks submission just like a null one.
     */
    val canSubmit: Boolean get() = !isSynthesizing && !isSubmitting && !previewUrl.isNullOrEmpty()

}
