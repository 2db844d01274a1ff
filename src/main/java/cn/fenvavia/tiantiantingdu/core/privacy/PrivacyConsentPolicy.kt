/*
 * Holds the fixed wording of the two-stage consent prompt, the accepted policy version and the
 * activities whose enabled state follows consent. Both prompt builders assemble their paragraphs
 * from the shared labels, so editing a label changes both texts. PrivacyConsentStore relies on
 * isCurrentVersionAccepted and consentGatedActivityClassNames to decide consent and to enforce it.
 */
package cn.fenvavia.tiantiantingdu.core.privacy

/**
 * 隐私政策同意策略常量和规则。
 *
 * 该类提供了关于隐私政策同意的所有常量和规则。
 */
object PrivacyConsentPolicy {
    /** 当前隐私政策版本号。 */
    const val CURRENT_VERSION = "1.1.8"
    /** 服务协议标签。 */
    const val SERVICE_AGREEMENT_LABEL = "《服务协议》"
    /** 隐私政策标签。 */
    const val PRIVACY_POLICY_LABEL = "《隐私政策》"

    /** 麦克风权限标签。 */
    const val PERMISSION_LABEL = "麦克风"

    /** 收集信息标签。 */
    const val COLLECTED_INFO_LABEL =
        "手机号码、应用生成的设备标识、设备型号、系统与应用版本、屏幕及语言区域信息、网络状态和运行日志"

    /** 主要提示标题。 */
    const val PRIMARY_TITLE = "服务协议和隐私政策"

    /** 主要提示明文内容。 */
    fun getPrimaryPlainText(): String = buildString {
        // The leading full-width space indents the paragraph, and the collected-info and
        // permission labels are interpolated so the text stays in step with those constants.
        append("　　请阅读并同意")
        append(SERVICE_AGREEMENT_LABEL)
        append("和")
        append(PRIVACY_POLICY_LABEL)
        append("。为提供账号登录、学习服务并保障应用安全稳定运行，我们会处理您的$COLLECTED_INFO_LABEL；")
        append("仅在您主动使用相应功能时申请${PERMISSION_LABEL}权限或打开系统相册")
        append("，并上传您选择的图片、头像、录音或跟读作品。")
        append("详见隐私政策。如您同意，请点击下方按钮开始使用。")
    }

    /** 主要提示的同意按钮文本。 */
    const val PRIMARY_ACCEPT = "同意并接受"

    /** 主要提示的拒绝按钮文本。 */
    const val PRIMARY_REFUSE = "暂不同意"

    /** 确认提示标题。 */
    const val CONFIRM_TITLE = "确认提示"

    /** 确认提示明文内容。 */
    fun getConfirmPlainText(): String = buildString {
        append("　　进入应用前，你需先同意")
        append(SERVICE_AGREEMENT_LABEL)
        append("和")
        append(PRIVACY_POLICY_LABEL)
        append("，否则将退出应用。")
    }

    /** 确认提示的同意按钮文本。 */
    const val CONFIRM_ACCEPT = "同意并继续"

    /** 确认提示的拒绝按钮文本。 */
    const val CONFIRM_REFUSE = "退出应用"

    /** 通用操作失败提示。 */
    const val ACTION_FAILED = "操作失败，请重试"

    /**
     * 判断给定的版本是否满足当前版本要求。
     *
     * @param storedVersion 存储的版本号。
     * @return 是否满足当前版本。
     */
    fun isCurrentVersionAccepted(storedVersion: String?): Boolean {
        // This is an exact string match, so null or any older stored version counts as not
        // accepted, and raising CURRENT_VERSION makes every user accept again.
        return storedVersion == CURRENT_VERSION
    }

    /** 需要条件启用的组件类名列表。 */
    val consentGatedActivityClassNames: List<String> = listOf(
        "com.alipay.sdk.app.PayResultActivity",
        "com.alipay.sdk.app.AlipayResultActivity",
    )
}
