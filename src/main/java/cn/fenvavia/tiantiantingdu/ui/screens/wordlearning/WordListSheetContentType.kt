package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

// Every item uses the default (null) content type.
class WordListSheetContentType<T>(
    private val items: List<T>,
) : Function1<Int, Any?> {
    /**
     * Reading items[index] still throws for an out-of-range index.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
