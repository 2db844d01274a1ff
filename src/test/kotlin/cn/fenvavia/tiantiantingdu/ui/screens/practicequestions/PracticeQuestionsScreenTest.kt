/*
 * Shows PracticeQuestionsScreen in a WordsHarness with two questions, starting at q1. A wrong
 * option leaves the counter at 1 / 2 and opens that option's analysis. The right option moves on
 * to the second question at 2 / 2.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.practicequestions

import cn.fenvavia.tiantiantingdu.ui.screens.WordsHarness
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PracticeQuestionsScreenTest {
    @Test
    fun aWrongAnswerOpensItsAnalysisAndTheRightOneMovesOn() {
        // The analysis_b text is the one the test expects after tiger is picked; q2 is given no
        // analysis.
        val questions = listOf(
            PracticeQuestionRaw("q1", "I ate an ___ .", "apple", "apple", "tiger", option_c = "window", analysis_b = "tiger 是老虎，不能吃。"),
            PracticeQuestionRaw("q2", "The ___ is sleeping.", "tiger", "tiger", "happy"),
        )
        val h = WordsHarness().show { PracticeQuestionsScreen(questions, "q1") }
        // waitFor only stops on a non-null result, so takeIf turns a false has() into null and the
        // wait goes on.
        h.waitFor("the first question") { h.has("I ate an ___ .").takeIf { it } }
        h.tap("tiger")
        h.tap("查看解析")
        h.waitFor("the analysis") { h.has("tiger 是老虎，不能吃。").takeIf { it } }
        assertTrue(h.has("1 / 2"))
        h.tap("apple")
        h.waitFor("the second question") { h.has("The ___ is sleeping.").takeIf { it } }
        assertTrue(h.has("2 / 2"))
    }
}
