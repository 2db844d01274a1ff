/*
 * Holds the signed-in session: the token in shared preferences, state flows for login, user info,
 * roles and feature flags that sign-out or a 401 for the current token resets, and an entitlement
 * revision counter. Entitlement changes are tracked by a durable per-account marker, keyed by a
 * hash of the token's user ID, with a generation, a role-fingerprint baseline, mutation IDs
 * awaiting a verdict and a snapshot-pending flag. Mutations go begin, then confirm, finish or
 * discard; reconciliation polls each ID, refetches user info and clears or narrows the marker, and
 * confirmed payments feed the same path. Steps recheck the expected token.
 */
package cn.fenvavia.tiantiantingdu.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import cn.fenvavia.tiantiantingdu.core.Router
import cn.fenvavia.tiantiantingdu.data.model.AppFeatures
import cn.fenvavia.tiantiantingdu.data.model.AppFeaturesRaw
import cn.fenvavia.tiantiantingdu.data.model.BookPagedResponse
import cn.fenvavia.tiantiantingdu.data.model.ChapterModel
import cn.fenvavia.tiantiantingdu.data.model.RoleInfo
import cn.fenvavia.tiantiantingdu.data.model.UserInfo
import cn.fenvavia.tiantiantingdu.data.model.UserInfoWrapper
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.data.net.ApiResponseTyped
import cn.fenvavia.tiantiantingdu.data.pay.PendingPaymentStore
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayInfoStore
import cn.fenvavia.tiantiantingdu.ui.screens.bookdetail.PlayerHub
import cn.fenvavia.tiantiantingdu.ui.screens.read.BookGridCache
import com.google.gson.reflect.TypeToken
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 持久化 token、拉取用户信息/角色、401 全局登出、失效时清理所有会话本地状态。
 */
object SessionManager {
    /**
     * Shared preferences file holding the token, the generation counter and every account's marker
     * keys.
     */
    private const val PREFS = "ttd_auth"
    private const val KEY_TOKEN = "auth_token"
    /**
     * Name of the JWT payload claim that accountScope reads as the user ID.
     */
    private const val JWT_USER_ID_CLAIM = "b1728dad-0454-499a-a4b6-4274a2d33951"
    /**
     * One counter shared by all accounts; each persisted marker takes the next value, wrapping to
     * 1 after Long.MAX_VALUE.
     */
    private const val KEY_ENTITLEMENT_GENERATION_COUNTER = "entitlement_generation_counter"
    /**
     * Joined with the account scope to form per-account key names, for example the owner key
     * becomes pending_entitlement_owner.account.<hash>.
     */
    private const val ACCOUNT_KEY_SEPARATOR = ".account."
    /**
     * Used without a suffix, these key names form the legacy marker that
     * migrateLegacyEntitlementMarkerIfNeeded moves into scoped keys.
     */
    private const val KEY_PENDING_ENTITLEMENT_OWNER = "pending_entitlement_owner"
    private const val KEY_PENDING_ENTITLEMENT_GENERATION = "pending_entitlement_generation"
    private const val KEY_PENDING_ENTITLEMENT_REQUIRES_CHANGE = "pending_entitlement_requires_change"
    private const val KEY_PENDING_ENTITLEMENT_BASELINE = "pending_entitlement_baseline"
    /**
     * Holds only the first mutation ID; the set key below holds all of them, and reads merge both.
     */
    private const val KEY_PENDING_ENTITLEMENT_MUTATION_ID = "pending_entitlement_mutation_id"
    private const val KEY_PENDING_ENTITLEMENT_MUTATION_IDS = "pending_entitlement_mutation_ids"
    private const val KEY_PENDING_ENTITLEMENT_SNAPSHOT_PENDING = "pending_entitlement_snapshot_pending"
    private const val KEY_PENDING_ENTITLEMENT_UNTRACKED_CHANGE = "pending_entitlement_untracked_change"
    /**
     * Results of AuthRepository.activationStatus that reconciliation acts on; any other value,
     * including the 0 used when the call throws, leaves the mutation ID in the marker.
     */
    private const val ACTIVATION_REQUEST_SUCCEEDED = 1
    private const val ACTIVATION_REQUEST_ABANDONED = 2
    /**
     * Minimum gap between two session-expiry toasts.
     */
    private const val EXPIRY_NOTICE_INTERVAL_MS = 3000L
    /**
     * Opened on first access, so TianTianTingDuApp.instance must already be set by then.
     */
    private val prefs by lazy {
        TianTianTingDuApp.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * True whenever a non-empty token was loaded by init or stored by saveToken; signOut sets it
     * back to false.
     */
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _userInfo = MutableStateFlow<UserInfo?>(null)
    val userInfo: StateFlow<UserInfo?> = _userInfo.asStateFlow()

    private val _roles = MutableStateFlow<List<RoleInfo>>(emptyList())
    val roles: StateFlow<List<RoleInfo>> = _roles.asStateFlow()

    /** 全局功能开关。 */
    private val _appFeatures = MutableStateFlow(AppFeatures())
    val appFeatures: StateFlow<AppFeatures> = _appFeatures.asStateFlow()
    /**
     * Raised by notifyEntitlementsChanged and by completePendingEntitlementSnapshot; never reset,
     * so observers only compare it with the previous value.
     */
    private val _entitlementsRevision = MutableStateFlow(0L)
    /** Bumped whenever entitlements may have changed. */
    val entitlementsRevision: StateFlow<Long> = _entitlementsRevision.asStateFlow()

    @Volatile
    private var token: String = ""

    /** 当前内存中持有的 token。 */
    fun currentToken(): String = token

    /**
     * Serializes user info fetches so two overlapping responses cannot overwrite each other's
     * result.
     */
    private val userInfoFetchMutex = Mutex()
    /**
     * Shared by the single-order and batch payment reconciliations so they never classify the same
     * records at once.
     */
    private val pendingPaymentMutex = Mutex()
    /**
     * Held by every suspend operation that changes the marker or the set of active mutations, so
     * read-decide-write sequences on the marker do not interleave.
     */
    private val entitlementRefreshMutex = Mutex()

    /**
     * Handle for an in-flight entitlement mutation; its request GUID is recorded in the pending marker.
     */
    class EntitlementMutationHandle(
        internal val expectedToken: String,
        internal val generation: Long,
        internal val requestGuid: String,
    )

    // Generations of mutations currently in flight; while non-empty no new mutation or reconciliation starts.
    internal val activeEntitlementMutations = ConcurrentHashMap.newKeySet<Long>()

    /** Background scope for network recovery and post-bootstrap work. */
    private val bgScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Recovery only proceeds while the requested token is still the logged-in one; after a 350 ms
     * delay it reconciles payments and then makes one entitlement attempt.
     */
    private val networkRecoveryRunner = CoalescingNetworkRecoveryRunner(
        scope = bgScope,
        isSessionCurrent = { expectedToken ->
            _isLoggedIn.value && expectedToken.isNotEmpty() && expectedToken == token
        },
        delayBeforeRun = { delay(350) },
        recover = { expectedToken ->
            reconcilePendingPayments()
            if (_isLoggedIn.value && token == expectedToken) {
                // The login and token check is repeated here because payment reconciliation can
                // take long enough for a sign-out or account switch to happen in between.
                reconcilePendingEntitlementRefresh(
                    maxAttempts = 1,
                    expectedToken = expectedToken,
                )
            }
        },
    )
    /**
     * Per-account key names for each marker field, built by pendingEntitlementKeys.
     */
    private data class PendingEntitlementKeys(
        val owner: String,
        val generation: String,
        val requiresChange: String,
        val baseline: String,
        val mutationID: String,
        val mutationIDs: String,
        val snapshotPending: String,
        val untrackedChange: String,
    )

    /** Durable local record that an entitlement refresh is still pending for an account. */
    internal data class PendingEntitlementMarker(
        val owner: String,
        val generation: Long,
        val requiresRoleChange: Boolean,
        val baselineRoleFingerprint: String?,
        val mutationIDs: List<String>,
        /** True until a fresh snapshot has been applied for this marker generation. */
        val snapshotPending: Boolean,
        /** Role change not tied to a tracked mutation ID. */
        val hasUntrackedRoleChange: Boolean,
    )

    /**
     * Must run before other calls: until it does the token is empty, so most methods return early
     * and the API client has no token or 401 hook.
     */
    fun init() {
        token = prefs.getString(KEY_TOKEN, "") ?: ""
        _isLoggedIn.value = token.isNotEmpty()
        // The lambda reads the field on each call, so later saveToken and signOut changes reach
        // every request without reinstalling it.
        ApiClient.setTokenProvider { token }
        // Passes the token the failed request was sent with; a null becomes empty, which
        // signOutIfCurrent ignores.
        ApiClient.setOnUnauthorized { requestToken -> signOutIfCurrent(requestToken.orEmpty()) }
    }

    /** 登录成功后持久化 token。 */
    @Synchronized
    fun saveToken(newToken: String) {
        // Switching accounts drops in-flight mutations and pending network recovery.
        if (token != newToken) {
            // In-flight handles of the old account no longer block the new one, and queued
            // recovery for the old token does not run.
            activeEntitlementMutations.clear()
            networkRecoveryRunner.cancel()
        }
        token = newToken
        _isLoggedIn.value = true
        // apply writes asynchronously; the in-memory token and login flag are already updated, so
        // callers see the new session at once.
        prefs.edit().putString(KEY_TOKEN, newToken).apply()
    }

    /** 网络恢复后为当前会话请求一次付款与权益对账。 */
    @Synchronized
    fun onNetworkRestored() {
        // A no-op while logged out, so recovery is never queued for an empty token.
        val current = token.takeIf { _isLoggedIn.value && it.isNotEmpty() } ?: return
        networkRecoveryRunner.request(current)
    }

    /** 拉取 / 刷新服务器会话并完成本地对账。 */
    suspend fun bootstrap() {
        // Without a session none of the follow-up work has a token to run under.
        if (!_isLoggedIn.value || token.isEmpty()) return
        // A failed user info fetch is swallowed so feature flags and reconciliation still run.
        runCatching { fetchUserInfo() }
        // Runs before reconciliation so a confirmed payment can itself trigger an entitlement
        // refresh before the standalone refresh below.
        fetchAppFeatures()
        reconcilePendingPayments()
        // Up to three attempts, waiting 500 ms and then 1000 ms between them.
        reconcilePendingEntitlementRefresh(maxAttempts = 3)
        // 恢复"我在学的书"详情。
        StudyBookStore.savedBookId()?.let { id -> runCatching { StudyBookStore.fetchDetail(id) } }
        // 后台任务不阻塞启动。
        bgScope.launch { loadRandomListenReadBook() }
    }

    // 优先恢复上次播放的书，否则随机挑一本听读书并载入目录。
    internal suspend fun loadRandomListenReadBook() {
        // A restored last-played book wins; the random pick only runs when restoring returns
        // false.
        if (restoreLastPlayedListenReadBook()) return
        try {
            // An anonymous TypeToken subclass keeps the generic response type at runtime for Gson.
            val booksType = object : TypeToken<ApiResponseTyped<BookPagedResponse>>() {}.type
            val page = ApiClient.post<BookPagedResponse>(
                "/book/GetPages",
                mapOf("class_guid" to "ec44fe4d-881c-44d9-be18-2dc23874613e"),
                booksType,
            ).data
            // A missing page, empty item list or book without a guid ends the method with nothing
            // loaded.
            val picked = page?.items?.randomOrNull()
            if (picked == null) return
            val bookId = picked.guid
            if (bookId.isNullOrEmpty()) return
            val chaptersType = object : TypeToken<ApiResponseTyped<List<ChapterModel>>>() {}.type
            val chapters = ApiClient.post<List<ChapterModel>>(
                "/book/GetBookChapters",
                mapOf("item" to mapOf("guid" to bookId)),
                chaptersType,
            ).data
            // Chapters without a guid are dropped; a missing name gets a fixed fallback title and
            // a missing content path becomes an empty string.
            val entries = (chapters ?: emptyList()).mapNotNull { c ->
                val guid = c.guid ?: return@mapNotNull null
                PlayerHub.ChapterEntry(
                    guid,
                    c.name ?: "\u672A\u547D\u540D\u7AE0\u8282",
                    c.content_url_filepath.orEmpty(),
                    c.video_url_filepath,
                    c.learners,
                )
            }
            // A missing book title falls back to a fixed label; the entries may be empty here.
            PlayerHub.setCurrentBook(bookId, picked.title ?: "\u63A8\u8350", picked.coverURL, entries)
            // Selects the first chapter; with no entries no chapter is selected.
            entries.firstOrNull()?.guid?.let(PlayerHub::setCurrentChapterGuid)
        } catch (e: Throwable) {
        }
    }

    /**
     * Returns true only when the saved book still has at least one chapter with a guid and has
     * been made current.
     */
    private suspend fun restoreLastPlayedListenReadBook(): Boolean {
        // Nothing saved means there is nothing to restore, so the caller falls back to a random
        // book.
        val (bookId, title, coverUrl) = PlayerHub.savedLastPlayedBook() ?: return false
        return try {
            val chaptersType = object : TypeToken<ApiResponseTyped<List<ChapterModel>>>() {}.type
            val chapters = ApiClient.post<List<ChapterModel>>(
                "/book/GetBookChapters",
                mapOf("item" to mapOf("guid" to bookId)),
                chaptersType,
            ).data ?: emptyList()
            // An empty chapter list counts as a failed restore so the caller can pick another
            // book.
            if (chapters.isEmpty()) return false
            val entries = chapters.mapNotNull { chapter ->
                val guid = chapter.guid ?: return@mapNotNull null
                PlayerHub.ChapterEntry(
                    guid,
                    chapter.name ?: "\u672A\u547D\u540D\u7AE0\u8282",
                    chapter.content_url_filepath.orEmpty(),
                    chapter.video_url_filepath,
                    chapter.learners,
                )
            }
            // Every chapter lacked a guid; treated the same as an empty list.
            if (entries.isEmpty()) return false
            PlayerHub.setCurrentBook(
                bookId,
                title.ifBlank { "\u7EE7\u7EED\u64AD\u653E" },
                coverUrl,
                entries,
            )
            val restoredChapterGuid = PlayerHub.savedLastPlayedChapterGuid()
            // The saved chapter is reselected if it is still in the list, else the first one; for
            // saved chapter c3 in [c1, c2, c3] the result is c3, and for a removed c9 it is c1.
            val selected = entries.firstOrNull { it.guid == restoredChapterGuid } ?: entries.first()
            PlayerHub.setCurrentChapterGuid(selected.guid)
            true
        } catch (e: Throwable) {
            // Any failure, network or parsing, yields false so the random fallback runs.
            false
        }
    }

    /** 从 `/user/GetUserInfo` 拉取用户信息并更新 StateFlow，返回是否成功。 */
    suspend fun fetchUserInfo(): Boolean = userInfoFetchMutex.withLock {
        // Captured before the request and compared again after it, so a response for a signed-out
        // or switched session never fills the new session's state.
        val expectedToken = token
        if (expectedToken.isEmpty()) return@withLock false
        val type = object : TypeToken<ApiResponseTyped<UserInfoWrapper>>() {}.type
        // A response without data returns false and leaves the current user info and roles
        // untouched.
        val data = ApiClient.post<UserInfoWrapper>("/user/GetUserInfo", null, type).data ?: return@withLock false
        if (expectedToken != token) return@withLock false
        _userInfo.value = data.userInfo
        // A missing role list is stored as empty, which also changes the role fingerprint used by
        // reconciliation.
        _roles.value = data.roles ?: emptyList()
        true
    }

    /** 从 `/sys_setting/GetAppFeatures` 拉取全局功能开关。 */
    suspend fun fetchAppFeatures() {
        // Captured outside runCatching; any failure inside is swallowed and leaves the current
        // flags as they were.
        val expectedToken = token
        runCatching {
        val type = object : TypeToken<ApiResponseTyped<AppFeaturesRaw>>() {}.type
        val data = ApiClient.post<AppFeaturesRaw>("/sys_setting/GetAppFeatures", null, type).data ?: return@runCatching
        if (expectedToken != token) return@runCatching
        // A missing showActivationCode value turns the flag off.
        _appFeatures.value = AppFeatures(showActivationCode = data.showActivationCode ?: false)
        }
    }

    fun notifyEntitlementsChanged() {
        // Only bumps the revision; the pending marker and caches are left unchanged.
        _entitlementsRevision.value += 1
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** Hashed user ID from the token's JWT payload, or null if it isn't the current token or lacks a valid ID. */
    fun accountScope(expectedToken: String = currentToken()): String? {
        // Only the current token yields a scope, so a stale token cannot address another account's
        // keys.
        if (expectedToken.isBlank() || expectedToken != token) return null
        val userId = runCatching {
            val segments = expectedToken.split('.')
            // A token that is not three dot-separated segments has no readable payload and yields
            // null.
            if (segments.size != 3) return@runCatching null
            // The payload segment is decoded as URL-safe Base64 without padding or line wraps.
            val payload = Base64.decode(segments[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                .toString(Charsets.UTF_8)
            // optString gives an empty string for a missing claim, which the blank check turns
            // into null.
            JSONObject(payload).optString(JWT_USER_ID_CLAIM).takeIf { it.isNotBlank() }
        }.getOrNull() ?: return null
        // Canonical lowercase UUID form, so different casings of one ID give the same scope; a
        // value that is not a UUID yields null.
        val canonicalUserId = runCatching { UUID.fromString(userId).toString().lowercase(Locale.ROOT) }
            .getOrNull() ?: return null
        return sha256(canonicalUserId)
    }

    /**
     * Fingerprint of the role set: equal role and expiry pairs give the same hash whatever order
     * the server lists them in.
     */
    private fun roleFingerprint(values: List<RoleInfo>): String {
        // Each role becomes a role|expiry row with missing values as empty strings; rows are
        // sorted, so [B|x, A|y] and [A|y, B|x] both hash the text "A|y\nB|x".
        val rows = values.map { "${it.role.orEmpty()}|${it.time_expires.orEmpty()}" }.sorted()
        return MessageDigest.getInstance("SHA-256")
            .digest(rows.joinToString("\n").toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun pendingEntitlementKeys(accountScope: String): PendingEntitlementKeys {
        // The account scope is already a hex hash, so the suffix holds no raw user ID.
        val suffix = "$ACCOUNT_KEY_SEPARATOR$accountScope"
        return PendingEntitlementKeys(
            owner = KEY_PENDING_ENTITLEMENT_OWNER + suffix,
            generation = KEY_PENDING_ENTITLEMENT_GENERATION + suffix,
            requiresChange = KEY_PENDING_ENTITLEMENT_REQUIRES_CHANGE + suffix,
            baseline = KEY_PENDING_ENTITLEMENT_BASELINE + suffix,
            mutationID = KEY_PENDING_ENTITLEMENT_MUTATION_ID + suffix,
            mutationIDs = KEY_PENDING_ENTITLEMENT_MUTATION_IDS + suffix,
            snapshotPending = KEY_PENDING_ENTITLEMENT_SNAPSHOT_PENDING + suffix,
            untrackedChange = KEY_PENDING_ENTITLEMENT_UNTRACKED_CHANGE + suffix,
        )
    }

    /**
     * Drops values that are not UUIDs, lowercases the rest and removes duplicates while keeping
     * first-seen order.
     */
    private fun normalizedMutationIDs(values: Collection<String>): List<String> =
        values.mapNotNull { value ->
            runCatching { UUID.fromString(value).toString().lowercase(Locale.ROOT) }.getOrNull()
        }.distinct()

    /**
     * Merges the ID set with the single-ID key so a marker holding either form yields its IDs.
     */
    private fun storedMutationIDs(keys: PendingEntitlementKeys): List<String> {
        val values = buildList {
            addAll(prefs.getStringSet(keys.mutationIDs, emptySet()).orEmpty())
            prefs.getString(keys.mutationID, null)?.let(::add)
        }
        return normalizedMutationIDs(values)
    }

    /**
     * Only stages the writes on the given editor so callers can add more entries, such as the
     * generation counter, to the same commit.
     */
    private fun applyPendingEntitlementMarker(
        editor: SharedPreferences.Editor,
        marker: PendingEntitlementMarker,
        keys: PendingEntitlementKeys,
    ): SharedPreferences.Editor =
        editor.putString(keys.owner, marker.owner)
            .putLong(keys.generation, marker.generation)
            .putBoolean(keys.requiresChange, marker.requiresRoleChange)
            .putBoolean(keys.snapshotPending, marker.snapshotPending)
            .putBoolean(keys.untrackedChange, marker.hasUntrackedRoleChange)
            .also { durableEditor ->
                marker.baselineRoleFingerprint?.let { durableEditor.putString(keys.baseline, it) } ?: durableEditor.remove(keys.baseline)
                // The first ID is also kept under the single-ID key, so storedMutationIDs sees it
                // even if only that key survives.
                marker.mutationIDs.firstOrNull()?.let { durableEditor.putString(keys.mutationID, it) } ?: durableEditor.remove(keys.mutationID)
                // An empty list removes the set key instead of storing an empty set.
                if (marker.mutationIDs.isEmpty()) durableEditor.remove(keys.mutationIDs) else durableEditor.putStringSet(keys.mutationIDs, marker.mutationIDs.toSet())
            }

    /**
     * commit writes synchronously and returns whether the write succeeded, which the callers use
     * to roll back.
     */
    private fun writePendingEntitlementMarker(
        marker: PendingEntitlementMarker,
        keys: PendingEntitlementKeys,
    ): Boolean = applyPendingEntitlementMarker(prefs.edit(), marker, keys).commit()

    /**
     * All eight scoped keys go in one commit, so the marker disappears as a whole or not at all.
     */
    private fun clearPendingEntitlementMarker(keys: PendingEntitlementKeys): Boolean =
        prefs.edit()
            .remove(keys.owner)
            .remove(keys.generation)
            .remove(keys.requiresChange)
            .remove(keys.baseline)
            .remove(keys.mutationID)
            .remove(keys.mutationIDs)
            .remove(keys.snapshotPending)
            .remove(keys.untrackedChange)
            .commit()

    /** One-way migration of an unscoped legacy marker into the account-scoped keys; markers of other owners are left alone. */
    @Synchronized
    private fun migrateLegacyEntitlementMarkerIfNeeded(expectedToken: String, accountScope: String) {
        // Runs before each scoped read, so a matching legacy marker is moved on the first read for
        // that account.
        val keys = pendingEntitlementKeys(accountScope)
        // An existing scoped generation means this account already has a marker, which is never
        // overwritten by legacy data.
        if (prefs.contains(keys.generation)) return
        val legacyOwner = prefs.getString(KEY_PENDING_ENTITLEMENT_OWNER, null) ?: return
        // The legacy owner may be the hash of the whole token or already the account scope; any
        // other owner is left in place.
        if (legacyOwner != sha256(expectedToken) && legacyOwner != accountScope) return
        val generation = prefs.getLong(KEY_PENDING_ENTITLEMENT_GENERATION, 0L)
        // A missing or non-positive generation means there is no usable legacy marker.
        if (generation <= 0L) return
        val mutationIDs = normalizedMutationIDs(
            buildList {
                addAll(prefs.getStringSet(KEY_PENDING_ENTITLEMENT_MUTATION_IDS, emptySet()).orEmpty())
                prefs.getString(KEY_PENDING_ENTITLEMENT_MUTATION_ID, null)?.let(::add)
            },
        )
        val legacyRequiresChange = prefs.getBoolean(KEY_PENDING_ENTITLEMENT_REQUIRES_CHANGE, false)
        // Legacy records without this key infer an untracked change when a role change was
        // required but no IDs were recorded.
        val untrackedChange = if (prefs.contains(KEY_PENDING_ENTITLEMENT_UNTRACKED_CHANGE)) {
            prefs.getBoolean(KEY_PENDING_ENTITLEMENT_UNTRACKED_CHANGE, false)
        } else {
            legacyRequiresChange && mutationIDs.isEmpty()
        }
        // The role change requirement is recomputed so that tracked IDs or an untracked change
        // alone still require one.
        val migrated = PendingEntitlementMarker(
            owner = accountScope,
            generation = generation,
            requiresRoleChange = legacyRequiresChange || untrackedChange || mutationIDs.isNotEmpty(),
            baselineRoleFingerprint = prefs.getString(KEY_PENDING_ENTITLEMENT_BASELINE, null),
            mutationIDs = mutationIDs,
            snapshotPending = if (prefs.contains(KEY_PENDING_ENTITLEMENT_SNAPSHOT_PENDING)) {
                prefs.getBoolean(KEY_PENDING_ENTITLEMENT_SNAPSHOT_PENDING, false)
            } else {
                // Without a stored flag, a marker that requires no role change is taken as still
                // waiting for a snapshot.
                !(legacyRequiresChange || untrackedChange || mutationIDs.isNotEmpty())
            },
            hasUntrackedRoleChange = untrackedChange,
        )
        // Legacy keys are removed only after the scoped copy committed, so a failed write leaves
        // the legacy marker for the next attempt.
        if (writePendingEntitlementMarker(migrated, keys)) {
            prefs.edit()
                .remove(KEY_PENDING_ENTITLEMENT_OWNER)
                .remove(KEY_PENDING_ENTITLEMENT_GENERATION)
                .remove(KEY_PENDING_ENTITLEMENT_REQUIRES_CHANGE)
                .remove(KEY_PENDING_ENTITLEMENT_BASELINE)
                .remove(KEY_PENDING_ENTITLEMENT_MUTATION_ID)
                .remove(KEY_PENDING_ENTITLEMENT_MUTATION_IDS)
                .remove(KEY_PENDING_ENTITLEMENT_SNAPSHOT_PENDING)
                .remove(KEY_PENDING_ENTITLEMENT_UNTRACKED_CHANGE)
                .commit()
        }
    }

    // Reads the current account's marker, migrating a legacy one first.
    @Synchronized
    private fun pendingEntitlementMarker(expectedToken: String): PendingEntitlementMarker? {
        // Only the current token is served, so a stale handle or request cannot read the newer
        // session's marker.
        if (expectedToken.isEmpty() || expectedToken != token) return null
        val accountScope = accountScope(expectedToken) ?: return null
        migrateLegacyEntitlementMarkerIfNeeded(expectedToken, accountScope)
        val keys = pendingEntitlementKeys(accountScope)
        // A missing owner key means no marker; unscoped legacy keys were already handled by the
        // migration above.
        val owner = prefs.getString(keys.owner, null) ?: return null
        val generation = prefs.getLong(keys.generation, 0L)
        // A non-positive generation or a foreign owner is treated as no marker rather than as an
        // error.
        if (generation <= 0L || owner != accountScope) return null
        val mutationIDs = storedMutationIDs(keys)
        val legacyRequiresChange = prefs.getBoolean(keys.requiresChange, false)
        val untrackedChange = if (prefs.contains(keys.untrackedChange)) {
            prefs.getBoolean(keys.untrackedChange, false)
        } else {
            legacyRequiresChange && mutationIDs.isEmpty()
        }
        // Derived instead of taken from the stored flag, so tracked IDs or an untracked change
        // always keep a role change required; a missing snapshot flag defaults to the opposite of
        // this.
        val requiresChange = legacyRequiresChange || untrackedChange || mutationIDs.isNotEmpty()
        return PendingEntitlementMarker(
            owner = owner,
            generation = generation,
            requiresRoleChange = requiresChange,
            baselineRoleFingerprint = prefs.getString(keys.baseline, null),
            mutationIDs = mutationIDs,
            snapshotPending = if (prefs.contains(keys.snapshotPending)) prefs.getBoolean(keys.snapshotPending, false) else !requiresChange,
            hasUntrackedRoleChange = untrackedChange,
        )
    }

    // Writes a new marker generation for the current account; returns it, or null if the write failed.
    @Synchronized
    internal fun persistPendingEntitlementMarker(
        expectedToken: String,
        requiresRoleChange: Boolean = false,
        baselineRoleFingerprint: String? = null,
        mutationIDs: Collection<String> = emptyList(),
        snapshotPending: Boolean = true,
        hasUntrackedRoleChange: Boolean = false,
    ): Long? {
        // Refuses tokens other than the current one, so a write cannot land under another
        // account's scope.
        if (expectedToken.isEmpty() || expectedToken != token) return null
        val accountScope = accountScope(expectedToken) ?: return null
        val keys = pendingEntitlementKeys(accountScope)
        // Read first so a failed commit can restore what was there before.
        val rollbackMarker = pendingEntitlementMarker(expectedToken)
        val hadCounter = prefs.contains(KEY_ENTITLEMENT_GENERATION_COUNTER)
        val previousCounter = prefs.getLong(KEY_ENTITLEMENT_GENERATION_COUNTER, 0L)
        // Counter 7 gives generation 8; a counter at Long.MAX_VALUE restarts at 1, and a missing
        // counter gives 1.
        val generation = if (previousCounter == Long.MAX_VALUE) 1L else previousCounter + 1
        val normalizedMutationIDs = normalizedMutationIDs(mutationIDs)
        val requiresChange = requiresRoleChange || hasUntrackedRoleChange || normalizedMutationIDs.isNotEmpty()
        // The baseline is stored only when a role change is required; without one there is nothing
        // to compare against.
        val marker = PendingEntitlementMarker(
            owner = accountScope,
            generation = generation,
            requiresRoleChange = requiresChange,
            baselineRoleFingerprint = baselineRoleFingerprint.takeIf { requiresChange },
            mutationIDs = normalizedMutationIDs,
            snapshotPending = snapshotPending,
            hasUntrackedRoleChange = hasUntrackedRoleChange,
        )
        // Marker and counter go in one commit so a new generation is never recorded without its
        // marker.
        val committed = applyPendingEntitlementMarker(prefs.edit(), marker, keys)
            .putLong(KEY_ENTITLEMENT_GENERATION_COUNTER, generation)
            .commit()
        if (!committed) {
            // Best-effort rollback of the marker and the generation counter.
            if (rollbackMarker != null) writePendingEntitlementMarker(rollbackMarker, keys) else clearPendingEntitlementMarker(keys)
            // The counter goes back to its old value, or away if it was absent, so the failed
            // generation number can be reused.
            prefs.edit().also { editor ->
                if (hadCounter) editor.putLong(KEY_ENTITLEMENT_GENERATION_COUNTER, previousCounter)
                else editor.remove(KEY_ENTITLEMENT_GENERATION_COUNTER)
            }.commit()
        }
        // Null tells callers that nothing was persisted and no generation exists for them.
        return generation.takeIf { committed }
    }

    // Only the requesting generation may clear it; an older concurrent write cannot erase newer evidence.
    @Synchronized
    internal fun removePendingEntitlementMarker(expectedToken: String, expectedGeneration: Long): Boolean {
        // Reread under the lock so the check and the removal see the same stored marker.
        val current = pendingEntitlementMarker(expectedToken) ?: return false
        if (current.generation != expectedGeneration) return false
        val keys = pendingEntitlementKeys(current.owner)
        // On a failed commit the marker just read is written back, so partial removals do not
        // leave a mixed record.
        return clearPendingEntitlementMarker(keys).also { committed ->
            if (!committed) writePendingEntitlementMarker(current, keys)
        }
    }

    // A commit failure restores the already-read marker.
    @Synchronized
    internal fun replacePendingEntitlementMarker(
        expectedToken: String,
        expectedGeneration: Long,
        replacement: PendingEntitlementMarker,
    ): Boolean {
        // The caller's generation must still be stored; a marker replaced by a newer generation in
        // between makes this return false.
        val current = pendingEntitlementMarker(expectedToken) ?: return false
        // A replacement with a different owner is refused, so a marker cannot be moved to another
        // account's keys.
        if (current.generation != expectedGeneration || current.owner != replacement.owner) return false
        val keys = pendingEntitlementKeys(current.owner)
        if (writePendingEntitlementMarker(replacement, keys)) return true
        // Restores the prior marker after a failed commit; the caller still gets false.
        writePendingEntitlementMarker(current, keys)
        return false
    }

    // Records that entitlements must be refreshed; returns the marker generation, or null if it could not be written.
    suspend fun markEntitlementRefreshPending(expectedToken: String = currentToken()): Long? =
        entitlementRefreshMutex.withLock {
            // Read while holding the refresh mutex, so no other marker operation changes it before
            // the write below.
            val current = pendingEntitlementMarker(expectedToken)
            withContext(Dispatchers.IO) {
                // With no marker, a fresh generation is written with the defaults: no role change
                // required and a snapshot pending.
                if (current == null) {
                    persistPendingEntitlementMarker(expectedToken)
                } else {
                    // An existing baseline is kept when one was already being tracked, otherwise
                    // the current roles are fingerprinted; this is compared later to detect an
                    // untracked change.
                    val baseline = if (current.requiresRoleChange) {
                        current.baselineRoleFingerprint ?: roleFingerprint(_roles.value)
                    } else {
                        roleFingerprint(_roles.value)
                    }
                    // Keeps the generation and mutation IDs and only turns on the role change and
                    // snapshot flags.
                    val written = replacePendingEntitlementMarker(
                        expectedToken,
                        current.generation,
                        current.copy(
                            requiresRoleChange = true,
                            baselineRoleFingerprint = baseline,
                            snapshotPending = true,
                            hasUntrackedRoleChange = current.hasUntrackedRoleChange,
                        ),
                    )
                    // The unchanged generation is returned on success so callers can wait for that
                    // marker to resolve.
                    current.generation.takeIf { written }
                }
            }
        }

    /** Registers a new entitlement mutation before it starts; null if another is active or the marker can't be written. */
    suspend fun beginEntitlementMutation(expectedToken: String = currentToken()): EntitlementMutationHandle? =
        entitlementRefreshMutex.withLock {
            // Only one mutation may be in flight at a time.
            if (activeEntitlementMutations.isNotEmpty()) return@withLock null
            // May be null, in which case a new marker generation is created for this mutation.
            val current = pendingEntitlementMarker(expectedToken)
            // A fresh lowercase request GUID is recorded before the mutation starts, so a crash
            // mid-request still leaves an ID the server can be asked about.
            val requestGuid = UUID.randomUUID().toString().lowercase(Locale.ROOT)
            // Reuses the baseline of an existing role-change marker so the comparison still covers
            // roles from before earlier pending changes.
            val baseline = if (current?.requiresRoleChange == true) {
                current.baselineRoleFingerprint ?: roleFingerprint(_roles.value)
            } else {
                roleFingerprint(_roles.value)
            }
            // Both paths return the generation on success and null on failure, which aborts before
            // any slot is taken.
            val generation = withContext(Dispatchers.IO) {
                if (current == null) {
                    persistPendingEntitlementMarker(
                        expectedToken,
                        requiresRoleChange = true,
                        baselineRoleFingerprint = baseline,
                        mutationIDs = listOf(requestGuid),
                    )
                } else {
                    // Appends the new GUID to the existing IDs and keeps the generation, so
                    // earlier pending IDs stay tracked alongside it.
                    replacePendingEntitlementMarker(
                        expectedToken,
                        current.generation,
                        current.copy(
                            requiresRoleChange = true,
                            baselineRoleFingerprint = baseline,
                            mutationIDs = normalizedMutationIDs(current.mutationIDs + requestGuid),
                        ),
                    ).takeIf { it }?.let { current.generation }
                }
            } ?: return@withLock null
            // While this generation is active, new mutations, reconciliation and snapshot
            // completion all return false.
            activeEntitlementMutations += generation
            // The handle keeps the token, generation and GUID so confirm and discard touch only
            // this marker and this ID.
            EntitlementMutationHandle(expectedToken, generation, requestGuid)
        }

    // Releases the in-flight slot; the mutation ID stays in the marker for later reconciliation.
    suspend fun finishEntitlementMutation(handle: EntitlementMutationHandle) {
        // The mutation ID stays in the marker, so a later reconciliation asks the server whether
        // it went through.
        entitlementRefreshMutex.withLock {
            activeEntitlementMutations -= handle.generation
        }
    }

    // Releases the in-flight slot and marks the mutation confirmed; a fresh snapshot is still required.
    suspend fun confirmEntitlementMutation(handle: EntitlementMutationHandle) {
        // The slot is freed before the marker update, so a failed update still does not block
        // later mutations.
        entitlementRefreshMutex.withLock {
            activeEntitlementMutations -= handle.generation
            withContext(Dispatchers.IO) {
                confirmPendingActivationMarker(handle.expectedToken, handle.generation, handle.requestGuid)
            }
        }
    }

    /**
     * Used when the mutation is known not to have taken effect: its ID is removed and the marker
     * shrinks or disappears.
     */
    suspend fun discardEntitlementMutation(handle: EntitlementMutationHandle) {
        entitlementRefreshMutex.withLock {
            activeEntitlementMutations -= handle.generation
            // No marker for this token means there is nothing to undo.
            val current = pendingEntitlementMarker(handle.expectedToken) ?: return@withLock
            // A newer generation or a missing GUID means the marker has moved on, and this handle
            // must not edit it.
            if (current.generation != handle.generation || !current.mutationIDs.contains(handle.requestGuid)) return@withLock
            val mutationIDs = current.mutationIDs.filterNot { it == handle.requestGuid }
            // Other tracked IDs or an untracked change still need a role comparison, so the
            // baseline is kept only in that case.
            val untracked = current.hasUntrackedRoleChange || mutationIDs.isNotEmpty()
            withContext(Dispatchers.IO) {
                // With nothing else pending and the snapshot already applied, the whole marker is
                // cleared; otherwise it is narrowed and keeps its snapshot flag.
                if (!untracked && !current.snapshotPending) clearPendingEntitlementMarker(pendingEntitlementKeys(current.owner))
                else replacePendingEntitlementMarker(
                    handle.expectedToken, current.generation,
                    current.copy(
                        requiresRoleChange = untracked,
                        baselineRoleFingerprint = current.baselineRoleFingerprint.takeIf { untracked },
                        mutationIDs = mutationIDs,
                    ),
                )
            }
        }
    }

    // Removes a confirmed mutation ID from its marker generation and flags a pending snapshot.
    @Synchronized
    internal fun confirmPendingActivationMarker(
        expectedToken: String,
        expectedGeneration: Long,
        expectedMutationID: String,
    ): PendingEntitlementMarker? {
        // Rejected unless the marker is still at the expected generation and still holds the ID.
        val current = pendingEntitlementMarker(expectedToken) ?: return null
        if (current.generation != expectedGeneration || !current.mutationIDs.contains(expectedMutationID)) return null
        val remaining = current.mutationIDs.filterNot { it == expectedMutationID }
        // Remaining IDs or an untracked change still need the baseline; otherwise the role change
        // requirement and baseline are dropped.
        val untracked = current.hasUntrackedRoleChange || remaining.isNotEmpty()
        // A confirmed change always needs fresh user info, so snapshotPending is turned on
        // whatever it was.
        val replacement = current.copy(
            requiresRoleChange = untracked,
            baselineRoleFingerprint = current.baselineRoleFingerprint.takeIf { untracked },
            mutationIDs = remaining,
            snapshotPending = true,
        )
        if (!replacePendingEntitlementMarker(expectedToken, expectedGeneration, replacement)) return null
        // Returns the marker as stored, re-read through the same parsing, so the caller continues
        // from the persisted state.
        return pendingEntitlementMarker(expectedToken)
    }

    // Removes an abandoned mutation ID from its marker generation; drops the marker if nothing else is pending.
    @Synchronized
    private fun discardAbandonedActivationMarker(
        expectedToken: String,
        expectedGeneration: Long,
        expectedMutationID: String,
    ): Boolean {
        // Same generation and ID checks as confirmation, so a stale verdict cannot edit a newer
        // marker.
        val current = pendingEntitlementMarker(expectedToken) ?: return false
        if (current.generation != expectedGeneration || !current.mutationIDs.contains(expectedMutationID)) return false
        val remaining = current.mutationIDs.filterNot { it == expectedMutationID }
        val untracked = current.hasUntrackedRoleChange || remaining.isNotEmpty()
        // With nothing left to track and the snapshot already applied, the marker is removed
        // entirely.
        if (!untracked && !current.snapshotPending) {
            return removePendingEntitlementMarker(expectedToken, expectedGeneration)
        }
        // Otherwise only this ID is dropped; the snapshot flag is left as it was.
        return replacePendingEntitlementMarker(
            expectedToken,
            expectedGeneration,
            current.copy(
                requiresRoleChange = untracked,
                baselineRoleFingerprint = current.baselineRoleFingerprint.takeIf { untracked },
                mutationIDs = remaining,
            ),
        )
    }

    // Clears or narrows the marker of the expected generation after invalidating cached book grids.
    @Synchronized
    private fun completePendingEntitlementSnapshot(
        expectedToken: String,
        expectedGeneration: Long,
        clearUntrackedRoleChange: Boolean,
    ): Boolean {
        // No snapshot is completed while a mutation is in flight.
        if (activeEntitlementMutations.isNotEmpty()) {
            // A mutation in flight could change roles after this snapshot, so completing it now
            // would be premature.
            return false
        }
        val current = pendingEntitlementMarker(expectedToken) ?: return false
        if (current.generation != expectedGeneration) return false
        // Cached grids and observers are refreshed before the marker is touched, even if the later
        // write fails.
        BookGridCache.clear()
        _entitlementsRevision.value += 1
        // An untracked change is kept unless the caller saw the roles differ from the baseline.
        val retainUntracked = current.hasUntrackedRoleChange && !clearUntrackedRoleChange
        // With no tracked IDs and no untracked change left, this generation's marker is removed.
        if (!retainUntracked && current.mutationIDs.isEmpty()) {
            return removePendingEntitlementMarker(expectedToken, expectedGeneration)
        }
        // Otherwise the snapshot is marked done and the baseline moves to the current roles;
        // remaining IDs are checked against this new baseline in later runs.
        return replacePendingEntitlementMarker(
            expectedToken,
            expectedGeneration,
            current.copy(
                requiresRoleChange = true,
                baselineRoleFingerprint = roleFingerprint(_roles.value),
                snapshotPending = false,
                hasUntrackedRoleChange = retainUntracked,
            ),
        )
    }

    // Resolves tracked mutation IDs and confirms a fresh user snapshot, retrying with a linear backoff;
    // true once the marker's snapshot was completed.
    suspend fun reconcilePendingEntitlementRefresh(maxAttempts: Int = 3, expectedToken: String = currentToken()): Boolean =
        entitlementRefreshMutex.withLock {
            // Waits for in-flight mutations; their outcome is not known yet.
            if (activeEntitlementMutations.isNotEmpty()) return@withLock false
            // Reassigned as IDs resolve, so later steps always use the stored marker state.
            var current = pendingEntitlementMarker(expectedToken) ?: return@withLock false
            // At least one attempt runs; maxAttempts 3 waits 500 ms after the first and 1000 ms
            // after the second attempt.
            repeat(maxAttempts.coerceAtLeast(1)) { index ->
                current.mutationIDs.forEach { mutationID ->
                    val status = try {
                        // forEach walks the ID list taken when the loop began; reassigning current
                        // only changes the generation passed to later calls.
                        AuthRepository.activationStatus(mutationID)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Any other failure counts as an unknown status, so the ID stays for a
                        // later attempt.
                        0
                    }
                    when (status) {
                        ACTIVATION_REQUEST_SUCCEEDED -> {
                            // Null means the marker changed under this generation, so the whole
                            // run stops with false.
                            current = confirmPendingActivationMarker(expectedToken, current.generation, mutationID) ?: return@withLock false
                        }
                        ACTIVATION_REQUEST_ABANDONED -> {
                            // With no pending snapshot or untracked change its last reference disappears.
                            if (!discardAbandonedActivationMarker(expectedToken, current.generation, mutationID)) return@withLock false
                            // A marker removed by the discard leaves nothing to reconcile, which
                            // counts as success.
                            current = pendingEntitlementMarker(expectedToken) ?: return@withLock true
                        }
                    }
                }
                // A refetch only happens when a snapshot is still owed or an untracked change may
                // exist.
                if (current.snapshotPending || current.hasUntrackedRoleChange) {
                    val refreshed = try {
                        // fetchUserInfo holds its own mutex; false covers both a failed request
                        // and a token change during it.
                        fetchUserInfo()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        false
                    }
                    // The token is rechecked so a snapshot fetched for another session never
                    // completes this marker.
                    if (refreshed && expectedToken == token) {
                        val baseline = current.baselineRoleFingerprint
                        // An untracked change is seen only when a baseline exists and the
                        // refetched roles differ from it; equal fingerprints leave it pending.
                        val hasUntrackedRoleChange = current.hasUntrackedRoleChange && baseline != null && roleFingerprint(_roles.value) != baseline
                        if (current.snapshotPending || hasUntrackedRoleChange) {
                            // The result of completing the snapshot is returned at once without
                            // further attempts.
                            return@withLock completePendingEntitlementSnapshot(expectedToken, current.generation, hasUntrackedRoleChange)
                        }
                    }
                }
                // No delay after the last attempt.
                if (index + 1 < maxAttempts) delay(500L * (index + 1))
            }
            // Attempts ran out without completing a snapshot; the marker stays for a later run.
            false
        }

    /**
     * 付款确认后刷新权益并清理已兑现的待支付记录；会话不再匹配或刷新失败时返回 false。
     */
    private suspend fun applyResolvedPaymentEntitlements(expectedToken: String, resolvedOrders: List<String>): Boolean {
        // Nothing to apply, or the session has changed since the orders were checked.
        if (resolvedOrders.isEmpty() || expectedToken != token) return false
        // A marker must exist before reconciling, otherwise the refresh below would return false
        // at once.
        markEntitlementRefreshPending(expectedToken) ?: return false
        // Any failure keeps the payment records, so the next reconciliation tries them again.
        if (!reconcilePendingEntitlementRefresh(expectedToken = expectedToken)) return false
        if (expectedToken != token) return false
        // Feature flags are refreshed because a purchase can change them too.
        fetchAppFeatures()
        if (expectedToken != token) return false
        // Records are removed only after the refresh succeeded and the session is still current.
        val appContext = TianTianTingDuApp.instance
        resolvedOrders.forEach { PendingPaymentStore.remove(appContext, it) }
        return true
    }

    /** 只核对单笔订单的状态，不影响队列中的其他待确认付款。 */
    suspend fun reconcilePendingPayment(orderGuid: String, expectedToken: String = currentToken()): Boolean =
        pendingPaymentMutex.withLock {
            // Only for the logged-in session whose token was passed in.
            if (!_isLoggedIn.value || expectedToken.isEmpty() || expectedToken != token) return@withLock false
            if (orderGuid.isBlank()) return@withLock false
            // A failed status check yields null, which is passed on to the classification below.
            val status = runCatching { CommerceRepository.checkOrderStatus(orderGuid) }.getOrNull()
            // A refund in progress never counts as a confirmed entitlement.
            val resolvedOrder = orderGuid.takeIf {
                !CommerceRepository.isRefundInProgress(status) && CommerceRepository.hasConfirmedEntitlement(status)
            }
            // Rechecked after the network call, so a signed-out session never applies this order.
            if (expectedToken != token) return@withLock false
            // The entitlement refresh decides the result; the order record is removed only if it
            // succeeds.
            if (resolvedOrder != null) return@withLock applyResolvedPaymentEntitlements(expectedToken, listOf(resolvedOrder))
            false
        }

    /**
     * Checks every pending payment record of the current account and applies the confirmed ones.
     * The token is re-checked per record so a stale session stops before classifying further orders.
     */
    suspend fun reconcilePendingPayments() {
        pendingPaymentMutex.withLock {
            if (!_isLoggedIn.value || token.isEmpty()) return@withLock
            val expectedToken = token
            // Records are stored per account scope, so a token without one cannot select any.
            val expectedScope = accountScope(expectedToken) ?: return@withLock
            val appContext = TianTianTingDuApp.instance
            val resolvedEntitlementOrders = mutableListOf<String>()
            // Before each record the token is compared again, and a stale session stops the whole
            // pass at once.
            PendingPaymentStore.records(appContext, expectedScope).forEach { pending ->
                if (expectedToken != token) return@withLock
                // A failed status check skips the record and keeps it for a later pass.
                val status = runCatching { CommerceRepository.checkOrderStatus(pending.orderGuid) }.getOrNull() ?: return@forEach
                // Records flagged for migration are moved to the current account scope once their
                // status is known.
                if (pending.needsOwnerMigration) PendingPaymentStore.claimOwner(appContext, pending.orderGuid, expectedScope)
                // Kept as is until the refund state changes.
                if (CommerceRepository.isRefundInProgress(status)) return@forEach
                when {
                    // Status 24 is collected together with orders that hasConfirmedEntitlement
                    // accepts.
                    CommerceRepository.hasConfirmedEntitlement(status) || status == 24 -> {
                        resolvedEntitlementOrders += pending.orderGuid
                    }
                    // Statuses 11, 12 and 14 drop the record without refreshing entitlements.
                    status == 11 ||
                        status == 12 ||
                        status == 14 -> PendingPaymentStore.remove(appContext, pending.orderGuid)
                    // Other states are kept; an expired local record is dropped only in status 10.
                    pending.isExpired && status == 10 -> {
                        // Any other combination keeps the record for a later pass.
                        PendingPaymentStore.remove(appContext, pending.orderGuid)
                    }
                }
            }
            // One entitlement refresh covers all confirmed orders of this pass.
            if (resolvedEntitlementOrders.isNotEmpty() && expectedToken == token) {
                applyResolvedPaymentEntitlements(expectedToken, resolvedEntitlementOrders)
            }
        }
    }

    /**
     * Signs out only if the 401 came from a request sent with the current token, then shows an
     * expiry toast unless one was shown recently.
     */
    @Synchronized
    private fun signOutIfCurrent(requestToken: String) {
        if (requestToken.isEmpty() || requestToken != token) return // 过期旧请求不得清理新会话
        signOut()
        // Two 401s one second apart give one toast; 3000 ms or more apart give two.
        val now = System.currentTimeMillis()
        if (now - lastExpiryNoticeAt >= EXPIRY_NOTICE_INTERVAL_MS) {
            lastExpiryNoticeAt = now
            ToastManager.warning("身份过期，请重新登录")
        }
    }

    /**
     * Starts at 0, so the first expiry notice is always shown; read and written only inside
     * signOutIfCurrent.
     */
    private var lastExpiryNoticeAt = 0L

    /** token 过期或用户主动退出，清除会话级本地数据。 */
    @Synchronized
    fun signOut() {
        // Handles held by running mutations can no longer block the next session.
        activeEntitlementMutations.clear()
        // Queued recovery for the old token will not run.
        networkRecoveryRunner.cancel()
        // Cleared before the stores below, so anything reading the token during cleanup sees an
        // empty one.
        token = ""
        _userInfo.value = null
        _roles.value = emptyList()
        _appFeatures.value = AppFeatures()
        _isLoggedIn.value = false
        // 同步触发各 store / 缓存清理（单例内存态这里直接重置）
        StudyBookStore.clearOnSignOut()
        // Each session store drops its in-memory state synchronously on this thread.
        cn.fenvavia.tiantiantingdu.core.StudyStore.clearOnSignOut()
        PlayInfoStore.clearOnSignOut()
        PlayerHub.reset()
        BookGridCache.clear()
        Router.resetAll()
        // Only the token key is removed; account-scoped entitlement markers and the generation
        // counter stay in preferences for that account's next session.
        prefs.edit().remove(KEY_TOKEN).apply()
    }
}
