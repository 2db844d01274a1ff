/*
 * Registered as activity lifecycle callbacks, it counts started activities to tell foreground from
 * background. It reports each switch to the logger and the service and records every activity
 * creation as a breadcrumb. The count rises in onActivityStarted and falls in onActivityStopped.
 */
package cn.fenvavia.tiantiantingdu.core.feedback

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * 按已启动 Activity 的计数判断前后台：第一个 Activity 启动时进入前台，最后一个停止时进入后台，
 * 并通知 [FeedbackLogger]（运行标记、轨迹）与 [FeedbackService]（心跳、补传）。
 */
class FeedbackLifecycleTracker : Application.ActivityLifecycleCallbacks {
    private var startedCount = 0
    /**
     * Holds whether the last stop was part of a configuration change, so restarting that activity
     * is not reported as a new foreground. It is cleared after each start.
     */
    private var isChangingConfig = false

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        if (startedCount == 1 && !isChangingConfig) {
            FeedbackLogger.onEnterForeground()
            FeedbackService.onEnterForeground()
        }
        isChangingConfig = false
    }

    override fun onActivityStopped(activity: Activity) {
        // A configuration change stops and restarts the activity; the count stays above zero
        // only when another activity is started.
        if (startedCount == 0) return
        isChangingConfig = activity.isChangingConfigurations
        startedCount--
        if (startedCount == 0 && !isChangingConfig) {
            FeedbackLogger.onEnterBackground()
            FeedbackService.onEnterBackground()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        FeedbackLogger.addBreadcrumb("lifecycle", "create:${activity.javaClass.simpleName}")
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
