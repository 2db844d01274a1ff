package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

/** In-memory buffer holding the work data for the preview screen. */
object WorkPreviewBuffer {
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads.
     */
    @Volatile
    var data: PreviewWorkData? = null
        private set

    fun set(d: PreviewWorkData) { data = d }
    fun clear() { data = null }
}
