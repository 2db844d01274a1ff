/*
 * Reduces words to their ASCII letters: typableTarget, isCorrect and keyboardTiles filter and then
 * lowercase, while expand puts the typed letters back among the word's other characters.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

/**
 * 把 wordName 折叠为 ASCII 小写字母，供键盘瓦片、拼写目标与答案展开共用。
 */
object SpellNormalizer {
    /**
     * Accented letters such as é have codes of 128 or more, so they become neither tiles nor
     * required input.
     */
    fun isTypable(c: Char): Boolean = c.isLetter() && c.code < 128

    fun typableTarget(wordName: String): String =
        wordName.filter { isTypable(it) }.lowercase()

    /**
     * 按 wordName 的字符顺序把已输入字母展开为 (显示字符, 是否为输入字母) 对：
     * 可输入位置依次填入 typedLetters，其余字符原样保留；第一个输入字母之前的
     * 非可输入字符被跳过，输入用尽时停止。
     */
    fun expand(wordName: String, typedLetters: String): List<Pair<Char, Boolean>> {
        val out = ArrayList<Pair<Char, Boolean>>(wordName.length)
        var typedIdx = 0
        for (c in wordName) {
            if (isTypable(c)) {
                if (typedIdx >= typedLetters.length) break
                out += typedLetters[typedIdx] to true
                typedIdx++
            } else {
                // Example: for wordName "'til" typed "ti", the leading apostrophe is skipped,
                // giving (t,true),(i,true), and the loop stops at l.
                if (typedIdx == 0 && out.isEmpty()) continue
                out += c to false
            }
        }
        return out
    }

    /** 已输入内容折叠到可输入字母后是否等于 [wordName] 折叠后的目标。 */
    fun isCorrect(wordName: String, typedLetters: String): Boolean =
        typedLetters.filter { isTypable(it) }.lowercase() == typableTarget(wordName)

    /** 该单词的可输入字母（小写），按原顺序作为键盘瓦片。 */
    fun keyboardTiles(wordName: String): List<Char> =
        wordName.filter { isTypable(it) }.lowercase().toList()
}
