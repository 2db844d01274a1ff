/*
 * Selects which of the two consent prompts is shown.
 */
package cn.fenvavia.tiantiantingdu.core.privacy

/**
 * 规定了隐私政策提示的阶段。
 *
 * - Primary：主要提示，第一次展示时使用。
 * - ExitConfirmation：退出确认提示，在用户尝试拒绝后进行确认时使用。
 */
enum class PrivacyPromptStage {
    Primary,
    ExitConfirmation,
}
