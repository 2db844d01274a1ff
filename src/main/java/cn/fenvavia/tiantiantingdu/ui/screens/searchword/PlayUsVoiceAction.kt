/*
 * Binds a result item so that invoking it calls playVoice with voice_us_url_filepath.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.searchword

internal class PlayUsVoiceAction(
    private val item: SearchWordItem,
) : () -> Unit {
    override fun invoke() {
        playVoice(item.voice_us_url_filepath)
    }
}
