/*
 * Renders a word search screen whose state lives in SearchWordViewModel, with four StateFlows
 * collected as Compose state. Typing sends each change to the model, and a search runs from either
 * the keyboard's search action or the 搜索 text. The content area shows one of five views in
 * priority order: a spinner, the result list, a not-found message, recent history, or an
 * empty-state hint. Tapping a result saves it to history and then opens word learning through
 * Router, while tapping a history entry opens word learning directly. Pronunciation taps go
 * through playVoice, which shows a toast instead of playing when the URL is null or empty.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.searchword

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.core.audio.AudioPlayerManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

/**
 * The model defaults to a viewModel() instance from the nearest ViewModelStoreOwner, so every call
 * under the same owner shares one search state.
 */
@Composable
fun SearchWordScreen(
    model: SearchWordViewModel = viewModel(),
    onBack: () -> Unit,
) {
    // Each collectAsState recomposes the screen when its flow emits; keyword is read both by the
    // text field and by the branch selection further down.
    val keyword by model.keyword.collectAsState()
    val results by model.results.collectAsState()
    val isSearching by model.isSearching.collectAsState()
    val historyList by model.historyList.collectAsState()

    // remember keeps a single FocusRequester across recompositions, so the requester attached to
    // the text field is the same one asked for focus at startup.
    val requester = remember { FocusRequester() }

    // An empty guid, which includes a null guid mapped to "" by the result-click path, shows a
    // warning toast and opens no screen. Otherwise WordLearning is pushed with the guid, "study"
    // and an empty string.
    fun jumpToWordLearning(guid: String, name: String) {
        if (guid.isEmpty()) {
            ToastManager.warning("该单词暂无学习数据")
            return
        }
        Router.push(AppDestination.WordLearning(guid, "study", ""))
    }

    // Keyed on Unit, this runs once when the screen enters composition, not on later
    // recompositions; history loading is started before focus is requested.
    LaunchedEffect(Unit) {
        model.loadHistory()
        // 请求焦点失败时忽略
        runCatching { requester.requestFocus() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding(),
    ) {
        // 搜索头部
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow only calls onBack and leaves the model state unchanged.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = "返回",
                modifier = Modifier
                    .size(24.dp)
                    .clickable(onClick = onBack),
                tint = Theme.textPrimary,
            )
            // 搜索输入
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0x14787880))
                    .padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.Search,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Color.Gray,
                )
                // The field is controlled: it shows whatever keyword the model's flow currently
                // holds, so typed text appears only after onKeywordChange updates that flow. The
                // placeholder is drawn before inner() so it sits beneath the editable text, and
                // only while keyword is empty.
                BasicTextField(
                    value = keyword,
                    onValueChange = { model.onKeywordChange(it) },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(requester),
                    textStyle = LocalTextStyle.current.copy(
                        color = Theme.textPrimary,
                        fontSize = 15.sp,
                    ),
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { model.performSearch() }),
                    singleLine = true,
                    decorationBox = { inner ->
                        if (keyword.isEmpty()) {
                            Text(
                                text = "请输入单词",
                                color = Theme.textPlaceholder,
                                fontSize = 15.sp,
                            )
                        }
                        inner()
                    },
                )
                // The clear icon exists only while there is text, so clearKeyword is never
                // reachable on an empty field.
                if (keyword.isNotEmpty()) {
                    Icon(
                        Icons.Filled.Cancel,
                        contentDescription = null,
                        modifier = Modifier
                            .size(14.dp)
                            .clickable { model.clearKeyword() },
                        tint = Color.Gray,
                    )
                }
            }
            // 搜索按钮
            Text(
                text = "搜索",
                modifier = Modifier.clickable { model.performSearch() },
                color = Theme.primary,
                fontSize = 14.sp,
            )
        }

        // 内容区
        Box(modifier = Modifier.fillMaxSize()) {
            // Branches are checked top to bottom and the first match wins. For example, with
            // isSearching true the spinner hides any old results. With keyword "app", an empty
            // result list and no search running, the not-found text shows. With an empty keyword,
            // history shows even if results still holds items.
            when {
                isSearching -> {
                    Box(
                        Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }
                // saveHistory runs before the guid check, so an item without a guid is still
                // recorded in history before the warning toast appears.
                keyword.isNotEmpty() && results.isNotEmpty() -> {
                    ResultsList(results) { item ->
                        model.saveHistory(item)
                        jumpToWordLearning(item.guid ?: "", item.name ?: "")
                    }
                }
                // This branch is reached when keyword is non-empty, results is empty and no search
                // is running.
                keyword.isNotEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Icon(
                            Icons.Filled.Search,
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            tint = Color.Gray.copy(alpha = 0.4f),
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = "未找到「${keyword}」相关单词",
                            color = Theme.textSecondary,
                            fontSize = 13.sp,
                        )
                    }
                }
                // History can appear only when keyword is empty, because every non-empty keyword
                // is handled by an earlier branch.
                historyList.isNotEmpty() -> {
                    HistoryView(
                        list = historyList,
                        onClear = { model.clearHistory() },
                        onItemClick = { item ->
                            jumpToWordLearning(item.guid, item.name)
                        },
                    )
                }
                else -> {
                    // This branch is the final fallback, for an empty keyword with an empty
                    // history list.
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Icon(
                            Icons.Filled.MenuBook,
                            contentDescription = null,
                            modifier = Modifier.size(36.dp),
                            tint = Color.Gray.copy(alpha = 0.3f),
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = "输入单词开始查询",
                            color = Theme.textSecondary,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a header with a clear action above a scrolling list; clearing and item taps are passed
 * back to the caller rather than handled here.
 */
@Composable
private fun HistoryView(
    list: List<SearchWordHistoryItem>,
    onClear: () -> Unit,
    onItemClick: (SearchWordHistoryItem) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "最近搜索",
                color = Theme.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier.clickable(onClick = onClear),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Delete, contentDescription = null, modifier = Modifier.size(12.dp), tint = Theme.textSecondary)
                Text("清空", color = Theme.textSecondary, fontSize = 12.sp)
            }
        }
        // itemsIndexed ignores the index and no key is given, so rows are identified by position
        // in the list.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            itemsIndexed(list) { _, item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onItemClick(item) }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.History, contentDescription = null, modifier = Modifier.size(12.dp), tint = Theme.textSecondary.copy(alpha = 0.6f))
                    Text(item.name, color = Theme.textPrimary, fontSize = 14.sp)
                    Spacer(Modifier.weight(1f))
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, modifier = Modifier.size(10.dp), tint = Theme.textSecondary.copy(alpha = 0.6f))
                }
                // The 38.dp start inset equals 16.dp row padding plus the 12.dp icon plus 10.dp
                // spacing, so the divider begins under the word text rather than under the icon.
                HorizontalDivider(color = Color(0xFFF5F5F5), thickness = 0.5.dp, modifier = Modifier.padding(start = 38.dp))
            }
        }
    }
}

@Composable
private fun ResultsList(list: List<SearchWordItem>, onItemClick: (SearchWordItem) -> Unit) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // LazyColumn requires keys to be unique within the list. An item with a guid uses it as
        // its key, and an item without one falls back to its hashCode string.
        items(list, key = { it.guid ?: it.hashCode().toString() }) { item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onItemClick(item) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = item.name ?: "",
                        color = Theme.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Each phonetic button appears only when its symbol is non-empty. The UK
                        // symbol plays the en URL and the US symbol plays the us URL, with no
                        // fallback between them, unlike the speaker icon.
                        item.symbol_en?.takeIf { it.isNotEmpty() }?.let { pho ->
                            PhoneticButton(text = "[$pho]") { playVoice(item.voice_en_url_filepath) }
                        }
                        item.symbol_us?.takeIf { it.isNotEmpty() }?.let { pho ->
                            PhoneticButton(text = "[$pho]") { playVoice(item.voice_us_url_filepath) }
                        }
                    }
                    // The translation is capped at one line, so a long definition is cut off
                    // instead of growing the row.
                    item.translation?.takeIf { it.isNotEmpty() }?.let { def ->
                        Text(text = def, color = Theme.textSecondary, fontSize = 12.sp, maxLines = 1)
                    }
                }
                // Falls back to the US audio when the UK URL is null or empty. If both are missing,
                // playVoice shows the no-audio toast.
                Icon(
                    Icons.Filled.VolumeUp,
                    contentDescription = null,
                    modifier = Modifier
                        .size(16.dp)
                        .clickable { playVoice(item.voice_en_url_filepath?.takeIf { it.isNotEmpty() } ?: item.voice_us_url_filepath) },
                    tint = Theme.primary,
                )
            }
            // Unlike the history dividers, this one has no inset and spans the full row width.
            HorizontalDivider(color = Color(0xFFF5F5F5), thickness = 0.5.dp)
        }
    }
}

/**
 * The whole row, icon and bracketed text together, is a single click target.
 */
@Composable
internal fun PhoneticButton(text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.VolumeUp, contentDescription = null, modifier = Modifier.size(12.dp), tint = Theme.primary)
        Text(text = text, color = Theme.textSecondary, fontSize = 12.sp)
    }
}

/**
 * The audio player is reached only for a non-empty URL; null and "" both show the 无发音音频 warning
 * instead. The function is internal so other code in this module can reuse the same check.
 */
internal fun playVoice(url: String?) {
    if (!url.isNullOrEmpty()) {
        AudioPlayerManager.play(url)
    } else {
        ToastManager.warning("无发音音频")
    }
}
