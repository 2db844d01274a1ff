/*
 * Wraps a single preview URL, which defaults to null.
 */
package cn.fenvavia.tiantiantingdu.data.model

data class SynthesizePreviewResp(
    val preview_url: String? = null,
)
