/*
 * Names two modes, Follow and Dub; the enum carries no other data.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

enum class FollowMode { Follow, Dub }
