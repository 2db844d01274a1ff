/*
 * Gson target for one word's detail, where SerializedName maps the snake_case JSON keys to
 * camelCase fields and each field is null when its key is absent.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import com.google.gson.annotations.SerializedName

data class VocabWordDetailRaw(
    val id: Int? = null,
    val guid: String? = null,
    val name: String? = null,
    @SerializedName("symbol_us")
    val symbolUs: String? = null,
    @SerializedName("symbol_en")
    val symbolEn: String? = null,
    val translation: String? = null,
    @SerializedName("voice_en_url_filepath")
    val voiceEnUrlFilepath: String? = null,
    @SerializedName("voice_us_url_filepath")
    val voiceUsUrlFilepath: String? = null
)
