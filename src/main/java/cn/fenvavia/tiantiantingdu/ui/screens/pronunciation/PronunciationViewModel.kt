/*
 * Loads the phonetic symbol groups for one accent and exposes them, with a loading flag and the
 * selected video URL, as read-only StateFlows. loadPhonetics runs in viewModelScope and calls
 * fetchAll, which starts eight fetchPhonetics requests at once and packs their results into Eight.
 * Each failed request yields an empty list and sets the shared fetchFailed flag, which
 * loadPhonetics clears before fetching and reads afterwards to choose a warning. The first
 * available video path becomes the current video, and switchVideo replaces it later.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.pronunciation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PronunciationViewModel(private val accent: PronunciationAccent) : ViewModel() {

    private val _phonetics = MutableStateFlow(PhoneticsData())
    val phonetics: StateFlow<PhoneticsData> = _phonetics.asStateFlow()

    private val _currentVideoUrl = MutableStateFlow("")
    val currentVideoUrl: StateFlow<String> = _currentVideoUrl.asStateFlow()

    /**
     * Starts true and is set false after the first load, whatever its outcome; nothing here sets
     * it back to true.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    @Volatile
    private var fetchFailed = false

    /**
     * A null or empty URL is ignored, so the current video stays selected.
     */
    fun switchVideo(url: String?) {
        if (!url.isNullOrEmpty()) {
            _currentVideoUrl.value = url
        }
    }

    fun loadPhonetics() {
        viewModelScope.launch {
            // Cleared first so that a failure from an earlier call does not produce the
            // partial-failure warning.
            fetchFailed = false
            // Destructuring is positional: Eight's a through h map to these names in order, so the
            // order of arguments in fetchAll must match.
            val (longVowels, shortVowels, diphthongs, voicelessConsonants,
                voicedConsonants, nasals, semivowels, approximants) = fetchAll()
            val allEmpty = longVowels.isEmpty() && shortVowels.isEmpty()
                    && diphthongs.isEmpty() && voicelessConsonants.isEmpty()
                    && voicedConsonants.isEmpty() && nasals.isEmpty()
                    && semivowels.isEmpty() && approximants.isEmpty()

            _phonetics.value = PhoneticsData(
                longVowels = longVowels,
                shortVowels = shortVowels,
                diphthongs = diphthongs,
                voiceless = voicelessConsonants,
                voiced = voicedConsonants,
                nasal = nasals,
                semivowels = semivowels,
                approximants = approximants
            )
            // Loading is cleared before the warnings, so the screen leaves its loading state even
            // when every list came back empty.
            _isLoading.value = false

            // Any empty group triggers this warning, whether from a thrown error or a null data
            // field. A default video is chosen only when a group has items.
            if (allEmpty) {
                ToastManager.warning("发音数据加载失败，请稍后重试")
                return@launch
            }
            if (fetchFailed) {
                ToastManager.warning("部分发音数据加载失败，请稍后重试")
            }

            // Only the first four groups are checked. For the US accent the long-vowel list is
            // always empty, so the first short vowel's path is used.
            val defaultUrl = longVowels.firstOrNull()?.video_url_filepath
                ?: shortVowels.firstOrNull()?.video_url_filepath
                ?: diphthongs.firstOrNull()?.video_url_filepath
                ?: voicelessConsonants.firstOrNull()?.video_url_filepath
                ?: ""
            if (defaultUrl.isNotEmpty()) {
                _currentVideoUrl.value = defaultUrl
            }
        }
    }

    /**
     * All requests run concurrently. fetchPhonetics rethrows only cancellation, so one failed
     * request never cancels its siblings.
     */
    private suspend fun fetchAll(): Eight = coroutineScope {
        val isUs = accent == PronunciationAccent.US
        // US accent skips the long vowel request
        val longV = async { if (isUs) emptyList() else fetchPhonetics(eVowel = 1) }
        val shortV = async { fetchPhonetics(eVowel = if (isUs) 12 else 2) }
        val diph = async { fetchPhonetics(eVowel = 3) }
        val voiceless = async { fetchPhonetics(eConsonant = 1) }
        val voiced = async { fetchPhonetics(eConsonant = 2) }
        val nasals = async { fetchPhonetics(eConsonant = 3) }
        val semi = async { fetchPhonetics(eConsonant = 4) }
        val approx = async { fetchPhonetics(eConsonant = 5) }
        Eight(
            longV.await(), shortV.await(), diph.await(),
            voiceless.await(), voiced.await(),
            nasals.await(), semi.await(), approx.await()
        )
    }

    private suspend fun fetchPhonetics(
        eVowel: Int? = null,
        eConsonant: Int? = null
    ): List<PhoneticItem> {
        // Builds a body such as {"item": {"e_type": …, "e_consonant": 3}}. An argument left null
        // is omitted instead of being sent as null.
        val item = mutableMapOf<String, Any>("e_type" to accent.eType)
        eVowel?.let { item["e_vowel"] = it }
        eConsonant?.let { item["e_consonant"] = it }
        // Any thrown error other than cancellation, including a failed request, returns an empty
        // list and marks fetchFailed; a null data field also returns an empty list.
        return try {
            val resp = ApiClient.post<List<PhoneticItem>>(
                "/course/GetList",
                mapOf("item" to item),
                object : TypeToken<List<PhoneticItem>>() {}.type
            )
            resp.data ?: emptyList()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            fetchFailed = true
            emptyList()
        }
    }

    /**
     * Carries the eight result lists, in the order fetchAll builds them.
     */
    private data class Eight(
        val a: List<PhoneticItem>,
        val b: List<PhoneticItem>,
        val c: List<PhoneticItem>,
        val d: List<PhoneticItem>,
        val e: List<PhoneticItem>,
        val f: List<PhoneticItem>,
        val g: List<PhoneticItem>,
        val h: List<PhoneticItem>
    )
}
