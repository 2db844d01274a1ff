/*
 * Shows the privacy consent gate or the main UI and, once consent is recorded, starts the app-wide
 * services, connects a MediaController to PlaybackService and launches payment and entitlement
 * reconciliation. Consent is checked in onCreate, in onResume and in the gate's accept callback,
 * and each path goes through startPostConsentActivityServices. That method is safe to repeat
 * because the controller future and the reconcile job are each guarded. onDestroy cancels the job
 * and releases the controller future.
 */
package cn.fenvavia.tiantiantingdu

import android.content.ComponentName
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import cn.fenvavia.tiantiantingdu.core.playback.PlaybackService
import cn.fenvavia.tiantiantingdu.core.privacy.PrivacyConsentStore
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.ui.screens.privacy.PrivacyConsentGate
import cn.fenvavia.tiantiantingdu.ui.theme.TianTianTingDuTheme
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Non-null once a connection attempt has been built, which stops onResume from reconnecting;
     * it is released and cleared in onDestroy.
     */
    private var mediaControllerFuture: ListenableFuture<MediaController>? = null
    private var resumeReconcileJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // During onCreate the lifecycle is not yet RESUMED, so this call can connect playback but
        // reconciliation waits for onResume.
        val hasAcceptedConsent = PrivacyConsentStore.hasAcceptedCurrentVersion(this)
        if (hasAcceptedConsent) {
            startPostConsentActivityServices()
        }
        setContent {
            // Keyed on the stored consent so the saved flag is reset if the stored answer differs,
            // and flipped locally after an accept so the UI switches without recreating the
            // activity.
            var privacyAccepted by rememberSaveable(hasAcceptedConsent) {
                mutableStateOf(hasAcceptedConsent)
            }
            val baseConfiguration = LocalConfiguration.current
            val baseDensity = LocalDensity.current
            // Wider devices get larger text through fontScale only, leaving layout density
            // unchanged; for example, 800dp with fontScale 1.0 becomes 1.22, 650dp becomes 1.12,
            // and 400dp stays 1.0.
            val scale = when {
                baseConfiguration.smallestScreenWidthDp >= 720 -> 1.22f
                baseConfiguration.smallestScreenWidthDp >= 600 -> 1.12f
                else -> 1f
            }
            CompositionLocalProvider(
                LocalDensity provides Density(
                    density = baseDensity.density,
                    fontScale = baseDensity.fontScale * scale
                )
            ) {
                TianTianTingDuTheme {
                    if (privacyAccepted) {
                        RootView()
                    } else {
                        // onAccept returns whether storing consent succeeded; the gate stays shown
                        // when it returns false.
                        PrivacyConsentGate(
                            onAccept = {
                                val accepted = PrivacyConsentStore.acceptCurrentVersion(this)
                                if (accepted) {
                                    startPostConsentActivityServices()
                                    privacyAccepted = true
                                }
                                accepted
                            },
                            onExit = ::finishAffinity
                        )
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        resumeReconcileJob?.cancel()
        resumeReconcileJob = null
        mediaControllerFuture?.let { MediaController.releaseFuture(it) }
        mediaControllerFuture = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Covers returning after consent and starts reconciliation on each resume unless a
        // previous run is still active.
        if (PrivacyConsentStore.hasAcceptedCurrentVersion(this)) {
            startPostConsentActivityServices()
        }
    }

    /**
     * Returns early when the application refuses to start its services, so no controller or
     * reconciliation runs without consent.
     */
    fun startPostConsentActivityServices() {
        val application = application as TianTianTingDuApp
        if (!application.startPrivacySensitiveServices()) return
        connectPlaybackService()
        // Reconciliation runs only while resumed, so a call made from onCreate leaves it to
        // onResume.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            startResumeReconciliation()
        }
    }

    private fun connectPlaybackService() {
        if (mediaControllerFuture != null) return
        try {
            val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
            mediaControllerFuture = MediaController.Builder(this, token).buildAsync()
        } catch (_: Throwable) {
            // Connection failures are ignored; the controller stays unset.
        }
    }

    private fun startResumeReconciliation() {
        // Prevents overlapping runs when consent is accepted and the activity then resumes again.
        if (resumeReconcileJob?.isActive == true) return
        resumeReconcileJob = lifecycleScope.launch {
            // Pending payments are reconciled before the entitlement refresh, in sequence inside
            // one coroutine.
            SessionManager.reconcilePendingPayments()
            SessionManager.reconcilePendingEntitlementRefresh(1)
        }
    }

}
