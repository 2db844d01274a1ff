package cn.fenvavia.tiantiantingdu.ui.screens.practicequestions

// Orders questions by sort_index, treating a missing index as 0.
class SortIndexComparator: Comparator<PracticeQuestionRaw> {
    override fun compare(o: PracticeQuestionRaw, o1: PracticeQuestionRaw): Int {
        // A missing index ties with an explicit 0, and negative indexes sort before both.
        return compareValues(o.sort_index?:0, o1.sort_index?:0)
    }
}
