/*
 * Checks how PermissionManager turns a list of RoleInfo into the profile's active role codes and
 * validity text, and into one role's status. Every call is given the same instant, now, that the
 * expiry times are built from.
 */
package cn.fenvavia.tiantiantingdu.core

import cn.fenvavia.tiantiantingdu.data.model.RoleInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PermissionManagerTest {
    private val now = Date()
    /**
     * Formats now plus an offset in the form time_expires uses, placing a role in the past or
     * future relative to the instant handed to PermissionManager.
     */
    private fun at(offsetMs: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(now.time + offsetMs))

    @Test
    fun onlyUnexpiredUnrefundedRolesGrantPermissionAndTheLongestValidityIsShown() {
        val roles = listOf(
            RoleInfo(role = "listenRead", time_expires = at(3 * 86_400_000L - 60_000)),
            RoleInfo(role = "word", time_expires = at(-86_400_000L)),
            RoleInfo(role = "course", time_expires = at(30 * 86_400_000L), is_refunded = 1),
        )
        val snapshot = PermissionManager.profileRoleSnapshot(roles, now)
        assertEquals(listOf("listenRead"), snapshot.activeRoleCodes)
        assertEquals("剩余 3 天", snapshot.validityText)
        assertTrue(PermissionManager.getRoleStatus("word", roles, now).isExpired)
        assertFalse(PermissionManager.getRoleStatus("word", roles, now).hasPermission)
    }

    @Test
    fun noRoleGivesNoPermissionAndARoleWithoutExpiryIsPermanent() {
        val none = PermissionManager.profileRoleSnapshot(emptyList(), now)
        assertEquals(emptyList<String>(), none.activeRoleCodes)
        assertNull(none.validityText)
        // A null time_expires counts as active with no end.
        val permanent = PermissionManager.profileRoleSnapshot(listOf(RoleInfo(role = "animation", time_expires = null)), now)
        assertEquals(listOf("animation"), permanent.activeRoleCodes)
        assertEquals("长期有效", permanent.validityText)
    }
}
