/*
 * Wraps an AIAnalysisData payload with an integer code and an optional message; code defaults to 1
 * and data to null.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

data class AIAnalysisEnvelope(
    val code: Int = 1,
    val data: AIAnalysisData? = null,
    val msg: String? = null
)
