/*
 * Sends a pronunciation tap to the US or British voice action, then invokes it.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.searchword

/**
 * 搜索结果的发音按钮：美式播 voice_us_url_filepath，英式播 voice_en_url_filepath；
 * 地址为空时提示无发音音频。
 */
internal object PhoneticSpeaker {
    fun play(item: SearchWordItem, isUS: Boolean) {
        if (isUS) PlayUsVoiceAction(item)() else PlayEnVoiceAction(item)()
    }
}
