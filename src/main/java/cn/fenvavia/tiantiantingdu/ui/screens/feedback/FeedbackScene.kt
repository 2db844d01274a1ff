/*
 * Two-valued enum that tells a login feedback scene from a general one.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.feedback

enum class FeedbackScene {
    LOGIN,
    GENERAL,
}
