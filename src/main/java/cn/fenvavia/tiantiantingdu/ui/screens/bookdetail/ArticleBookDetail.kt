/*
 * Holds an article's detail fields and works out which video URL to play. effectiveVideoUrl,
 * resolveVideoUrl and the inferred getters each check the URL fields in a fixed order and treat an
 * empty string like null. inferredSubUrl builds a hardsub URL from the main URL when the server
 * sent none.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

/**
 * 文章详情数据；所有字段均可空，默认 null
 */
data class ArticleBookDetail(
    val guid: String? = null,
    val title: String? = null,
    val video_url: String? = null,
    val video_url_filepath: String? = null,
    val video_url_sub: String? = null,
    val video_url_nosub: String? = null,
    val audio_url: String? = null,
    val pdf_url: String? = null,
    val ai_analysis_status: Int? = null,
    val lyric_list: List<LyricRawItem>? = null,
    val video_explanation_url: String? = null
) {
    /** title 的别名 */
    val name: String? get() = title

    /** 视频播放 URL 优先级
     *  1. video_url_filepath
     *  2. video_url
     *
     * 不回退到 hardsub/nosub，字幕模式由 resolveVideoUrl 单独决策
     */
    val effectiveVideoUrl: String?
        get() = when {
            // Empty strings count as absent, so a filepath of "" with a non-empty video_url yields
            // video_url.
            !video_url_filepath.isNullOrEmpty() -> video_url_filepath
            !video_url.isNullOrEmpty() -> video_url
            else -> null
        }

    /** 根据字幕模式解析实际播放 URL */
    fun resolveVideoUrl(subtitleMode: VideoSubtitleMode): String? = when (subtitleMode) {
        // If only video_url_nosub is set, HardSub still returns that nosub URL as a last resort.
        // It is null only when all four URL fields are empty.
        VideoSubtitleMode.HardSub -> video_url_sub.takeIf { !it.isNullOrEmpty() }
            ?: video_url_filepath.takeIf { !it.isNullOrEmpty() }
            ?: video_url.takeIf { !it.isNullOrEmpty() }
            ?: video_url_sub.takeIf { !it.isNullOrEmpty() }
            ?: video_url_nosub.takeIf { !it.isNullOrEmpty() }

        // NoSub falls back to the main URLs and then to the hardsub URL before giving up.
        VideoSubtitleMode.NoSub -> video_url_nosub.takeIf { !it.isNullOrEmpty() }
            ?: video_url_filepath.takeIf { !it.isNullOrEmpty() }
            ?: video_url.takeIf { !it.isNullOrEmpty() }
            ?: video_url_sub.takeIf { !it.isNullOrEmpty() }
            ?: video_url_nosub.takeIf { !it.isNullOrEmpty() }
    }

    /** 是否同时有 hardsub 与 nosub 两种变体 */
    val hasSubtitleVariants: Boolean
        get() = !video_url_sub.isNullOrEmpty() && !video_url_nosub.isNullOrEmpty()

    /** 硬字幕版 URL：如果接口没返回 video_url_sub，从主 URL 文件名前面加 "sub_" 推断
     *      https://host/path/a.mp4 -> https://host/path/sub_a.mp4
     */
    val inferredSubUrl: String?
        get() {
            // A URL the server supplied is returned as is, with nothing inferred.
            if (!video_url_sub.isNullOrEmpty()) return video_url_sub
            val base = video_url_filepath.takeIf { !it.isNullOrEmpty() }
                ?: video_url.takeIf { !it.isNullOrEmpty() }
                ?: return null
            val lastSlash = base.lastIndexOf('/')
            // A base with no '/', such as "a.mp4", yields null instead of "sub_a.mp4".
            if (lastSlash < 0) return null
            val prefix = base.substring(0, lastSlash + 1)
            val file = base.substring(lastSlash + 1)
            // A file name that already starts with "sub_" is returned unchanged, so it never
            // becomes "sub_sub_".
            if (file.startsWith("sub_")) return base.takeIf { !it.isNullOrEmpty() }
            return prefix + "sub_" + file
        }

    /** nosub 版 URL：优先 video_url_nosub，回退到 video_url_filepath / video_url */
    val inferredNoSubUrl: String?
        get() = video_url_nosub.takeIf { !it.isNullOrEmpty() }
            ?: video_url_filepath.takeIf { !it.isNullOrEmpty() }
            ?: video_url
}
