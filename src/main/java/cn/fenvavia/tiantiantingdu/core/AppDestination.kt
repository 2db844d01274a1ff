/*
 * Defines every place the app can navigate to as one closed set of cases under a sealed class.
 * Screens that need no input are data objects, and screens that need input are data classes whose
 * constructor fields carry it. Because the hierarchy is sealed, a `when` over it can cover every
 * case without an else branch. Because data classes compare by their fields, two destinations with
 * the same arguments are equal.
 */
package cn.fenvavia.tiantiantingdu.core

/**
 * 应用级导航目标
 */
sealed class AppDestination {
    // === 页面导航 ===
    data object PersonalHome : AppDestination()

    /**
     * bookId is an Int here, but TextbookContent, SentenceFollow and WordLearning take bookId as a
     * String, so the caller must supply the type that each case declares.
     */
    data class FollowRead(
        val unitId: Int,
        val unitName: String,
        val bookId: Int,
        val pageGuid: String,
        val sentenceIndex: Int,
    ) : AppDestination()

    data object Member : AppDestination()

    data object StudyRecord : AppDestination()
    data object StudyAchievement : AppDestination()

    /**
     * Only courseGuid is required, and the three prefill fields default to null. Equality and
     * hashCode include them, so CourseDetail("a") and CourseDetail("a", prefillTitle = "t") are
     * not equal.
     */
    data class CourseDetail(
        val courseGuid: String,
        val prefillTitle: String? = null,
        val prefillCover: String? = null,
        val prefillLessons: Int? = null,
    ) : AppDestination()

    data class OrderDetail(val orderGuid: String) : AppDestination()

    /**
     * The amount is held as a Double next to the order guid, and both are required.
     */
    data class Payment(val orderGuid: String, val amount: Double) : AppDestination()

    data class TextbookContent(
        val textbookGuid: String,
        val bookId: String,
    ) : AppDestination()
    data object SearchWord : AppDestination()

    /**
     * Leaving out studyMode gives false, so TextbookSelect() equals TextbookSelect(studyMode =
     * false).
     */
    data class TextbookSelect(
        val studyMode: Boolean = false,
    ) : AppDestination()
    /**
     * resumeSec defaults to 0 when a caller gives only the two guids.
     */
    data class ArticleReading(
        val bookGuid: String,
        val articleGuid: String,
        val resumeSec: Int = 0,
    ) : AppDestination()
    data class DetailedEvaluation(val workGuid: String) : AppDestination()
    /**
     * anchorIndex is nullable but has no default, so every caller must pass a value or an explicit
     * null.
     */
    data class AiAnalysis(
        val articleGuid: String,
        val anchorIndex: Int?,
    ) : AppDestination()

    data object Search : AppDestination()

    data object RecentDailySentences : AppDestination()
    data object RecentPlay : AppDestination()
    data object SystemMessages : AppDestination()
    data object PraiseReward : AppDestination()
    data object DeviceManagement : AppDestination()
    data object ProfileSettings : AppDestination()
    data object MyUploads : AppDestination()
    data object Scan : AppDestination()
    data object FollowSquare : AppDestination()
    data object WorkPreview : AppDestination()
    data object MyFollowWorks : AppDestination()
    data class FollowWorkDetail(val workGuid: String) : AppDestination()
    data object CreateBook : AppDestination()
    data class BookDetail(val bookGuid: String) : AppDestination()
    /**
     * All six fields are required. duration and progress are plain Ints with no range enforced
     * here.
     */
    data class VideoPlayer(
        val lessonGuid: String,
        val courseGuid: String,
        val videoUrl: String,
        val duration: Int,
        val progress: Int,
        val title: String,
    ) : AppDestination()
    data object UnitStudy : AppDestination()
    data class WordExplanation(val wordId: Int) : AppDestination()
    data class WebView(
        val url: String,
        val title: String,
    ) : AppDestination()
    data class FeaturePlaceholder(
        val title: String,
        val icon: String,
    ) : AppDestination()
    data class SentenceFollow(
        val guid: String,
        val bookId: String,
    ) : AppDestination()
    /**
     * sentenceIndex defaults to 0, while BookFollowRead and DictationWrite require it explicitly.
     */
    data class VideoFollow(
        val bookGuid: String,
        val chapterGuid: String,
        val bookName: String,
        /** 视频播放地址 */
        val videoUrl: String,
        val sentenceIndex: Int = 0,
    ) : AppDestination()
    data class BookFollowRead(
        val bookGuid: String,
        val chapterGuid: String,
        val sentenceIndex: Int,
    ) : AppDestination()
    data class DictationWrite(
        val chapterGuid: String,
        val mode: String,
        val sentenceIndex: Int,
    ) : AppDestination()

    // === 学习流程 ===
    data class UnitSelection(
        val bookId: Int,
        val bookTitle: String,
    ) : AppDestination()

    data class FollowSub(
        val unitId: Int,
        val unitName: String,
        val bookId: Int,
    ) : AppDestination()

    /**
     * Equality compares the list contents in order, so the same ids in a different order make a
     * different destination.
     */
    data class WordMatch(val wordIds: List<String>) : AppDestination()

    /**
     * wordIds is required and activeWordId can be omitted. SyllableSpelling, CnEnChoose and
     * EnCnChoose have the same two fields, yet a value of one case never equals a value of
     * another, because data class equality also checks the class.
     */
    data class LetterSpelling(
        val wordIds: List<String>,
        val activeWordId: String = "",
    ) : AppDestination()
    data class SyllableSpelling(
        val wordIds: List<String>,
        val activeWordId: String = "",
    ) : AppDestination()
    data class CnEnChoose(
        val wordIds: List<String>,
        val activeWordId: String = "",
    ) : AppDestination()
    data class EnCnChoose(
        val wordIds: List<String>,
        val activeWordId: String = "",
    ) : AppDestination()

    data class WordLearning(
        val wordGuid: String,
        val mode: String,
        val bookId: String,
    ) : AppDestination()

    // === 发音练习 ===
    data object PronunciationUS : AppDestination()

    data object PronunciationUK : AppDestination()

    data object DubShowcase : AppDestination()

    data class FullScreenVideo(val videoUrl: String) : AppDestination()

    // === 个人信息 ===
    data object Withdraw : AppDestination()

    data object Feedback : AppDestination()
    data object Promotion : AppDestination()
    /**
     * avatar is nullable with no default, so callers must pass it even when it is absent.
     */
    data class EditProfile(
        val guid: String,
        val name: String,
        val avatar: String?,
    ) : AppDestination()
    data object AddressBook : AppDestination()
    data object Disclaimer : AppDestination()

    // === 邀请 ===
    data object InviteCenter : AppDestination()

    data object InviteCode : AppDestination()

    // === 订单 ===
    data object OrderList : AppDestination()
}
