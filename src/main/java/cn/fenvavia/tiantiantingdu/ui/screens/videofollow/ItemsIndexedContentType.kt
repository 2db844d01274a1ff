/*
 * Maps each index of the sentence list to a lazy-list content type.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

class ItemsIndexedContentType(
    private val items: List<VideoFollowSentence>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index] // 越界时抛出；内容类型恒为 null
        return null
    }
}
