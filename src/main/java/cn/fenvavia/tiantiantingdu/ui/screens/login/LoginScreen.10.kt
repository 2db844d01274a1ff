package cn.fenvavia.tiantiantingdu.ui.screens.login
