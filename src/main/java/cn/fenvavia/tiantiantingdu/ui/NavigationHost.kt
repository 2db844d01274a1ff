/*
 * Renders one bottom tab's navigation stack from the shared Router state and maps each destination
 * value to the screen composable that shows it. NavigationHost collects Router.paths, takes the
 * list for its own tab, and shows either the tab's root content when that list is empty or only
 * the last destination through DestinationView. Changes between stacks are animated with
 * horizontal slides whose direction depends on whether the stack grew or shrank. System back calls
 * Router.pop() only while this tab's stack is non-empty and this tab is the active one.
 * DestinationView keeps no state; screens that must close themselves get a lambda that pops the
 * Router.
 */
package cn.fenvavia.tiantiantingdu.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.fenvavia.tiantiantingdu.core.AppDestination
import cn.fenvavia.tiantiantingdu.core.AppState
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.ui.components.ComingSoonView
import cn.fenvavia.tiantiantingdu.ui.responsive.responsive
import cn.fenvavia.tiantiantingdu.ui.screens.achievement.StudyAchievementScreen
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.AIFullAnalysisScreen
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.ArticleReadingScreen
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.BookDetailScreen
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.BookFollowReadScreen
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.DictationWriteScreen
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.FullScreenVideoView
import cn.fenvavia.tiantiantingdu.ui.screens.common.WebViewPage
import cn.fenvavia.tiantiantingdu.ui.screens.course.CourseDetailScreen
import cn.fenvavia.tiantiantingdu.ui.screens.course.VideoPlayerScreen
import cn.fenvavia.tiantiantingdu.ui.screens.creator.CreateBookScreen
import cn.fenvavia.tiantiantingdu.ui.screens.creator.MyUploadsScreen
import cn.fenvavia.tiantiantingdu.ui.screens.editprofile.EditProfileScreen
import cn.fenvavia.tiantiantingdu.ui.screens.member.MemberScreen
import cn.fenvavia.tiantiantingdu.ui.screens.order.OrderDetailScreen
import cn.fenvavia.tiantiantingdu.ui.screens.order.OrderListScreen
import cn.fenvavia.tiantiantingdu.ui.screens.payment.PaymentScreen
import cn.fenvavia.tiantiantingdu.ui.screens.profile.AddressBookScreen
import cn.fenvavia.tiantiantingdu.ui.screens.profile.DeviceManagementScreen
import cn.fenvavia.tiantiantingdu.ui.screens.profile.DisclaimerScreen
import cn.fenvavia.tiantiantingdu.ui.screens.profile.FeedbackScreen
import cn.fenvavia.tiantiantingdu.ui.screens.profile.InviteCenterScreen
import cn.fenvavia.tiantiantingdu.ui.screens.profile.InviteCodeScreen
import cn.fenvavia.tiantiantingdu.ui.screens.profile.PersonalHomeScreen
import cn.fenvavia.tiantiantingdu.ui.screens.profile.PraiseRewardScreen
import cn.fenvavia.tiantiantingdu.ui.screens.profile.ProfileSettingsScreen
import cn.fenvavia.tiantiantingdu.ui.screens.profile.SystemMessagesScreen
import cn.fenvavia.tiantiantingdu.ui.screens.profile.WithdrawScreen
import cn.fenvavia.tiantiantingdu.ui.screens.promotion.PromotionScreen
import cn.fenvavia.tiantiantingdu.ui.screens.pronunciation.PronunciationAccent
import cn.fenvavia.tiantiantingdu.ui.screens.pronunciation.PronunciationScreen
import cn.fenvavia.tiantiantingdu.ui.screens.read.FollowSquareView
import cn.fenvavia.tiantiantingdu.ui.screens.read.RecentDailySentencesScreen
import cn.fenvavia.tiantiantingdu.ui.screens.recentplay.RecentPlayScreen
import cn.fenvavia.tiantiantingdu.ui.screens.scan.ScanScreen
import cn.fenvavia.tiantiantingdu.ui.screens.scan.TextbookContentScreen
import cn.fenvavia.tiantiantingdu.ui.screens.search.SearchScreen
import cn.fenvavia.tiantiantingdu.ui.screens.searchword.SearchWordScreen
import cn.fenvavia.tiantiantingdu.ui.screens.sentencefollow.FollowReadScreen
import cn.fenvavia.tiantiantingdu.ui.screens.sentencefollow.FollowSubScreen
import cn.fenvavia.tiantiantingdu.ui.screens.sentencefollow.SentenceFollowScreen
import cn.fenvavia.tiantiantingdu.ui.screens.studygames.CnEnChooseScreen
import cn.fenvavia.tiantiantingdu.ui.screens.studygames.EnCnChooseScreen
import cn.fenvavia.tiantiantingdu.ui.screens.studygames.LetterSpellingScreen
import cn.fenvavia.tiantiantingdu.ui.screens.studygames.SyllableSpellingScreen
import cn.fenvavia.tiantiantingdu.ui.screens.studygames.WordMatchScreen
import cn.fenvavia.tiantiantingdu.ui.screens.studyrecord.StudyRecordScreen
import cn.fenvavia.tiantiantingdu.ui.screens.textbook.TextbookSelectScreen
import cn.fenvavia.tiantiantingdu.ui.screens.unitselection.UnitSelectionScreen
import cn.fenvavia.tiantiantingdu.ui.screens.unitstudy.UnitStudyScreen
import cn.fenvavia.tiantiantingdu.ui.screens.videofollow.DetailedEvaluationScreen
import cn.fenvavia.tiantiantingdu.ui.screens.videofollow.DubShowcaseScreen
import cn.fenvavia.tiantiantingdu.ui.screens.videofollow.FollowWorkDetailScreen
import cn.fenvavia.tiantiantingdu.ui.screens.videofollow.MyFollowWorksScreen
import cn.fenvavia.tiantiantingdu.ui.screens.videofollow.VideoFollowScreen
import cn.fenvavia.tiantiantingdu.ui.screens.videofollow.WorkPreviewScreen
import cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation.WordExplanationScreen
import cn.fenvavia.tiantiantingdu.ui.screens.wordlearning.WordLearningScreen

/**
 * 每 Tab 的导航堆栈容器：根据 path 堆栈渲染对应 tab root 或最顶 destination。
 * 这里用 AnimatedContent + BackHandler 实现 push/pop 与系统返回语义。
 * 当堆栈为空时渲染 tab root，并在底部留出 TabBar 空间。
 */
@Composable
fun NavigationHost(
    tab: AppState.Tab,
    root: @Composable () -> Unit,
) {
    // collectAsState without an initial value reads the current value of Router.paths and
    // recomposes on each new value, so a push or pop only reaches this host when it is published
    // as a new paths value.
    val paths by Router.paths.collectAsState()
    // A tab that has no entry in the map is treated as an empty stack, which shows the root rather
    // than failing.
    val stack = paths[tab].orEmpty()
    // Alias for the Router object; it is used here only for the back-handling check and the pop.
    val nav = Router
    // Height of the system navigation bar, added to the tab-bar reserve so root content also
    // clears the gesture or button area.
    val navBarInset = WindowInsets.navigationBars
        .asPaddingValues()
        .calculateBottomPadding()
    // The bottom space kept free under the root is the tab bar height chosen by responsive (56dp
    // or 64dp), plus a 12dp gap, plus the navigation-bar inset; for example 56 + 12 + 24dp inset
    // gives 92dp.
    val tabBarReserve = responsive(56.dp, 64.dp) + 12.dp + navBarInset

    // At an empty stack the handler is disabled, so back falls through to any handler registered
    // earlier, such as the activity default. The activeTab check keeps a host whose tab is not the
    // active one from taking the press.
    BackHandler(enabled = stack.isNotEmpty() && nav.activeTab == tab) {
        // pop takes no tab argument; the shorter list it publishes comes back through paths and
        // drives the backward slide below.
        nav.pop()
    }

    // The box fills the space given to the host so that both the root and destination screens are
    // laid out at full size.
    Box(modifier = Modifier.fillMaxSize()) {
        // The whole list is the target state, so any change in its value starts a transition. The
        // spec compares sizes: growing from 2 to 3 slides the new screen in from a full width to
        // the right while the old one shifts a quarter width left. Shrinking from 3 to 2 brings
        // the lower screen in from a quarter width left while the top one leaves to the right.
        // Equal sizes, such as replacing the top entry, count as forward. Each slide lasts 280ms.
        AnimatedContent(
            targetState = stack,
            transitionSpec = {
                // 往堆栈深处加深用右->左滑入，回退用左->右滑入
                if (targetState.size >= initialState.size) {
                    (slideInHorizontally(tween(280)) { it } togetherWith
                            slideOutHorizontally(tween(280)) { -it / 4 })
                } else {
                    (slideInHorizontally(tween(280)) { -it / 4 } togetherWith
                            slideOutHorizontally(tween(280)) { it })
                }
            },
            label = "nav-$tab",
        ) { currentStack ->
            if (currentStack.isEmpty()) {
                // Only the root gets the bottom padding; destination screens below are drawn
                // without it and cover the whole box.
                Box(modifier = Modifier.fillMaxSize().padding(bottom = tabBarReserve)) { root() }
            } else {
                // Only the top entry is composed, so a screen lower in the stack is composed again
                // when it becomes the top, and state held only in remember starts over.
                DestinationView(currentStack.last())
            }
        }
    }
}

/** 路由目的地到具体页面的分发入口。 */
@Composable
fun DestinationView(dest: AppDestination) {
    // Bare names match destinations that carry no data, while the is-branches match data-carrying
    // destinations whose fields are passed straight to the screen's parameters.
    when (dest) {
        is AppDestination.WebView -> WebViewPage(dest.url, dest.title) { Router.pop() }
        is AppDestination.BookDetail -> BookDetailScreen(dest.bookGuid)
        is AppDestination.ArticleReading -> ArticleReadingScreen(dest.bookGuid, dest.articleGuid, dest.resumeSec)
        is AppDestination.AiAnalysis -> AIFullAnalysisScreen(dest.articleGuid, dest.anchorIndex)
        is AppDestination.DictationWrite -> DictationWriteScreen(dest.chapterGuid, dest.mode, dest.sentenceIndex)
        is AppDestination.BookFollowRead -> BookFollowReadScreen(dest.chapterGuid, dest.bookGuid, "", dest.sentenceIndex)
        is AppDestination.CourseDetail -> CourseDetailScreen(
            courseGuid = dest.courseGuid,
            prefillTitle = dest.prefillTitle,
            prefillCover = dest.prefillCover,
            prefillLessons = dest.prefillLessons,
        )
        is AppDestination.VideoPlayer -> VideoPlayerScreen(
            lessonGuid = dest.lessonGuid,
            courseGuid = dest.courseGuid,
            videoUrl = dest.videoUrl,
            duration = dest.duration,
            progress = dest.progress,
            title = dest.title,
        )
        is AppDestination.WordLearning -> WordLearningScreen(dest.wordGuid, dest.mode, dest.bookId)
        // The search screens get a callback that pops the Router, so leaving them goes through the
        // same stack as a system back press.
        AppDestination.SearchWord -> SearchWordScreen { Router.pop() }
        is AppDestination.WordExplanation -> WordExplanationScreen(dest.wordId)
        is AppDestination.SentenceFollow -> SentenceFollowScreen(dest.guid, dest.bookId)
        is AppDestination.FollowSub -> FollowSubScreen(dest.unitId, dest.unitName, dest.bookId)
        is AppDestination.FollowRead -> FollowReadScreen(dest.unitId, dest.unitName, dest.bookId, dest.pageGuid, dest.sentenceIndex)
        is AppDestination.TextbookSelect -> TextbookSelectScreen(dest.studyMode)
        // Argument-free destinations like these map to screens called with no parameters.
        AppDestination.UnitStudy -> UnitStudyScreen()
        AppDestination.StudyRecord -> StudyRecordScreen()
        is AppDestination.UnitSelection -> UnitSelectionScreen(dest.bookId, dest.bookTitle)
        is AppDestination.EnCnChoose -> EnCnChooseScreen(dest.wordIds, dest.activeWordId)
        is AppDestination.CnEnChoose -> CnEnChooseScreen(dest.wordIds, dest.activeWordId)
        is AppDestination.WordMatch -> WordMatchScreen(dest.wordIds)
        is AppDestination.SyllableSpelling -> SyllableSpellingScreen(dest.wordIds, dest.activeWordId)
        is AppDestination.LetterSpelling -> LetterSpellingScreen(dest.wordIds, dest.activeWordId)
        is AppDestination.EditProfile -> EditProfileScreen(dest.guid, dest.name, dest.avatar)
        // Order, membership and payment screens are reached as separate destinations; payment gets
        // its order guid and amount from the destination.
        AppDestination.Promotion -> PromotionScreen()
        AppDestination.OrderList -> OrderListScreen()
        is AppDestination.OrderDetail -> OrderDetailScreen(dest.orderGuid)
        AppDestination.Member -> MemberScreen()
        is AppDestination.Payment -> PaymentScreen(dest.orderGuid, dest.amount)
        is AppDestination.FullScreenVideo -> FullScreenVideoView(dest.videoUrl)
        AppDestination.Search -> SearchScreen { Router.pop() }
        // Scan opens with no arguments, while TextbookContent carries both a textbook guid and a
        // book id.
        AppDestination.Scan -> ScanScreen()
        is AppDestination.TextbookContent -> TextbookContentScreen(dest.textbookGuid, dest.bookId)
        AppDestination.StudyAchievement -> StudyAchievementScreen()
        AppDestination.RecentPlay -> RecentPlayScreen()
        is AppDestination.VideoFollow -> VideoFollowScreen(dest.bookGuid, dest.chapterGuid, dest.bookName, dest.videoUrl, dest.sentenceIndex)
        AppDestination.MyFollowWorks -> MyFollowWorksScreen()
        is AppDestination.FollowWorkDetail -> FollowWorkDetailScreen(dest.workGuid)
        is AppDestination.DetailedEvaluation -> DetailedEvaluationScreen(dest.workGuid)
        AppDestination.WorkPreview -> WorkPreviewScreen()
        AppDestination.RecentDailySentences -> RecentDailySentencesScreen()
        AppDestination.DubShowcase -> DubShowcaseScreen()
        is AppDestination.FeaturePlaceholder -> ComingSoonView(dest.title)
        // The profile-area destinations from here on are all argument-free and map one-to-one onto
        // their screens.
        AppDestination.DeviceManagement -> DeviceManagementScreen()
        AppDestination.Withdraw -> WithdrawScreen()
        AppDestination.InviteCenter -> InviteCenterScreen()
        AppDestination.InviteCode -> InviteCodeScreen()
        AppDestination.AddressBook -> AddressBookScreen()
        AppDestination.SystemMessages -> SystemMessagesScreen()
        AppDestination.Feedback -> FeedbackScreen()
        AppDestination.PraiseReward -> PraiseRewardScreen()
        AppDestination.Disclaimer -> DisclaimerScreen()
        AppDestination.CreateBook -> CreateBookScreen()
        AppDestination.MyUploads -> MyUploadsScreen()
        // FollowSquareView is given two empty strings and, as its close action, a lambda that pops
        // the Router.
        AppDestination.FollowSquare -> FollowSquareView("", "", { Router.pop() })
        AppDestination.PersonalHome -> PersonalHomeScreen()
        AppDestination.ProfileSettings -> ProfileSettingsScreen()
        // Both pronunciation destinations share one screen composable; the destination alone
        // decides which accent it shows, here UK.
        AppDestination.PronunciationUK -> PronunciationScreen(PronunciationAccent.UK)
        // Same screen as the line above, shown with the US accent.
        AppDestination.PronunciationUS -> PronunciationScreen(PronunciationAccent.US)
    }
}
