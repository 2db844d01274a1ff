/*
 * Decides whether the signed-in user holds a role by taking that code's session role entries,
 * dropping refunded, unparseable and expired ones, and picking either an open-ended entry or the
 * one that expires last. The resulting RoleStatus is turned into display text by the formatting
 * methods, and profileRoleSnapshot combines the fixed paid-code list into the held codes plus one
 * validity string. Timestamps are parsed with a strict regex and SimpleDateFormat. Fraction digits
 * past milliseconds are kept as a separate tick count, so entries expiring in the same millisecond
 * still order correctly. The public entry points without a roles argument read
 * SessionManager.roles at call time.
 */
package cn.fenvavia.tiantiantingdu.core

import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.model.RoleInfo
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

object PermissionManager {

    /**
     * The order of this list sets the order of codes in the snapshot, and hasPaidRole stops at the
     * first held code.
     */
    val paidRoleCodes = listOf(
        "listenRead", "animation", "word", "course", "gift",
        "courseXcept", "courseIpa", "coursePhonics", "animationCourse", "RAZ course",
    )

    fun hasPermission(roleCode: String): Boolean {
        return getRoleStatus(roleCode).hasPermission
    }

    fun hasPaidRole(): Boolean {
        return paidRoleCodes.any { hasPermission(it) }
    }

    fun profileRoleSnapshot(
        roles: List<RoleInfo>,
        now: Date = Date(),
    ): ProfileRoleSnapshot {
        // The same now is passed for every code, so all statuses are measured against one instant.
        val statuses = paidRoleCodes.associateWith { code -> getRoleStatus(code, roles, now) }
        return ProfileRoleSnapshot(
            paidRoleCodes.filter { statuses.getValue(it).hasPermission },
            formatValidity(statuses.values),
        )
    }

    fun getRoleStatus(roleCode: String): RoleStatus = getRoleStatus(roleCode, SessionManager.roles.value)

    internal fun getRoleStatus(
        roleCode: String,
        roles: List<RoleInfo>,
        now: Date = Date(),
    ): RoleStatus {
        // An entry counts only when its role matches exactly and is_refunded is anything other
        // than 1, null included.
        val effectiveRoles = roles.asSequence()
            .filter { it.role == roleCode && it.is_refunded != 1 }
            .mapNotNull { role ->
                val rawExpire = role.time_expires
                if (rawExpire.isNullOrEmpty()) {
                    EffectiveRole(expireTime = null, expireDate = null, subMillisecondTicks = 0)
                } else {
                    // An expiry string that fails to parse drops the entry rather than treating it
                    // as open-ended.
                    val expire = parseTimestamp(rawExpire) ?: return@mapNotNull null
                    // An entry is expired when its millisecond is before now, or equals now with
                    // zero ticks; an expiry at now's millisecond with ticks of 5000 still counts
                    // as live.
                    if (expire.date.time < now.time ||
                        (expire.date.time == now.time && expire.subMillisecondTicks == 0)
                    ) {
                        return@mapNotNull null
                    }
                    EffectiveRole(
                        expireTime = rawExpire,
                        expireDate = expire.date,
                        subMillisecondTicks = expire.subMillisecondTicks,
                    )
                }
            }
            .toList()

        if (effectiveRoles.isEmpty()) {
            return RoleStatus(false, 0, true, null)
        }

        // 任一有效条目无到期时间即视为长期有效；否则取最晚到期的条目。
        if (effectiveRoles.any { it.expireDate == null }) {
            return RoleStatus(
                true,
                Int.MAX_VALUE,
                false,
                null,
            )
        }

        // The not-null assertions hold because the open-ended case has already returned, so every
        // remaining entry has a date.
        val selected = effectiveRoles.maxWith(
            compareBy<EffectiveRole> { it.expireDate!!.time }
                .thenBy { it.subMillisecondTicks }
        )
        val expiryDate = selected.expireDate!!
        val diffMs = expiryDate.time - now.time
        // Partial days round up: a difference of 1.5 days gives 1 + 1 = 2; exactly 2 days with no
        // ticks gives 2; exactly 2 days plus ticks gives 3.
        val daysLeft = (diffMs / MILLIS_PER_DAY +
            if (diffMs % MILLIS_PER_DAY == 0L && selected.subMillisecondTicks <= 0) 0 else 1)
            .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        return RoleStatus(
            true,
            daysLeft,
            false,
            selected.expireTime,
        )
    }

    fun formatValidity(status: RoleStatus): String {
        if (!status.hasPermission) return ""
        if (status.expireTime == null) return "长期有效"
        // 超过10年 显示到期年月
        if (status.daysLeft > 3650) {
            val date = parseDate(status.expireTime)
            return if (date != null) {
                val cal = GregorianCalendar(TimeZone.getDefault(), Locale.US)
                cal.time = date
                "有效期至 ${cal.get(Calendar.YEAR)}年${cal.get(Calendar.MONTH) + 1}月"
            } else {
                "长期有效"
            }
        }
        return "剩余 ${status.daysLeft} 天"
    }

    fun formatValidity(statuses: Collection<RoleStatus>): String? {
        val allowed = statuses.filter { it.hasPermission }
        // Null means no status grants permission. An open-ended status short-circuits; otherwise
        // the highest-ranked status is formatted, and an empty result also becomes null.
        if (allowed.isEmpty()) return null
        if (allowed.any { it.expireTime == null }) return "长期有效"

        return allowed.maxWith { first, second -> compareRoleStatuses(first, second) }
            .let(::formatValidity)
            .takeIf { it.isNotEmpty() }
    }

    fun formatChannelValidityText(
        roleCode: String,
        hasVisibleContent: Boolean = false,
    ): String {
        val status = getRoleStatus(roleCode)
        return if (status.hasPermission) {
            val validity = formatValidity(status)
            if (validity.isEmpty()) "频道权益" else "频道权益 · $validity"
        } else {
            // Without the role, the text depends only on hasVisibleContent.
            if (hasVisibleContent) "当前内容可学" else ""
        }
    }

    internal fun parseDate(s: String): Date? {
        return parseTimestamp(s)?.date
    }

    /**
     * 解析时间戳，并保留毫秒以下的精度（小数第4至7位）。
     */
    private fun parseTimestamp(value: String): ParsedTimestamp? {
        // Group 1 is the date-time with T or a space, group 2 is one to seven fraction digits, and
        // group 3 is Z or a ±hh[:]mm offset.
        val match = TIMESTAMP_REGEX.matchEntire(value) ?: return null
        val base = match.groupValues[1]
        val fractionDigits = match.groupValues[2].takeIf { it.isNotEmpty() }
        val offset = match.groupValues[3].takeIf { it.isNotEmpty() }
        val normalized = buildString {
            append(base)
            if (fractionDigits != null) {
                // SSS needs exactly three digits, so "5" becomes "500" and "1234567" becomes
                // "123".
                append('.').append(fractionDigits.padEnd(3, '0').take(3))
            }
            if (offset != null) append(offset)
        }
        val pattern = buildString {
            append("yyyy-MM-dd")
            append(if (base.contains('T')) "'T'" else " ")
            append("HH:mm:ss")
            if (fractionDigits != null) append(".SSS")
            when {
                offset == null -> Unit
                // XXX accepts Z and ±hh:mm, while Z accepts ±hhmm.
                offset == "Z" -> append("XXX")
                offset.contains(':') -> append("XXX")
                else -> append("Z")
            }
        }
        val format = SimpleDateFormat(pattern, Locale.US)
        // Non-lenient parsing rejects out-of-range fields such as month 13.
        format.isLenient = false
        val position = ParsePosition(0)
        // The result is null unless the parse consumes the whole normalized string.
        return format.parse(normalized, position)
            ?.takeIf { position.index == normalized.length }
            ?.let { date ->
                ParsedTimestamp(
                    date = date,
                    subMillisecondTicks = fractionDigits
                        ?.padEnd(7, '0')
                        ?.substring(3)
                        ?.toInt()
                        ?: 0,
                )
            }
    }

    private fun compareRoleStatuses(first: RoleStatus, second: RoleStatus): Int {
        // Statuses are ordered by daysLeft, then by parsed millisecond, then by ticks, then by raw
        // string; a missing or unparseable expireTime sorts lowest through MIN_VALUE.
        return first.daysLeft.compareTo(second.daysLeft)
            .takeIf { it != 0 }
            ?: run {
                val firstTimestamp = first.expireTime?.let(::parseTimestamp)
                val secondTimestamp = second.expireTime?.let(::parseTimestamp)
                listOf(
                    (firstTimestamp?.date?.time ?: Long.MIN_VALUE).compareTo(
                        secondTimestamp?.date?.time ?: Long.MIN_VALUE,
                    ),
                    (firstTimestamp?.subMillisecondTicks ?: Int.MIN_VALUE).compareTo(
                        secondTimestamp?.subMillisecondTicks ?: Int.MIN_VALUE,
                    ),
                    (first.expireTime ?: "").compareTo(second.expireTime ?: ""),
                ).firstOrNull { it != 0 } ?: 0
            }
    }

    /**
     * Days are counted in fixed 24-hour units of elapsed time, not calendar days.
     */
    private const val MILLIS_PER_DAY = 86_400_000L

    private data class ParsedTimestamp(
        val date: Date,
        val subMillisecondTicks: Int,
    )

    /**
     * A null expireDate marks an open-ended entry.
     */
    private data class EffectiveRole(
        val expireTime: String?,
        val expireDate: Date?,
        val subMillisecondTicks: Int,
    )

    private val TIMESTAMP_REGEX = Regex(
        """^(\d{4}-\d{2}-\d{2}[T ]\d{2}:\d{2}:\d{2})(?:\.(\d{1,7}))?(Z|[+-]\d{2}:?\d{2})?$""",
    )

    fun roleInfo(roleCode: String): RoleInfo? {
        /**
         * Returns the first entry with this code, whether or not it is refunded or expired.
         */
        return SessionManager.roles.value.firstOrNull { it.role == roleCode }
    }
}
