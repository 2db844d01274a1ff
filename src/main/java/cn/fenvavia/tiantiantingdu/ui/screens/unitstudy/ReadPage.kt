/*
 * A page whose guid and sentence list are non-null, unlike ReadPageRaw.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.unitstudy

data class ReadPage(
    val guid: String,
    val name: String?,
    val sentences: List<ReadSentence>
)
