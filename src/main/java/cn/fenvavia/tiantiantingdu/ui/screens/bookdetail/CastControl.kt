package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

/** 远程播放控制命令。 */
enum class CastControl { PLAY, PAUSE, STOP }
