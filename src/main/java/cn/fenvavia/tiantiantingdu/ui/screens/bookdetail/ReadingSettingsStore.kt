/*
 * Holds the reading screen's display and playback settings as read-only StateFlows in one
 * process-wide object, and saves them to SharedPreferences. Each setter updates its flow and then
 * persist() writes every setting at once, so load() should run before any setter; otherwise the
 * defaults overwrite what was stored. load() restores the values once per process. Choosing a
 * sleep timer starts a countdown in the object's own coroutine scope. The countdown publishes the
 * seconds left, and at zero it emits a one-shot event and shows a toast.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.graphics.Color
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 跟读界面的阅读设置 + 持久化（SharedPreferences）。
 * 单例 + StateFlow；定时停播在本对象自己的协程作用域中计时。
 */
object ReadingSettingsStore {

    // ========================= 枚举 =========================

    enum class SubtitleColor {
        /**
         * Constant names are what persist() stores and load() reads back with valueOf, so renaming
         * a constant makes a stored choice fall back to the default.
         */
        Default,
        Blue,
        Orange,
        Green,
        Purple,
        Red;

        /**
         * Text shown to the user; it is never persisted, unlike the constant name.
         */
        val label: String
            get() = when (this) {
                Default -> "默认"
                Blue -> "蓝色"
                Orange -> "青色"
                Green -> "绿色"
                Purple -> "紫色"
                Red -> "红色"
            }

        /** 颜色值：当前行 / 其他行 */
        fun color(currentLine: Boolean): Color = when (this) {
            // Default takes its other-line colour from Theme.textPrimary, so it follows the theme,
            // while every other option returns fixed ARGB values for both line states.
            Default -> if (currentLine) Color(0xFF1E64FF) else Theme.textPrimary
            Blue -> if (currentLine) Color(0xFF1E64FF) else Color(0xFF5B8DEF)
            Orange -> if (currentLine) Color(0xFF0AA8B0) else Color(0xFF26C0C0)
            Green -> if (currentLine) Color(0xFF11C285) else Color(0xFF2DD06B)
            Purple -> if (currentLine) Color(0xFF7B4FFF) else Color(0xFF9B6DFF)
            Red -> if (currentLine) Color(0xFFE53D3D) else Color(0xFFFF4757)
        }
    }

    /**
     * Colour choices for the Chinese line, resolved per line state just as SubtitleColor is.
     */
    enum class ChineseColor {
        Default,
        Gray,
        Blue,
        Orange,
        Green;

        val label: String
            get() = when (this) {
                Default -> "默认"
                Gray -> "灰色"
                Blue -> "蓝色"
                Orange -> "青色"
                Green -> "绿色"
            }

        fun color(currentLine: Boolean): Color = when (this) {
            // Default's current line is the theme primary at 85% opacity, and its other lines use
            // the theme's secondary text colour.
            Default -> if (currentLine) Theme.primary.copy(alpha = 0.85f) else Theme.textSecondary
            Gray -> if (currentLine) Color(0xFF555555) else Color(0xFF999999)
            Blue -> if (currentLine) Color(0xFF5B8DEF) else Color(0xFF9DBEF5)
            Orange -> if (currentLine) Color(0xFF26C0C0) else Color(0xFF7CD4D4)
            Green -> if (currentLine) Color(0xFF2DD06B) else Color(0xFF8FE0AC)
        }
    }

    /**
     * Chooses which subtitle languages are visible; the name is persisted like the other settings.
     */
    enum class SubtitleMode {
        Both,
        En,
        Zh,
        None;

        val label: String
            get() = when (this) {
                Both -> "中/英"
                En -> "英文"
                Zh -> "中文"
                None -> "关字幕"
            }

        /**
         * Both turns on showEn and showZh, En and Zh turn on one each, and None turns on neither.
         */
        val showEn: Boolean get() = this == Both || this == En
        val showZh: Boolean get() = this == Both || this == Zh

        /**
         * Steps through the constants in declaration order and wraps from None back to Both.
         */
        fun next(): SubtitleMode = when (this) {
            Both -> En
            En -> Zh
            Zh -> None
            None -> Both
        }
    }

    /**
     * Number of repeats; only intValue turns a choice into a count.
     */
    enum class RepeatTimes {
        Off,   // 关闭
        T2,    // 2 次
        T3,
        T5,
        T10,
        Infinite; // 无限

        val label: String
            get() = when (this) {
                Off -> "关闭"
                T2 -> "2 次"
                T3 -> "3 次"
                T5 -> "5 次"
                T10 -> "10 次"
                Infinite -> "无限"
            }

        /** -1 表示无限 */
        val intValue: Int
            get() = when (this) {
                // Off yields 0 and Infinite yields -1, so only positive values are real counts;
                // for example, T5 gives 5.
                Off -> 0
                T2 -> 2
                T3 -> 3
                T5 -> 5
                T10 -> 10
                Infinite -> -1
            }
    }

    /**
     * Sleep timer durations; minutes feeds startSleepTimer.
     */
    enum class SleepTimer {
        Off,
        T10,
        T20,
        T30,
        T60;

        val label: String
            get() = when (this) {
                Off -> "不开启"
                T10 -> "10 分钟"
                T20 -> "20 分钟"
                T30 -> "30 分钟"
                T60 -> "60 分钟"
            }

        val minutes: Int
            get() = when (this) {
                // Off's 0 makes startSleepTimer clear the countdown instead of starting one; T20
                // becomes 20 × 60 = 1200 seconds.
                Off -> 0
                T10 -> 10
                T20 -> 20
                T30 -> 30
                T60 -> 60
            }
    }

    /**
     * Size presets, each giving one font size for English and one for Chinese.
     */
    enum class SubtitleSize {
        Small,
        Medium,
        Large,
        XLarge;

        val label: String
            get() = when (this) {
                Small -> "较小"
                Medium -> "适中"
                Large -> "较大"
                XLarge -> "特大"
            }

        /** 英文字号 */
        val enFontSize: Float
            get() = when (this) {
                // Small and Large are 0.9 and 1.15 times Medium (19 × 0.9 = 17.1, 19 × 1.15 =
                // 21.85); XLarge is set directly. The Chinese sizes use the same factors on 15.
                Small -> 17.1f
                Medium -> 19.0f
                Large -> 21.85f
                XLarge -> 25f
            }

        /** 中文字号 */
        val zhFontSize: Float
            get() = when (this) {
                Small -> 13.5f
                Medium -> 15.0f
                Large -> 17.25f
                XLarge -> 20f
            }
    }

    /**
     * Font family choice, stored by name like the other enums.
     */
    enum class SubtitleFont {
        System,
        Serif,
        Rounded,
        Monospaced;

        val label: String
            get() = when (this) {
                System -> "默认"
                Serif -> "衬线"
                Rounded -> "圆体"
                Monospaced -> "等宽"
            }
    }

    /**
     * Vertical placement of the subtitles.
     */
    enum class SubtitlePosition {
        Top,
        Middle,
        Bottom;

        val label: String
            get() = when (this) {
                Top -> "顶部"
                Middle -> "中间"
                Bottom -> "底部"
            }
    }

    // ========================= 状态 =========================

    private val _subtitleColor = MutableStateFlow(SubtitleColor.Default)
    /**
     * Each setting is a private MutableStateFlow exposed read-only, so changes go through the
     * setters, which also persist.
     */
    val subtitleColor: StateFlow<SubtitleColor> = _subtitleColor.asStateFlow()

    private val _chineseColor = MutableStateFlow(ChineseColor.Default)
    val chineseColor: StateFlow<ChineseColor> = _chineseColor.asStateFlow()

    private val _subtitleSize = MutableStateFlow(SubtitleSize.Medium)
    val subtitleSize: StateFlow<SubtitleSize> = _subtitleSize.asStateFlow()

    private val _subtitleFont = MutableStateFlow(SubtitleFont.System)
    val subtitleFont: StateFlow<SubtitleFont> = _subtitleFont.asStateFlow()

    private val _subtitleMode = MutableStateFlow(SubtitleMode.Both)
    val subtitleMode: StateFlow<SubtitleMode> = _subtitleMode.asStateFlow()

    private val _subtitlePosition = MutableStateFlow(SubtitlePosition.Bottom)
    val subtitlePosition: StateFlow<SubtitlePosition> = _subtitlePosition.asStateFlow()

    /**
     * Until load() restores a stored value, repeat defaults to Infinite and the sleep timer to
     * Off.
     */
    private val _repeatTimes = MutableStateFlow(RepeatTimes.Infinite)
    val repeatTimes: StateFlow<RepeatTimes> = _repeatTimes.asStateFlow()

    private val _sleepTimer = MutableStateFlow(SleepTimer.Off)
    val sleepTimer: StateFlow<SleepTimer> = _sleepTimer.asStateFlow()

    private val _subtitleBold = MutableStateFlow(false)
    val subtitleBold: StateFlow<Boolean> = _subtitleBold.asStateFlow()

    private val _hideAnalysis = MutableStateFlow(false)
    val hideAnalysis: StateFlow<Boolean> = _hideAnalysis.asStateFlow()

    private val _hideSubtitleSequenceTime = MutableStateFlow(false)
    val hideSubtitleSequenceTime: StateFlow<Boolean> = _hideSubtitleSequenceTime.asStateFlow()

    private val _pauseOnBackground = MutableStateFlow(false)
    val pauseOnBackground: StateFlow<Boolean> = _pauseOnBackground.asStateFlow()

    private val _hideVideoPlayer = MutableStateFlow(false)
    /** 隐藏视频播放器 */
    val hideVideoPlayer: StateFlow<Boolean> = _hideVideoPlayer.asStateFlow()

    /** 定时停播剩余秒数：0=未启用/已结束 */
    private val _sleepRemainingSec = MutableStateFlow(0)
    /**
     * Counted down once per second by startSleepTimer; it is not persisted, so a restart begins at
     * 0.
     */
    val sleepRemainingSec: StateFlow<Int> = _sleepRemainingSec.asStateFlow()

    /** 定时停播触发事件 */
    private val _sleepTimerFired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * The extra buffer slot lets tryEmit succeed without suspending; with no subscriber at that
     * moment the event is dropped.
     */
    val sleepTimerFired: SharedFlow<Unit> = _sleepTimerFired

    /** 定时停播所用协程作用域：随单例存在，不随页面取消 */
    private val timerScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Holds the running countdown so that a new selection cancels the previous one before
     * starting.
     */
    private var sleepJob: Job? = null

    // ========================= SharedPreferences =========================
    private val prefs: SharedPreferences by lazy {
        // Created on first use, so the application instance must exist before load() or any setter
        // runs.
        TianTianTingDuApp.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Changing any key string leaves values saved under the old key unread.
     */
    private const val PREFS = "ttd_reading_settings"
    private const val K_SUB_COLOR = "subtitleColor"
    private const val K_ZH_COLOR = "chineseColor"
    private const val K_SUB_SIZE = "subtitleSize"
    private const val K_SUB_FONT = "subtitleFont"
    private const val K_SUB_MODE = "subtitleMode"
    private const val K_SUB_POS = "subtitlePosition"
    private const val K_REPEAT = "repeatTimes"
    private const val K_SLEEP = "sleepTimer"
    private const val K_BOLD = "subtitleBold"
    private const val K_HIDE_ANALYSIS = "hideAnalysis"
    private const val K_HIDE_SEQ = "hideSubSeqTime"
    private const val K_PAUSE_BG = "pauseOnBackground"
    private const val K_HIDE_VIDEO = "hideVideoPlayer"

    /**
     * Makes calls to load() after the first a no-op, so later calls cannot undo changes made
     * through the setters.
     */
    private var loaded = false

    // ========================= 公开访问 =========================

    fun setSubtitleColor(v: SubtitleColor) { _subtitleColor.value = v; persist() }
    /**
     * Every setter rewrites all settings, not just the one that changed.
     */
    fun setChineseColor(v: ChineseColor) { _chineseColor.value = v; persist() }
    fun setSubtitleSize(v: SubtitleSize) { _subtitleSize.value = v; persist() }
    fun setSubtitleFont(v: SubtitleFont) { _subtitleFont.value = v; persist() }
    fun setSubtitleMode(v: SubtitleMode) { _subtitleMode.value = v; persist() }
    fun setSubtitlePosition(v: SubtitlePosition) { _subtitlePosition.value = v; persist() }
    fun setRepeatTimes(v: RepeatTimes) { _repeatTimes.value = v; persist() }
    /**
     * Picking a timer, even the same one again, restarts the countdown from full. load() restores
     * the choice without starting a countdown; only this setter starts one.
     */
    fun setSleepTimer(v: SleepTimer) {
        _sleepTimer.value = v
        persist()
        startSleepTimer()
    }
    fun setSubtitleBold(v: Boolean) { _subtitleBold.value = v; persist() }
    fun setHideAnalysis(v: Boolean) { _hideAnalysis.value = v; persist() }
    fun setHideSubtitleSequenceTime(v: Boolean) { _hideSubtitleSequenceTime.value = v; persist() }
    fun setPauseOnBackground(v: Boolean) { _pauseOnBackground.value = v; persist() }
    fun setHideVideoPlayer(v: Boolean) { _hideVideoPlayer.value = v; persist() }

    /** 直接写入定时停播剩余秒数（不持久化） */
    fun setSleepRemainingSec(v: Int) { _sleepRemainingSec.value = v }

    /** 循环切换 Both -> En -> Zh -> None -> Both */
    fun cycleSubtitleMode() {
        // Goes through setSubtitleMode so that the new mode is persisted too.
        setSubtitleMode(_subtitleMode.value.next())
    }

    /** 启动 / 重置定时停播 */
    private fun startSleepTimer() {
        // Cancels any earlier countdown first, so two loops never decrement the same counter.
        sleepJob?.cancel()
        val minutes = _sleepTimer.value.minutes
        if (minutes == 0) {
            _sleepRemainingSec.value = 0
            return
        }
        // For example, T10 starts at 600 seconds.
        _sleepRemainingSec.value = minutes * 60
        sleepJob = timerScope.launch {
            // The loop re-reads the shared counter on each pass. Setting it to 0 through
            // setSleepRemainingSec ends the loop without firing, and setting a larger value
            // extends the countdown.
            while (_sleepRemainingSec.value > 0) {
                delay(1000)
                _sleepRemainingSec.value = _sleepRemainingSec.value - 1
                // Fires only on the tick that reaches exactly zero, then the while condition ends
                // the job.
                if (_sleepRemainingSec.value == 0) {
                    _sleepTimerFired.tryEmit(Unit)
                    ToastManager.show("定时已到，已暂停播放")
                }
            }
        }
    }

    /**
     * Restores the settings from SharedPreferences; the flows keep their defaults for anything
     * that was never saved.
     */
    fun load() {
        if (loaded) return
        loaded = true
        // A missing key gives null and is skipped. A stored name that no longer matches a constant
        // makes valueOf throw, runCatching absorbs the error, and the default stays.
        prefs.getString(K_SUB_COLOR, null)?.let {
            runCatching { _subtitleColor.value = SubtitleColor.valueOf(it) }
        }
        prefs.getString(K_ZH_COLOR, null)?.let {
            runCatching { _chineseColor.value = ChineseColor.valueOf(it) }
        }
        prefs.getString(K_SUB_SIZE, null)?.let {
            runCatching { _subtitleSize.value = SubtitleSize.valueOf(it) }
        }
        prefs.getString(K_SUB_FONT, null)?.let {
            runCatching { _subtitleFont.value = SubtitleFont.valueOf(it) }
        }
        prefs.getString(K_SUB_MODE, null)?.let {
            runCatching { _subtitleMode.value = SubtitleMode.valueOf(it) }
        }
        prefs.getString(K_SUB_POS, null)?.let {
            runCatching { _subtitlePosition.value = SubtitlePosition.valueOf(it) }
        }
        prefs.getString(K_REPEAT, null)?.let {
            runCatching { _repeatTimes.value = RepeatTimes.valueOf(it) }
        }
        prefs.getString(K_SLEEP, null)?.let {
            runCatching { _sleepTimer.value = SleepTimer.valueOf(it) }
        }
        // The boolean settings default to false when their key is absent.
        _subtitleBold.value = prefs.getBoolean(K_BOLD, false)
        _hideAnalysis.value = prefs.getBoolean(K_HIDE_ANALYSIS, false)
        _hideSubtitleSequenceTime.value = prefs.getBoolean(K_HIDE_SEQ, false)
        _pauseOnBackground.value = prefs.getBoolean(K_PAUSE_BG, false)
        _hideVideoPlayer.value = prefs.getBoolean(K_HIDE_VIDEO, false)
    }

    fun persist() {
        // The whole set goes into one editor. apply() updates the in-memory preferences at once
        // and writes to disk in the background.
        prefs.edit()
            .putString(K_SUB_COLOR, _subtitleColor.value.name)
            .putString(K_ZH_COLOR, _chineseColor.value.name)
            .putString(K_SUB_SIZE, _subtitleSize.value.name)
            .putString(K_SUB_FONT, _subtitleFont.value.name)
            .putString(K_SUB_MODE, _subtitleMode.value.name)
            .putString(K_SUB_POS, _subtitlePosition.value.name)
            .putString(K_REPEAT, _repeatTimes.value.name)
            .putString(K_SLEEP, _sleepTimer.value.name)
            .putBoolean(K_BOLD, _subtitleBold.value)
            .putBoolean(K_HIDE_ANALYSIS, _hideAnalysis.value)
            .putBoolean(K_HIDE_SEQ, _hideSubtitleSequenceTime.value)
            .putBoolean(K_PAUSE_BG, _pauseOnBackground.value)
            .putBoolean(K_HIDE_VIDEO, _hideVideoPlayer.value)
            .apply()
    }
}
