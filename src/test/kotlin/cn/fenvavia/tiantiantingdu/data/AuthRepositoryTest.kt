/*
 * Checks AuthRepository against the in-process backend. A password sign-in stores a token for the
 * user, and a wrong password surfaces the server's message. A full set of device tokens blocks
 * sign-in until one device is kicked. The last test signs in and sets an avatar through
 * ProfileRepository's upload.
 */
package cn.fenvavia.tiantiantingdu.data

import backend.Backend
import cn.fenvavia.tiantiantingdu.data.net.ApiException
import cn.fenvavia.tiantiantingdu.signIn
import cn.fenvavia.tiantiantingdu.startSignedOutApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private lateinit var backend: Backend

    @Before
    fun start() {
        backend = startSignedOutApp()
    }

    @Test
    fun aPasswordSignInGetsATokenAndAWrongPasswordFailsWithTheServersMessage() = runBlocking {
        val token = AuthRepository.passwordLogin("reader", "read123")
        // The returned token must exist in the backend's tokens table and belong to the reader's
        // guid.
        assertTrue(backend.store.table("tokens").any { it["token"] == token && it["user_guid"] == "u-1001" })
        val error = runCatching { AuthRepository.passwordLogin("reader", "nope") }.exceptionOrNull()
        assertEquals("用户名或密码错误", (error as ApiException).message)
    }

    @Test
    fun aDeviceLimitListsTheDevicesAndKickingOneLetsTheSignInThrough() = runBlocking {
        // With these five tokens added for the reader, the sign-in that follows fails with a
        // device limit.
        for (device in listOf("pad", "tv", "car", "box", "pc")) {
            backend.store.table("tokens").add(mutableMapOf(
                "guid" to "g-$device", "token" to "t-$device", "user_guid" to "u-1001", "device_id" to device,
                "device_info" to "Device $device", "login_time" to "2026-12-01 08:00:00", "ip_address" to "127.0.0.1",
            ))
        }
        val error = runCatching { AuthRepository.passwordLogin("reader", "read123") }.exceptionOrNull()!!
        // parseDeviceLimitFromError reads the user guid and the device list out of the failure,
        // and the list keeps the order in which the tokens were added.
        val limit = AuthRepository.parseDeviceLimitFromError(error)!!
        assertEquals("u-1001", limit.userGuid)
        assertEquals(listOf("Device pad", "Device tv", "Device car", "Device box", "Device pc"), limit.devices.map { it.deviceInfo })
        // Kicking the first device frees a place, after which the same credentials sign in and
        // return a non-empty token.
        AuthRepository.kickDevice(limit.userGuid, limit.devices.first().guid)
        assertTrue(AuthRepository.passwordLogin("reader", "read123").isNotEmpty())
    }

    @Test
    fun anAvatarUploadGoesThroughProfileRepository() = runBlocking {
        signIn("reader", "read123")
        val bytes = byteArrayOf(1, 2, 3, 4)
        val uploaded = ProfileRepository.uploadImage(bytes, "avatar.png", "image/png")
        ProfileRepository.editAvatar("u-1001", uploaded.image_url)
        assertEquals(uploaded.image_url, backend.store.find("users") { it["guid"] == "u-1001" }!!["image_url"])
        // The upload row keeps the raw bytes under the returned guid; they are compared by
        // content, since ByteArray equality compares references.
        assertTrue(backend.store.find("uploads") { it["guid"] == uploaded.guid }!!["bytes"].let { (it as ByteArray).contentEquals(bytes) })
    }
}
