/*
 * Renders the textbook picker: a gradient header with a back arrow and horizontally scrolling
 * grade tabs, a left rail of categories, and a grid of book covers for the selected grade and
 * category. Every list, selected index and the loading flag comes from `TextbookSelectViewModel`
 * flows. Taps only call `switchGrade` or `switchCategory`, and the screen redraws from whatever
 * state the model then emits. On entry the tree is loaded, and the selection is re-synced whenever
 * the study book in `StudyBookStore` changes. Tapping a cover goes through `onSelectBook`, which
 * adds the book and then navigates according to `fromMine`.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.textbook

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.StudyBookStore
import cn.fenvavia.tiantiantingdu.data.firstNonBlankStudyBookValue
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.responsive.adaptiveColumns
import cn.fenvavia.tiantiantingdu.ui.responsive.responsive
import cn.fenvavia.tiantiantingdu.ui.screens.unitstudy.SelectiveCornerShape
import coil.compose.AsyncImage

/**
 * `fromMine` does two jobs. It enables the "已添加" badge on the current study book, and it is passed
 * to `onSelectBook` as `studyMode`, which decides whether picking a book pushes unit selection or
 * pops back.
 */
@Composable
fun TextbookSelectScreen(
    fromMine: Boolean = false,
    model: TextbookSelectViewModel = viewModel()
) {
    val gradeTabs by model.gradeTabList.collectAsState()
    val categories by model.currentCategoryList.collectAsState()
    val textbooks by model.currentTextbookList.collectAsState()
    val selectedGradeIndex by model.selectedGradeIndex.collectAsState()
    val selectedCategoryIndex by model.selectedCategoryIndex.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    // The study book is read from the app-wide `StudyBookStore`, not from the view model. It
    // serves as the restart key for the restore effect below and as the comparison for the added
    // badge.
    val bookInfo by StudyBookStore.bookInfo.collectAsState()

    // Keyed on `Unit`, so the tree load starts once when the screen enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) { model.loadTree() }
    // Keyed on the book's id and guid, so this runs on entry and again whenever either value
    // changes. The highlighted grade and category then follow the book currently being studied.
    LaunchedEffect(bookInfo?.id, bookInfo?.guid) {
        model.restoreCurrentStudyBookSelection()
    }
    Column(Modifier.fillMaxSize().background(Color(0xFFEEF5FF))) {
        Column(
            Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(Color(0xFF78B6FB), Color(0xFFA4CCF8), Color(0xFFEEF5FF)))).statusBarsPadding()
        ) {
            Box(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 12.dp)) {
                // The tap target has no indication, so there is no ripple. The remembered
                // interaction source keeps the same instance across recompositions.
                Text("‹", Modifier.align(Alignment.CenterStart).clickable(remember { MutableInteractionSource() }, null) { Router.pop() }, color = Color(0xFF1A1D21), fontSize = 28.sp, fontWeight = FontWeight.Light)
                Text("选择教材", Modifier.align(Alignment.Center), color = Color(0xFF1A1D21), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            // Padding is applied after `horizontalScroll`, so the 16.dp inset scrolls with the
            // tabs instead of staying fixed at the edges.
            Row(Modifier.height(40.dp).horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(30.dp), verticalAlignment = Alignment.CenterVertically) {
                gradeTabs.forEachIndexed { index, node ->
                    val selected = selectedGradeIndex == index
                    Column(Modifier.clickable(remember { MutableInteractionSource() }, null) { model.switchGrade(index) }, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(node.name ?: "", color = if (selected) Color(0xFF53A0F8) else Color(0xFF1A1D21), fontSize = 14.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
                        // The underline is always laid out and only turns transparent when
                        // unselected, so switching tabs never changes the row height.
                        Box(Modifier.width(22.dp).height(3.dp).clip(RoundedCornerShape(3.dp)).background(if (selected) Color(0xFF53A0F8) else Color.Transparent))
                    }
                }
            }
        }

        // While loading, the spinner takes the whole area under the header; `weight(1f)` makes it
        // fill the height the header leaves.
        if (isLoading) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The rail width is one of three sizes picked by `responsive`. `verticalScroll`
                // lets a long category list scroll independently of the book grid.
                Column(Modifier.width(responsive(100.dp, 130.dp, 150.dp)).fillMaxSize().background(Color(0xFFEEF5FF)).verticalScroll(rememberScrollState()).padding(vertical = 6.dp)) {
                    categories.forEachIndexed { index, node ->
                        val selected = selectedCategoryIndex == index
                        // Each row captures its own `index`, so a tap reports that category's
                        // position to `switchCategory`.
                        Column(Modifier.fillMaxWidth().clickable(remember { MutableInteractionSource() }, null) { model.switchCategory(index) }.padding(vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(node.name ?: "", color = Color(0xFF1A1D21), fontSize = 12.5.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 4.dp))
                            Box(Modifier.width(26.dp).height(2.5.dp).clip(RoundedCornerShape(3.dp)).background(if (selected) Color(0xFF53A0F8) else Color.Transparent))
                        }
                    }
                }
                val density = LocalDensity.current
                // `SelectiveCornerShape` takes its radius in pixels, so the 10.dp corner is
                // converted with the current density.
                val cornerPx = with(density) { 10.dp.toPx() }
                Box(Modifier.weight(1f).fillMaxSize().clip(SelectiveCornerShape(cornerPx, true)).background(Color.White)) {
                    // An empty list for the current category shows a placeholder 100.dp below the
                    // top instead of an empty grid.
                    if (textbooks.isEmpty()) {
                        Column(Modifier.fillMaxSize().padding(top = 100.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("暂无教材", color = Color(0xFF9AA1AD), fontSize = 12.sp)
                        }
                    } else {
                        // The navigation-bar inset is added to the grid's bottom padding, so the
                        // last row can scroll clear of the system bar.
                        val bottomNavPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(adaptiveColumns(3, 4, 5)),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(start = 10.dp, top = 12.dp, end = 10.dp, bottom = 12.dp + bottomNavPadding),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Items are addressed by index so the key lambda and the cell read the
                            // same `textbooks` entry. LazyVerticalGrid requires the resulting keys
                            // to be unique within the list.
                            items(
                                count = textbooks.size,
                                // Stable key: guid, then id, then the hash code
                                key = { index ->
                                    val book = textbooks[index]
                                    book.guid ?: book.id?.toString() ?: book.hashCode().toString()
                                }
                            ) { index ->
                                val book = textbooks[index]
                                // `added` is true only in `fromMine` mode and only when the book
                                // has a non-null guid equal to the study book's guid. Books
                                // without a guid are never badged.
                                TextbookCell(
                                    book = book,
                                    cover = model.buildCoverUrl(book.cover_url_filepath),
                                    added = fromMine && book.guid != null && bookInfo?.guid == book.guid,
                                    categoryName = categories.getOrNull(selectedCategoryIndex)?.name,
                                ) {
                                    onSelectBook(model, book, fromMine)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}


/**
 * `addToStudy` reports back with the display name and a success flag. On failure a retry toast is
 * shown and navigation is skipped. On success, study mode pushes unit selection for the book;
 * otherwise the screen pops back to its caller. Both success paths show the same "已选择" toast.
 */
internal fun onSelectBook(vm: TextbookSelectViewModel, book: TextbookBook, studyMode: Boolean) {
    vm.addToStudy(book) { name, success ->
        if (!success) {
            ToastManager.show("选择失败，请重试")
            return@addToStudy
        }
        if (studyMode) {
            // A book with a null id is sent to unit selection with id 0.
            val id = book.id ?: 0
            Router.push(AppDestination.UnitSelection(id, name))
            ToastManager.success("已选择「$name」")
        } else {
            ToastManager.success("已选择「$name」")
            Router.pop()
        }
    }
}


// Drops a leading "<category>-" (case-insensitive) from the title, keeping the title if nothing would remain.
fun stripDuplicatedCategoryPrefix(title: String, categoryName: String?): String {
    // The title is trimmed here, so even the early returns give back a trimmed string.
    val displayTitle = title.trim()
    val prefix = categoryName?.trim().orEmpty()
    // An empty title, or a null or blank category, leaves nothing to strip.
    if (displayTitle.isEmpty() || prefix.isEmpty()) return displayTitle
    val sep = "$prefix-"
    // The match ignores case. With category "english", the title "English-Book 1" matches the
    // separator "english-", while "Book 1" is returned unchanged.
    if (!displayTitle.startsWith(sep, ignoreCase = true)) return displayTitle
    // `removePrefix` is case-sensitive, so the title's own first `sep.length` characters are
    // removed rather than `sep` itself. This way "English-" is stripped even when the category is
    // "english". For example, "语文-三年级上册" with category "语文" becomes "三年级上册".
    val stripped = displayTitle.removePrefix(displayTitle.substring(0, sep.length)).trim()
    // When the title is nothing but the prefix, such as "语文-" with category "语文", stripping leaves
    // an empty string, so the full title is kept.
    return stripped.ifEmpty { displayTitle }
}


/**
 * Draws one grid cell: a 2:3 cover with rounded corners, an optional translucent "已添加" overlay,
 * and a title of up to two lines. The whole column is a single tap target with no ripple that
 * calls `onClick`.
 */
@Composable
internal fun TextbookCell(book: TextbookBook, cover: String, added: Boolean, categoryName: String?, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(remember { MutableInteractionSource() }, null) { onClick() },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFFE8EEF0)),
            contentAlignment = Alignment.Center
        ) {
            // An empty cover URL skips the image load, leaving only the grey background as a
            // placeholder.
            if (cover.isNotEmpty()) {
                AsyncImage(
                    model = cover,
                    contentDescription = firstNonBlankStudyBookValue(book.title, book.name),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            // The overlay is a white layer at 72% opacity over the cover, clipped to the same 6.dp
            // corners so it stays inside the rounded cover.
            if (added) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.White.copy(alpha = 0.72f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "已添加",
                        color = Color(0xFF1A1D21),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
        // `orEmpty` gives the strip helper a non-null string when neither title nor name yields a
        // value.
        val bookTitle = firstNonBlankStudyBookValue(book.title, book.name).orEmpty()
        // `heightIn(min = 30.dp)` reserves room for the caption, so cells line up whether a title
        // takes one line or two.
        Text(
            stripDuplicatedCategoryPrefix(bookTitle, categoryName),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 30.dp),
            color = Color(0xFF333333),
            fontSize = 10.5.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            lineHeight = 13.5.sp
        )
    }
}
