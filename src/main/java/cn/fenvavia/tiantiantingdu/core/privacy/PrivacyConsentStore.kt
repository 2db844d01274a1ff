/*
 * Persists the accepted policy version in private SharedPreferences and keeps the consent-gated
 * activities' enabled state matching it. hasAcceptedCurrentVersion compares the stored value with
 * the policy's current version. acceptCurrentVersion writes that value and then enables the gated
 * components, rolling both back if the components do not report the new state.
 */
package cn.fenvavia.tiantiantingdu.core.privacy

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager

/**
 * 隐私政策同意存储管理类。
 *
 * 该类用于管理和存储隐私政策的同意状态。
 */
object PrivacyConsentStore {
    /** 使用共享首选项文件名。 */
    private const val PREFS_NAME = "ttd_privacy_consent"

    /** 接受版本存储键名。 */
    private const val KEY_ACCEPTED_VERSION = "accepted_version"

    /**
     * 检查当前版本是否已接受，默认为不接受。
     *
     * @param context 上下文对象。
     * @return 是否接受当前版本。
     */
    fun hasAcceptedCurrentVersion(context: Context): Boolean {
        return PrivacyConsentPolicy.isCurrentVersionAccepted(readAcceptedVersion(context))
    }

    /**
     * 只有隐私同意持久化成功且受控组件实际同步成功时，才记录当前版本为已接受。
     *
     * @param context 上下文对象。
     * @return 是否成功记录。
     */
    @SuppressLint("UseKtx")
    fun acceptCurrentVersion(context: Context): Boolean {
        // commit is synchronous and returns whether the write reached storage, so a failed write
        // returns false before any component is touched.
        if (!preferences(context).edit().putString(
                KEY_ACCEPTED_VERSION,
                PrivacyConsentPolicy.CURRENT_VERSION,
            ).commit()
        ) {
            return false
        }
        if (synchronizeConsentGatedComponents(context, enabled = true)) {
            return true
        }
        // Removing the key and disabling the components again keeps stored consent and component
        // state in agreement. The results of these two calls are ignored, and false is returned
        // either way.
        preferences(context).edit().remove(KEY_ACCEPTED_VERSION).commit()
        synchronizeConsentGatedComponents(context, enabled = false)
        return false
    }

    /**
     * 同步启动合规状态依赖的组件，并验证 PackageManager 是否已应用目标状态。
     */
    fun synchronizeConsentGatedComponents(
        context: Context,
        enabled: Boolean = hasAcceptedCurrentVersion(context),
    ): Boolean {
        val appContext = context.applicationContext
        val packageManager = appContext.packageManager
        // With only a context passed, the default argument reads the stored consent, so the call
        // re-applies the current consent to the components.
        val targetState = if (enabled) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        var synchronized = true
        PrivacyConsentPolicy.consentGatedActivityClassNames.forEach { className ->
            synchronized = runCatching {
                val component = ComponentName(appContext.packageName, className)
                packageManager.setComponentEnabledSetting(
                    component,
                    targetState,
                    PackageManager.DONT_KILL_APP,
                )
                packageManager.getComponentEnabledSetting(component) == targetState
            }.getOrDefault(false) && synchronized
        }
        return synchronized
    }

    /**
     * 读取存储的接受版本号。
     *
     * @param context 上下文对象。
     * @return 存储的接受版本号。
     */
    private fun readAcceptedVersion(context: Context): String? {
        return preferences(context).getString(KEY_ACCEPTED_VERSION, null)
    }

    /**
     * 获取共享首选项对象。
     *
     * @param context 上下文对象。
     * @return 共享首选项对象。
     */
    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
