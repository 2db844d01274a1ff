/*
 * Persists the login form's state across launches in two private SharedPreferences files, one for
 * plain fields and one for the password as ciphertext. The password is encrypted with an AES-GCM
 * key held in Android Keystore before it is written, and decrypted only when loaded. Before
 * decrypting, loadPassword first moves any plaintext password left in the plain file into the
 * secure file, and it empties the password slot whenever decryption fails. The SMS cooldown is
 * worked out from a wall-clock timestamp stored in the plain file.
 */
package cn.fenvavia.tiantiantingdu.core

import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * 登录页"保存登录信息"持久化。两个独立存储：
 *
 * 1. [prefs]  —— 非敏感状态（手机号、账号、上次选的 Tab、验证码发送时间戳）。
 * 2. [securePrefs] —— **密码仅以 AES-GCM 密文形式持久化**。密钥 `ttd_saved_password_key`
 *    生成在 Android Keystore。密文 = 12 字节 IV || 密文+16 字节 GCM 认证 tag，整体
 *    Base64 存入 SharedPreferences。篡改（改动密文或换 IV）会使 GCM 认证失败 →
 *    解密返回 null + 清除密码槽位。
 *
 * Keystore 不可用时，密码存取静默降级为不保存，其余状态照常工作。
 */
object SavedCredentials {
    /**
     * Names of the two preference files; clear() empties keys in both.
     */
    private const val PREFS = "ttd_credentials"
    private const val SECURE_PREFS = "ttd_credentials_secure"

    private const val KEY_USERNAME = "SAVED_LOGIN_USERNAME"
    private const val KEY_PHONE = "SAVED_LOGIN_PHONE"
    private const val KEY_LAST_TAB = "SAVED_LOGIN_LAST_TAB"
    /**
     * This key is used in both files: in prefs it marks the legacy plaintext slot, and in
     * securePrefs it holds the Base64 ciphertext.
     */
    private const val KEY_PASSWORD = "SAVED_LOGIN_PASSWORD"
    private const val KEY_SMS_SENT_AT = "SAVED_LOGIN_SMS_SENT_AT"

    private const val KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "ttd_saved_password_key"
    /** 12 B IV；128 bit tag。 */
    private const val IV_BYTES = 12
    /**
     * A 128-bit tag means doFinal appends 16 bytes after the ciphertext.
     */
    private const val GCM_TAG_BITS = 128

    /**
     * Lazy, so TianTianTingDuApp.instance must be set before any method here is first called.
     */
    private val prefs by lazy {
        TianTianTingDuApp.instance
            .getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
    }
    private val securePrefs by lazy {
        TianTianTingDuApp.instance
            .getSharedPreferences(SECURE_PREFS, android.content.Context.MODE_PRIVATE)
    }

    /**
     * 取或创建 Keystore AES 密钥。
     * 不要求用户认证 ([KeyGenParameterSpec.Builder.setUserAuthenticationRequired] 为 false)。
     * 返回 null 时调用方应降级为不保存密码。
     */
    private fun secretKey(): SecretKey? {
        return try {
            // The AndroidKeyStore must be loaded with null before entries can be queried.
            val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            (ks.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey
                ?: KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    KEYSTORE,
                ).apply {
                    // Runs only when no entry exists under the alias. GCM with no padding must
                    // match the "AES/GCM/NoPadding" transformation used below, or Cipher.init
                    // rejects the key.
                    init(
                        KeyGenParameterSpec.Builder(
                            KEY_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                        )
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setUserAuthenticationRequired(false)
                            .build(),
                    )
                }.generateKey()
        } catch (_: Throwable) {
            // Keystore 不可用。静默降级为不保存密码。
            null
        }
    }

    /** 明文 → Base64("IV || 密文+tag")。Keystore 不可用时返回 null。 */
    private fun encrypt(plain: String): String? {
        return try {
            val key = secretKey() ?: return null
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                // No IV is passed, so the provider picks a fresh random one; by default a Keystore
                // key refuses an IV supplied by the caller when encrypting.
                init(Cipher.ENCRYPT_MODE, key)
            }
            val iv = cipher.iv
            val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
            // Example: a 3-byte password gives 12 IV + 3 + 16 tag = 31 bytes, which Base64-encodes
            // to 44 characters.
            Base64.encodeToString(iv + ct, Base64.NO_WRAP)
        } catch (_: Throwable) {
            null
        }
    }

    /** Base64("IV || 密文+tag") → 明文。任何认证失败都会返回 null。 */
    private fun decrypt(stored: String): String? {
        return try {
            val key = secretKey() ?: return null
            val raw = Base64.decode(stored, Base64.NO_WRAP)
            // There must be at least one byte after the IV. Input this short returns null, and
            // loadPassword then clears the slot.
            if (raw.size <= IV_BYTES) return null
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(
                    Cipher.DECRYPT_MODE,
                    key,
                    GCMParameterSpec(GCM_TAG_BITS, raw, 0, IV_BYTES),
                )
            }
            // Decrypts only the bytes after the IV. A tag mismatch throws AEADBadTagException,
            // which is caught below.
            String(cipher.doFinal(raw, IV_BYTES, raw.size - IV_BYTES), Charsets.UTF_8)
        } catch (_: Throwable) {
            // tag 不匹配（密文被篡改）或 provider 问题。
            null
        }
    }

    /**
     * A last tab of 1 marks account login, and 0 marks phone login. The legacy plaintext slot is
     * removed before the new password is encrypted.
     */
    fun saveAccountLogin(username: String, password: String) {
        prefs.edit()
            .putString(KEY_USERNAME, username)
            .putInt(KEY_LAST_TAB, 1)
            .remove(KEY_PASSWORD) // 删除旧明文槽位
            .apply()
        val encrypted = encrypt(password)
        if (encrypted != null) {
            securePrefs.edit().putString(KEY_PASSWORD, encrypted).apply()
        } else {
            clearPasswordOnly()
        }
    }

    fun savePhoneLogin(phone: String) {
        // 只记住手机号与上次 Tab，不覆盖已保存的账号密码。
        prefs.edit()
            .putString(KEY_PHONE, phone)
            .putInt(KEY_LAST_TAB, 0)
            .apply()
    }

    /** 记录验证码发送时间，持久化到 prefs。 */
    fun markSmsSent() {
        // Uses wall-clock time, so changing the device clock shifts the cooldown.
        prefs.edit().putLong(KEY_SMS_SENT_AT, System.currentTimeMillis()).apply()
    }

    /** 返回距上次发送验证码尚需等待的秒数；已过期或未发送过则返回 0。 */
    fun remainingSmsCooldown(totalSeconds: Int = 60): Int {
        val sentAt = prefs.getLong(KEY_SMS_SENT_AT, 0L)
        if (sentAt <= 0L) return 0
        val elapsed = System.currentTimeMillis() - sentAt
        // A negative elapsed time means the clock moved back; this ends the cooldown instead of
        // extending it.
        if (elapsed < 0) return 0
        // Example: totalSeconds 60 and elapsed 1500 ms give 58500 ms, and (58500 + 999) / 1000 =
        // 59. Rounding up means 1 ms left still shows 1 second.
        val remainingMs = (totalSeconds * 1000L) - elapsed
        return if (remainingMs > 0) ((remainingMs + 999) / 1000).toInt() else 0
    }

    fun loadUsername(): String = prefs.getString(KEY_USERNAME, "").orEmpty()

    fun loadPhone(): String = prefs.getString(KEY_PHONE, "").orEmpty()

    /** Keystore 不可用或认证失败时返回空串。 */
    fun loadPassword(): String {
        // Runs first so that a legacy plaintext password is moved into securePrefs before it is
        // read.
        migrateLegacyPlaintextIfNeeded()
        val stored = securePrefs.getString(KEY_PASSWORD, null) ?: return ""
        val plain = decrypt(stored)
        // A value that cannot be decrypted, for example after the key is lost, is removed, so
        // later loads return the empty string straight away.
        if (plain == null) clearPasswordOnly()
        return plain.orEmpty()
    }

    fun loadLastTab(): Int = prefs.getInt(KEY_LAST_TAB, 0)

    /** 清除（仅密码槽位）—— 加密或解密失败时使用。 */
    private fun clearPasswordOnly() {
        securePrefs.edit().remove(KEY_PASSWORD).apply()
    }

    /**
     * 一次性迁移：旧版曾将密码**明文**存在 [prefs]（`SAVED_LOGIN_PASSWORD`）。
     * 若尚未迁移且 Keystore 可用，加密后搬入 [securePrefs]；无论成功与否，都删除
     * [prefs] 槽位。在 [loadPassword] 内懒触发。
     */
    private fun migrateLegacyPlaintextIfNeeded() {
        val legacy = prefs.getString(KEY_PASSWORD, null) ?: return
        // Migrates only a non-empty legacy value, and only when the secure slot is empty, so an
        // existing encrypted password is kept.
        if (legacy.isNotEmpty() && securePrefs.getString(KEY_PASSWORD, null) == null) {
            val encrypted = encrypt(legacy)
            if (encrypted != null) {
                securePrefs.edit().putString(KEY_PASSWORD, encrypted).apply()
            }
        }
        // Runs whether or not encryption worked, so the plaintext is gone after the first load
        // even when Keystore is unavailable.
        prefs.edit().remove(KEY_PASSWORD).apply()
    }

    /** 清除所有已保存的登录字段。 */
    fun clear() {
        prefs.edit()
            .remove(KEY_USERNAME)
            .remove(KEY_PHONE)
            .remove(KEY_LAST_TAB)
            // 同时清除旧版明文密码槽位与加密槽位。
            .remove(KEY_PASSWORD)
            .apply()
        // The encrypted slot is in the other file, so it needs its own removal.
        clearPasswordOnly()
    }
}
