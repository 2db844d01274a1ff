/*
 * The four stages a video view can be in.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

enum class VideoState { Loading, Empty, Error, Ready }
