package cn.fenvavia.tiantiantingdu.ui.screens.studygames

/** 单题：正确词 + 选项 + 正确选项索引 */
data class ChoiceQuestion(
    val word: StudyGameWord,
    val options: List<String>,
    val correctIndex: Int
)
