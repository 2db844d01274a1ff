/*
 * Holds the process-wide instance and starts consent-gated services at most once: feedback
 * logging, SessionManager, casting, a network observer and EmojiCompat. Startup in onCreate runs
 * only when stored consent exists and the consent-gated components could be aligned with it.
 * Otherwise MainActivity calls startPrivacySensitiveServices after consent. The network callback
 * tracks whether the default network has validated internet and notifies SessionManager only when
 * it goes from unvalidated to validated.
 */
package cn.fenvavia.tiantiantingdu

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.emoji2.text.EmojiCompatInitializer
import androidx.startup.AppInitializer
import cn.fenvavia.tiantiantingdu.core.feedback.FeedbackLifecycleTracker
import cn.fenvavia.tiantiantingdu.core.feedback.FeedbackLogger
import cn.fenvavia.tiantiantingdu.core.feedback.FeedbackService
import cn.fenvavia.tiantiantingdu.core.privacy.PrivacyConsentStore
import cn.fenvavia.tiantiantingdu.data.SessionManager
import com.yinnho.upnpcast.DLNACast

class TianTianTingDuApp : Application() {
    companion object {
        /**
         * Assigned in onCreate; reading it before then throws because it is lateinit.
         */
        lateinit var instance: TianTianTingDuApp
            private set
    }

    @Volatile
    private var emojiCompatStarted = false
    /**
     * Null until the observer seeds it, and a null value never counts as a recovery.
     */
    private var lastNetworkValidated: Boolean? = null
    @Volatile
    private var privacySensitiveServicesStarted = false
    private val networkStateLock = Any()
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // onAvailable and onLost re-query the active network instead of using the passed one, so
        // losing a secondary network does not mark the device offline.
        override fun onAvailable(network: Network) {
            updateNetworkState(isCurrentNetworkValidated())
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            updateNetworkState(
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            )
        }

        override fun onLost(network: Network) {
            updateNetworkState(isCurrentNetworkValidated())
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        val consentAccepted = PrivacyConsentStore.hasAcceptedCurrentVersion(this)
        val componentsAligned =
            PrivacyConsentStore.synchronizeConsentGatedComponents(this, consentAccepted)
        // Services start only if consent exists and the gated components match it.
        if (consentAccepted && componentsAligned) {
            startPrivacySensitiveServices()
        }
    }

    /**
     * Synchronized so calls from the application and the activity cannot start services twice; the
     * started flag is set only after every step has run.
     */
    @Synchronized
    fun startPrivacySensitiveServices(): Boolean {
        if (!PrivacyConsentStore.hasAcceptedCurrentVersion(this)) return false
        if (!privacySensitiveServicesStarted) {
            FeedbackLogger.bootstrap()
            SessionManager.init()
            startNetworkRecoveryObserver()
            try {
                DLNACast.init(this)
            } catch (_: Throwable) {
                // Casting initialization failures are ignored.
            }
            FeedbackService.start()
            registerActivityLifecycleCallbacks(FeedbackLifecycleTracker())
            privacySensitiveServicesStarted = true
        }
        // Kept outside the once-only block so a failed EmojiCompat start is retried on later
        // calls; the method still returns true even if that retry fails.
        initializeEmojiCompatAfterConsent()
        return true
    }

    private fun initializeEmojiCompatAfterConsent(): Boolean {
        if (emojiCompatStarted) return true
        // Starts EmojiCompat through AndroidX startup once consent has been given.
        val initialized = runCatching {
            AppInitializer.getInstance(this).initializeComponent(EmojiCompatInitializer::class.java)
        }.getOrDefault(false)
        if (initialized) emojiCompatStarted = true
        return initialized
    }

    private fun startNetworkRecoveryObserver() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        synchronized(networkStateLock) {
            // Seeding the baseline before registering lets the first callback compare against the
            // real current state.
            lastNetworkValidated = isCurrentNetworkValidated(connectivityManager)
        }
        runCatching {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        }
    }

    private fun isCurrentNetworkValidated(
        connectivityManager: ConnectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    ): Boolean {
        // Returns false when there is no active network or no capabilities; otherwise it needs
        // both INTERNET and VALIDATED.
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities =
            connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun updateNetworkState(validated: Boolean) {
        val restored = synchronized(networkStateLock) {
            // For example, previous false and now true triggers a restore, true to true does
            // nothing, and null to true does nothing.
            val recovered = lastNetworkValidated == false && validated
            lastNetworkValidated = validated
            recovered
        }
        // Called outside the lock so SessionManager work does not run while the network state lock
        // is held.
        if (restored) SessionManager.onNetworkRestored()
    }
}
