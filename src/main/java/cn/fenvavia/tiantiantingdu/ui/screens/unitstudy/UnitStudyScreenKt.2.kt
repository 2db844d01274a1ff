package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy
