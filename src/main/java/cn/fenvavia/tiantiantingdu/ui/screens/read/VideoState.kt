package cn.fenvavia.tiantiantingdu.ui.screens.read

/**
 * Adding a constant forces every exhaustive when over VideoState to handle it.
 */
internal enum class VideoState { Loading, Empty, Error, Ready }
