/*
 * Checks that PrivacyConsentStore remembers acceptance per version in shared preferences, and
 * keeps the activities listed by PrivacyConsentPolicy disabled until the current version is
 * accepted. The plain Application set in Config keeps the app's own Application class from running
 * in these tests.
 */
package cn.fenvavia.tiantiantingdu.core.privacy

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrivacyConsentStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Reads each gated activity's enabled state from the package manager, in the policy's order.
     */
    private fun gatedStates(): List<Int> = PrivacyConsentPolicy.consentGatedActivityClassNames.map {
        context.packageManager.getComponentEnabledSetting(ComponentName(context.packageName, it))
    }

    @Test
    fun acceptingTheCurrentVersionIsRememberedAndEnablesTheGatedComponents() {
        assertFalse(PrivacyConsentStore.hasAcceptedCurrentVersion(context))
        // Synchronizing before consent returns true and leaves both gated activities disabled.
        assertTrue(PrivacyConsentStore.synchronizeConsentGatedComponents(context))
        assertEquals(listOf(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.COMPONENT_ENABLED_STATE_DISABLED), gatedStates())

        // Accepting both stores the version and enables the gated activities, as the checks after
        // it show.
        assertTrue(PrivacyConsentStore.acceptCurrentVersion(context))

        // A fresh read of the stored preferences still finds the acceptance.
        assertTrue(PrivacyConsentStore.hasAcceptedCurrentVersion(context))
        assertEquals(listOf(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.COMPONENT_ENABLED_STATE_ENABLED), gatedStates())
    }

    @Test
    fun anOlderStoredVersionIsNotConsent() {
        // commit writes synchronously, so the store's very next read sees the older version.
        context.getSharedPreferences("ttd_privacy_consent", Context.MODE_PRIVATE).edit()
            .putString("accepted_version", "1.1.7").commit()
        assertFalse(PrivacyConsentStore.hasAcceptedCurrentVersion(context))
        assertTrue(PrivacyConsentStore.synchronizeConsentGatedComponents(context))
        assertEquals(listOf(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.COMPONENT_ENABLED_STATE_DISABLED), gatedStates())
    }
}
