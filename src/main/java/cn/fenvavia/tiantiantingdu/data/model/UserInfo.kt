/*
 * UserInfo holds nullable user-profile fields and derives a day count since registration from the
 * date prefix of time_create. registrationStudyDays trims and regex-parses that prefix, then
 * normalizeGregorianDate rolls out-of-range months and days into a real date. localMidnights turns
 * that date and the current instant into two local midnights in the given zone, and the result is
 * their rounded difference in days. On Android the midnights come from android.icu calendars;
 * elsewhere they come from java.time, reached by reflection, with the branch chosen on every call
 * by system properties.
 */
package cn.fenvavia.tiantiantingdu.data.model

import android.icu.util.Calendar
import android.icu.util.GregorianCalendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max

/**
 * Every property defaults to null, so an instance can be built from any subset of fields.
 */
data class UserInfo(
    val guid: String? = null,
    val nickname: String? = null,
    val phone: String? = null,
    val image_url: String? = null,
    val image_url_filepath: String? = null,
    val study_days: Int? = null,
    val youknowchild: String? = null,
    val fk_user__parent_guid: String? = null,
    val time_create: String? = null,
    val e_ugc_audit_status: Int? = null,
    val ugc_profile_deleted: Boolean? = null,
    val ugc_audit_reason: String? = null,
    val ugc_pending_nickname_changed: Boolean? = null,
    val ugc_pending_avatar_changed: Boolean? = null,
) {
    /**
     * 根据 time_create 计算日历日使用天数，0 起算。
     */
    fun registrationStudyDays(
        now: Date = Date(),
        timeZone: TimeZone = TimeZone.getDefault(),
    ): Int? {
        // Null, empty or whitespace-only input returns null; trimming uses the JavaScript
        // whitespace set, not Char.isWhitespace.
        val createdAt = time_create?.trim { isEcmaScriptTrimCharacter(it) }?.takeIf { it.isNotEmpty() } ?: return null
        // Only a leading yyyy-MM-dd is required; any time part or suffix after it is ignored.
        val matched = TIME_CREATE_PREFIX.find(createdAt) ?: return null
        val parsedYear = matched.groupValues[1].toInt()
        // The regex always yields four digits, so this only maps strings like "0099" to 1999 or
        // "0005" to 1905.
        val year = if (parsedYear in 0..99) parsedYear + 1900 else parsedYear
        val month = matched.groupValues[2].toInt()
        val day = matched.groupValues[3].toInt()
        // Impossible dates are rolled forward rather than rejected, e.g. 2023-02-30 becomes
        // 2023-03-02; a null comes back only when the year falls to zero or below.
        val date = normalizeGregorianDate(year, month, day) ?: return null
        val midnights = localMidnights(date, now, timeZone)

        // Both values are local midnights, so rounding the division gives whole days even when a
        // daylight-saving change lies between them. A creation date
        // after today gives a negative count, which is clamped to 0.
        return max(0, Math.round((midnights.today - midnights.created) / MILLIS_PER_DAY.toDouble()).toInt())
    }

    private companion object {
        val TIME_CREATE_PREFIX =
            Regex("^(\\d{4})-(\\d{2})-(\\d{2})")

        /**
         * Months are first folded into 1..12, adjusting the year, and then days borrow from or
         * carry into neighbouring months. For example, 2024-13-00 gives month 1 of 2025, then day
         * 0 borrows December 2024's 31 days, giving 2024-12-31.
         */
        fun normalizeGregorianDate(year: Int, month: Int, day: Int): GregorianDate? {
            var normalizedYear = year
            var normalizedMonth = month
            var normalizedDay = day

            while (normalizedMonth <= 0) {
                normalizedMonth += 12
                normalizedYear -= 1
            }
            while (normalizedMonth > 12) {
                normalizedMonth -= 12
                normalizedYear += 1
            }
            while (normalizedDay <= 0) {
                normalizedMonth -= 1
                if (normalizedMonth == 0) {
                    normalizedMonth = 12
                    normalizedYear -= 1
                }
                normalizedDay += daysInGregorianMonth(normalizedYear, normalizedMonth)
            }
            // The month length is re-read after each carry. For example, day 99 of January 2023
            // goes to 68 in February, 40 in March, then April 9.
            while (normalizedDay > daysInGregorianMonth(normalizedYear, normalizedMonth)) {
                normalizedDay -= daysInGregorianMonth(normalizedYear, normalizedMonth)
                normalizedMonth += 1
                if (normalizedMonth == 13) {
                    normalizedMonth = 1
                    normalizedYear += 1
                }
            }
            if (normalizedYear <= 0) return null

            return GregorianDate(
                year = normalizedYear,
                month = normalizedMonth,
                day = normalizedDay,
            )
        }

        fun daysInGregorianMonth(year: Int, month: Int): Int = when (month) {
            // Gregorian leap rule: 2000 has 29 days in February, 1900 has 28.
            2 -> if (year % 400 == 0 || year % 4 == 0 && year % 100 != 0) 29 else 28
            4, 6, 9, 11 -> 30
            else -> 31
        }

        fun localMidnights(
            date: GregorianDate,
            now: Date,
            timeZone: TimeZone,
        ): LocalMidnights {
            val timeZoneId = timeZone.id
            return if (isAndroidRuntime()) {
                androidIcuLocalMidnights(date, now, timeZoneId)
            } else {
                jvmJavaTimeLocalMidnights(date, now, timeZoneId)
            }
        }

        fun androidIcuLocalMidnights(
            date: GregorianDate,
            now: Date,
            timeZoneId: String,
        ): LocalMidnights {
            val zone = android.icu.util.TimeZone.getTimeZone(timeZoneId)

            // clear() zeroes every field, including milliseconds, so only the date is set; the
            // month is zero-based.
            val createdCalendar = androidIcuCalendar(zone).apply {
                clear()
                set(date.year, date.month - 1, date.day, 0, 0, 0)
            }

            // This calendar only reads now's local year, month and day, and a second cleared
            // calendar builds that day's midnight.
            val todayCalendarFields = androidIcuCalendar(zone).apply {
                time = now
            }
            val todayCalendar = androidIcuCalendar(zone).apply {
                clear()
                set(
                    todayCalendarFields.get(Calendar.YEAR),
                    todayCalendarFields.get(Calendar.MONTH),
                    todayCalendarFields.get(Calendar.DAY_OF_MONTH),
                    0,
                    0,
                    0,
                )
            }

            return LocalMidnights(
                created = createdCalendar.timeInMillis,
                today = todayCalendar.timeInMillis,
            )
        }

        /**
         * Both calendars share these settings, so created and today are computed the same way.
         */
        private fun androidIcuCalendar(zone: android.icu.util.TimeZone): GregorianCalendar =
            GregorianCalendar(zone, Locale.US).apply {
                // 强制始终按照格里高利历推算
                gregorianChange = Date(Long.MIN_VALUE)
                // Lenient mode lets set() accept any field values without throwing.
                isLenient = true
            }

        fun jvmJavaTimeLocalMidnights(
            date: GregorianDate,
            now: Date,
            timeZoneId: String,
        ): LocalMidnights {
            // 非 Android 环境下通过反射调用 java.time 计算本地零点
            val zoneIdClass = Class.forName("java.time.ZoneId")
            val localDateClass = Class.forName("java.time.LocalDate")
            val zonedDateTimeClass = Class.forName("java.time.ZonedDateTime")
            val instantClass = Class.forName("java.time.Instant")
            // ZoneId.of and the other reflective calls throw on failure instead of returning null;
            // the Android branch has no such throw here.
            val zoneId = zoneIdClass.getMethod("of", String::class.java).invoke(null, timeZoneId)
            val localDate = localDateClass.getMethod("of", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                .invoke(null, date.year, date.month, date.day)
            // atStartOfDay gives the first valid instant of the date, which is later than 00:00
            // when a daylight-saving gap covers midnight.
            val created = (localDateClass.getMethod("atStartOfDay", zoneIdClass)
                .invoke(localDate, zoneId)
                .let { zonedDateTimeClass.getMethod("toInstant").invoke(it) }
                .let { instantClass.getMethod("toEpochMilli").invoke(it) } as Long)
            val todayInstant = instantClass.getMethod("ofEpochMilli", Long::class.javaPrimitiveType)
                .invoke(null, now.time)
            // The instant is converted to a local date first, so today is midnight of now's
            // calendar day in that zone.
            val todayDate = instantClass.getMethod("atZone", zoneIdClass)
                .invoke(todayInstant, zoneId)
                .let { zonedDateTimeClass.getMethod("toLocalDate").invoke(it) }
            val today = localDateClass.getMethod("atStartOfDay", zoneIdClass)
                .invoke(todayDate, zoneId)
                .let { zonedDateTimeClass.getMethod("toInstant").invoke(it) }
                .let { instantClass.getMethod("toEpochMilli").invoke(it) } as Long

            return LocalMidnights(created = created, today = today)
        }

        /**
         * Either property marks Android; other JVMs report different names and take the java.time
         * path.
         */
        fun isAndroidRuntime(): Boolean =
            System.getProperty("java.runtime.name") == "Android Runtime" ||
                System.getProperty("java.vm.name") == "Dalvik"

        /**
         * Whitespace per JavaScript's trim, including no-break spaces, U+2000..U+200A and the
         * byte-order mark U+FEFF.
         */
        fun isEcmaScriptTrimCharacter(value: Char): Boolean =
            value == '\u0009' ||
                value == '\u000a' ||
                value == '\u000b' ||
                value == '\u000c' ||
                value == '\u000d' ||
                value == '\u0020' ||
                value == '\u00a0' ||
                value == '\u1680' ||
                value == '\u2028' ||
                value == '\u2029' ||
                value == '\u202f' ||
                value == '\u205f' ||
                value == '\u3000' ||
                value == '\ufeff' ||
                value.code in 0x2000..0x200a

        data class GregorianDate(
            val year: Int,
            val month: Int,
            val day: Int,
        )

        data class LocalMidnights(
            val created: Long,
            val today: Long,
        )

        /**
         * A fixed 24-hour day: days of 23 or 25 hours give 23/24 or 25/24, which round back to one
         * day.
         */
        const val MILLIS_PER_DAY = 86_400_000L
    }
}
