/*
 * Shows one textbook's contents as unit tabs, then page tabs, then the sentence list of the chosen
 * page, and lets the user rename the textbook, add content and delete sentences. On first
 * composition loadData fetches the textbook through ScanRepository and fills in the title, units,
 * pages and sentences, selecting index 0 at each level. Picking a unit goes through loadPages,
 * which resets the page to 0 and calls loadSentences; picking a page calls only loadSentences.
 * Rename, add and delete each open a dialog or sheet, then pass the screen's state to a suspend
 * helper launched in the composition's coroutine scope.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.ScanRepository
import cn.fenvavia.tiantiantingdu.data.model.ContentPage
import cn.fenvavia.tiantiantingdu.data.model.ContentSentence
import cn.fenvavia.tiantiantingdu.data.model.ContentUnit
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun TextbookContentScreen(textbookGuid: String, bookId: String) {
    // This scope is tied to the composition, so coroutines launched from the dialogs are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Several states are kept both as a MutableState object and as a delegated var. The object is
    // handed to the suspend helpers so they can write it from a coroutine, and the var is used for
    // reads and writes here.
    val textTitleState = remember { mutableStateOf("") }
    var textTitle by textTitleState
    val unitListState = remember { mutableStateOf<List<ContentUnit>>(emptyList()) }
    var unitList by unitListState
    val pageListState = remember { mutableStateOf<List<ContentPage>>(emptyList()) }
    var pageList by pageListState
    val sentenceListState = remember { mutableStateOf<List<ContentSentence>>(emptyList()) }
    var sentenceList by sentenceListState
    val selectedUnitState = remember { mutableStateOf(0) }
    var selectedUnit by selectedUnitState
    val selectedPageState = remember { mutableStateOf(0) }
    var selectedPage by selectedPageState
    var showTitleEdit by remember { mutableStateOf(false) }
    var showAddSheet by remember { mutableStateOf(false) }
    var pendingDeleteSentence by remember { mutableStateOf<ContentSentence?>(null) }
    val isSavingState = remember { mutableStateOf(false) }
    var isSaving by isSavingState
    val isDeletingSentenceState = remember { mutableStateOf(false) }
    var isDeletingSentence by isDeletingSentenceState

    // Keyed on Unit, so the load runs once when the screen enters composition and does not run
    // again if textbookGuid changes. The setters are lambdas so loadData can fill each state in
    // turn.
    LaunchedEffect(Unit) {
        loadData(textbookGuid, { textTitle = it },
            { unitList = it }, { selectedUnit = it },
            { pageList = it }, { selectedPage = it },
            { sentenceList = it })
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        // Top bar
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().height(44.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow pops the current route without any confirmation, even while a save or
            // delete is running.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft, null,
                modifier = Modifier.size(28.dp).clickable { Router.pop() },
                tint = Theme.textPrimary
            )
            // This spacer and the one after the title have equal weight, so the title row sits
            // centred between the back arrow and the add action. With fill = false the title takes
            // at most its one-third share of the leftover width.
            Spacer(Modifier.weight(1f))
            // Title edit
            Row(
                modifier = Modifier.weight(1f, fill = false).clickable(enabled = !isSaving) { showTitleEdit = true },
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The inner weight with fill = false lets the text shrink first, so a long title
                // ends in an ellipsis instead of pushing the edit icon out of the row.
                Text(textTitle, color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                Icon(Icons.Filled.Edit, null, modifier = Modifier.size(12.dp), tint = Theme.textSecondary)
            }
            Spacer(Modifier.weight(1f))
            Text("添加内容", color = Theme.primary, fontSize = 13.sp, modifier = Modifier.clickable { showAddSheet = true })
        }

        // Unit/Page tabs
        Column(modifier = Modifier.padding(vertical = 12.dp)) {
            SectionLabel("单元")
            // With no units only the label is drawn. The page row below behaves the same way when
            // pageList is empty.
            if (unitList.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    unitList.forEachIndexed { i, unit ->
                        TabChip(unit.name ?: "", selectedUnit == i) {
                            selectedUnit = i
                            // selectedUnit has just been set to i, and the state write is
                            // immediate, so loadPages reads the new index. For example, tapping
                            // the third chip loads the pages of unit 2, sets the page to 0 and
                            // shows that page's sentences; a unit with no pages empties both
                            // lists.
                            loadPages(unitList, selectedUnit, { pageList = it }, { selectedPage = it }, { sentenceList = it })
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            SectionLabel("页码")
            if (pageList.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    pageList.forEachIndexed { i, page ->
                        TabChip(page.name ?: "", selectedPage == i) {
                            selectedPage = i
                            // A page tap only replaces the sentence list; units and pages stay as
                            // they are.
                            loadSentences(pageList, selectedPage, { sentenceList = it })
                        }
                    }
                }
            }
        }

        // Sentence list
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Each SentenceItem gets the whole list plus its index and the deleting flag. Its
            // callback stores the sentence, which opens the delete confirmation below.
            items(sentenceList.size) { i ->
                SentenceItem(sentenceList, i, isDeletingSentence) { pendingDeleteSentence = it }
            }
        }
    }

    // Title edit dialog
    if (showTitleEdit) {
        // The isSaving guard blocks a second submit. The flag is set before the dialog closes and
        // the coroutine starts. Clearing it is left to saveTextbookTitle, since nothing in this
        // composable sets it back to false.
        TitleEditDialog(textTitle, { showTitleEdit = false }) { newTitle ->
            if (isSaving) return@TitleEditDialog
            isSaving = true
            showTitleEdit = false
            scope.launch {
                saveTextbookTitle(textbookGuid, newTitle, textTitleState,
                    unitListState, selectedUnitState, pageListState, selectedPageState,
                    sentenceListState, isSavingState)
            }
        }
    }

    // Add textbook bottom sheet
    if (showAddSheet) {
        // The last two arguments are the current unit and page names; getOrNull makes them null
        // when a list is empty. submitNewContent gets the selected indices as values read when the
        // coroutine is launched, and it gets setters for the lists.
        AddTextbookSheet({ showAddSheet = false }, {
            scope.launch {
                submitNewContent(textbookGuid, textTitle, { textTitle = it },
                    { unitList = it }, selectedUnit, { pageList = it }, selectedPage,
                    { sentenceList = it })
            }
        }, unitList.getOrNull(selectedUnit)?.name, pageList.getOrNull(selectedPage)?.name)
    }

    // Delete sentence confirm
    val pendingSentence = pendingDeleteSentence
    // The delegated property cannot be smart-cast, so it is copied into a local val first. The
    // confirm handler ignores taps while a delete runs. A sentence without a guid shows an error
    // toast and leaves the dialog open. Otherwise it reads the current page's guid (null if there
    // is none), closes the dialog, sets the deleting flag and launches the delete.
    if (pendingSentence != null) {
        AlertDialog(
            onDismissRequest = { pendingDeleteSentence = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (isDeletingSentence) return@TextButton
                        val guid = pendingSentence.guid ?: ""
                        if (guid.isEmpty()) { ToastManager.error("句子标识缺失，无法删除"); return@TextButton }
                        val pageGuid = pageList.getOrNull(selectedPage)?.guid
                        pendingDeleteSentence = null
                        isDeletingSentence = true
                        scope.launch {
                            // The state holders are passed rather than values, so the helper can
                            // update the page, unit and sentence lists and the deleting flag from
                            // the coroutine. Nothing here resets isDeletingSentence.
                            deleteSentenceFromContent(guid, pageGuid, pageListState, selectedPageState,
                                unitListState, sentenceListState, isDeletingSentenceState)
                        }
                    },
                    enabled = !isDeletingSentence
                ) { SentenceDeleteLabel(isDeletingSentenceState) }
            },
            dismissButton = { TextButton(onClick = { pendingDeleteSentence = null }) { CancelLabel() } },
            title = { SentenceDeleteTitle() },
            text = { SentenceDeleteText() }
        )
    }
}

/**
 * Draws a section heading with a small rounded accent bar, 3 by 15 dp, to the left of the text.
 */
@Composable
private fun SectionLabel(text: String) {
    Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(modifier = Modifier.size(width = 3.dp, height = 15.dp).clip(RoundedCornerShape(2.dp)).background(Theme.primary))
        Text(text, color = Theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * A pill-shaped tab. The selected chip uses the primary colour with white text, and the others use
 * the field background with primary text.
 */
@Composable
private fun TabChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier.clip(RoundedCornerShape(16.dp))
            .background(if (selected) Theme.primary else Theme.fieldBackground)
            .clickable { onClick() }.padding(horizontal = 14.dp, vertical = 6.dp)
    ) { Text(text, color = if (selected) Color.White else Theme.textPrimary, fontSize = 13.sp) }
}

/** Load data, set defaults. */
private suspend fun loadData(
    textbookGuid: String,
    onTitle: (String) -> Unit,
    onUnits: (List<ContentUnit>) -> Unit,
    onSelectedUnit: (Int) -> Unit,
    onPages: (List<ContentPage>) -> Unit,
    onSelectedPage: (Int) -> Unit,
    onSentences: (List<ContentSentence>) -> Unit,
) {
    // CancellationException is rethrown so leaving the screen still cancels the coroutine. Any
    // other failure shows an error message, returns early and leaves every list empty and the
    // title blank.
    val detail = try { ScanRepository.getTextbookInfo(textbookGuid) } catch (e: CancellationException) { throw e } catch (e: Exception) { ToastManager.error("加载教材内容失败"); null } ?: return
    // A null title becomes an empty string, so the top bar still shows an empty, tappable title
    // row.
    onTitle(detail.title ?: "")
    // A null unit list is treated as empty. That empties pages and sentences too, because
    // loadPages then finds no unit at index 0.
    val units = detail.textbook_uints ?: emptyList()
    onUnits(units)
    // A fresh load always starts at the first unit. For example, three units whose first has two
    // pages give unitList of size 3, selectedUnit 0, those two pages, selectedPage 0 and the first
    // page's sentences.
    onSelectedUnit(0)
    loadPages(units, 0, onPages, onSelectedPage, onSentences)
}

/** [loadData] for callers that hold the screen's states. */
internal suspend fun loadData(
    textbookGuid: String,
    textTitle: MutableState<String>,
    unitList: MutableState<List<ContentUnit>>,
    selectedUnit: MutableState<Int>,
    pageList: MutableState<List<ContentPage>>,
    selectedPage: MutableState<Int>,
    sentenceList: MutableState<List<ContentSentence>>,
) = loadData(textbookGuid, { textTitle.value = it }, { unitList.value = it }, { selectedUnit.value = it },
    { pageList.value = it }, { selectedPage.value = it }, { sentenceList.value = it })

/**
 * Publishes the pages of the chosen unit, resets the page selection to 0 and cascades to the
 * sentences of that first page.
 */
private fun loadPages(
    units: List<ContentUnit>,
    selectedUnit: Int,
    onPages: (List<ContentPage>) -> Unit,
    onSelectedPage: (Int) -> Unit,
    onSentences: (List<ContentSentence>) -> Unit,
) {
    // getOrNull returns null for an out-of-range index or an empty list, which yields empty pages
    // and empty sentences instead of an exception.
    val unit = units.getOrNull(selectedUnit)
    onPages(unit?.pages ?: emptyList())
    onSelectedPage(0)
    loadSentences(unit?.pages ?: emptyList(), 0, onSentences)
}

/**
 * Publishes the sentences of the page at the given index.
 */
private fun loadSentences(
    pages: List<ContentPage>,
    selectedPage: Int,
    onSentences: (List<ContentSentence>) -> Unit,
) {
    // A missing page or a null sentence list both give an empty list, so the LazyColumn simply
    // shows nothing.
    onSentences(pages.getOrNull(selectedPage)?.sentences ?: emptyList())
}
