package cn.fenvavia.tiantiantingdu

import android.Manifest
import backend.Backend
import cn.fenvavia.tiantiantingdu.core.privacy.PrivacyConsentStore
import cn.fenvavia.tiantiantingdu.data.AuthRepository
import cn.fenvavia.tiantiantingdu.data.SessionManager
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Starts the stand-in and the app as a user who accepted the privacy policy, signed out. */
fun startSignedOutApp(): Backend {
    val backend = Backend.start()
    val app = RuntimeEnvironment.getApplication() as TianTianTingDuApp
    PrivacyConsentStore.acceptCurrentVersion(app)
    check(app.startPrivacySensitiveServices())
    SessionManager.signOut()
    return backend
}

/** Signs in through the app's own password sign-in and session. */
fun signIn(username: String, password: String): String = runBlocking {
    AuthRepository.passwordLogin(username, password).also { SessionManager.saveToken(it) }
}

/** The microphone hears a voiced tone, delivered in real time, and recording is allowed. */
fun hearVoice() {
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        var sample = 0L
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            Thread.sleep(sizeInBytes / 32L)
            for (i in 0 until sizeInBytes / 2) {
                val v = (sin(2 * Math.PI * 220 * sample++ / 16000) * 9000).toInt()
                audioData[offsetInBytes + 2 * i] = v.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
            }
            return sizeInBytes - sizeInBytes % 2
        }
    })
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
}
