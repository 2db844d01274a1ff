package cn.fenvavia.tiantiantingdu

import backend.Backend
import cn.fenvavia.tiantiantingdu.core.privacy.PrivacyConsentStore
import cn.fenvavia.tiantiantingdu.data.AuthRepository
import cn.fenvavia.tiantiantingdu.data.SessionManager
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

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
