/*
 * Derives a lazy-list key by giving the key function the index and the sentence at that index.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

class ItemsIndexedKey(
    private val key: (Int, VideoFollowSentence) -> Any,
    private val items: List<VideoFollowSentence>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
