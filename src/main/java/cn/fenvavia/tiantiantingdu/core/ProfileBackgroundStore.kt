/*
 * Publishes the background file's path as a flow. save writes the bytes and then sets the path,
 * and refresh re-reads it after outside writes.
 */
package cn.fenvavia.tiantiantingdu.core

import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * 个人主页背景图：保存在应用私有目录的一个文件里，[path] 为其路径（未设置时为 null），重启后仍在。
 */
object ProfileBackgroundStore {
    internal val file: File by lazy { File(TianTianTingDuApp.instance.filesDir, "profile_background") }
    /**
     * Lazy, so the file is checked only on the first read of path; after that, only save and
     * refresh change the value.
     */
    private val _path by lazy { MutableStateFlow(file.takeIf { it.exists() }?.absolutePath) }
    val path: StateFlow<String?> get() = _path.asStateFlow()

    /** 以原始字节覆盖保存背景。 */
    suspend fun save(bytes: ByteArray) {
        // The write finishes on the IO dispatcher before the path is set, so observers never get a
        // path whose bytes are still being written.
        withContext(Dispatchers.IO) { file.writeBytes(bytes) }
        _path.value = file.absolutePath
    }

    /** 文件由别处写入后，重新读取是否已设置。 */
    fun refresh() {
        _path.value = file.takeIf { it.exists() }?.absolutePath
    }
}
