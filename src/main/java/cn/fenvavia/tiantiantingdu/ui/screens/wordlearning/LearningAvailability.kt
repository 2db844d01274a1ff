/*
 * Flags for which learning steps are enabled; only study and spell default on.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

/** 各学习环节可用性 */
data class LearningAvailability(
    val canStudy: Boolean = true,
    val canFollow: Boolean = false,
    val canChoice: Boolean = false,
    val canSpelling: Boolean = false,
    val canPhonetic: Boolean = false,
    val canSpell: Boolean = true
) {
    /**
     * True when any flag holds; the defaults yield true.
     */
    val anyAvailable: Boolean get() = canStudy || canFollow || canChoice || canSpelling || canPhonetic || canSpell
}
