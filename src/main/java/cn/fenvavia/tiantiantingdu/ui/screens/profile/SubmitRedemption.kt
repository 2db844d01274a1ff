/*
 * Redeems an activation code, then works out which roles it added or extended, writing every
 * result into Compose state holders. It snapshots role expiries, opens an entitlement mutation
 * tied to the current token, calls the activation API, confirms the mutation, reconciles the
 * session and refreshes features. Then it diffs expiries to pick roles, a tab and validity text.
 * Failure and cancellation each settle the mutation without being interrupted.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.core.PermissionManager
import cn.fenvavia.tiantiantingdu.data.AuthRepository
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.net.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun submitRedemption(
    submittedCode: String,
    code: MutableState<String>,
    errorMessage: MutableState<String>,
    isLoading: MutableState<Boolean>,
    diffRoles: MutableState<List<String>>,
    targetTab: MutableState<String>,
    validityText: MutableState<String>,
    isSuccess: MutableState<Boolean>,
    closeLocked: MutableState<Boolean>
) {
    // Taken before the API call so the later diff can see which roles the code changed.
    val beforeExpiry = activeRoleExpiryMap(SessionManager.roles.value)
    val token = SessionManager.currentToken()
    val mutation = SessionManager.beginEntitlementMutation(token)
    // If no mutation opens, nothing is submitted and the close lock is never set.
    if (mutation == null) {
        errorMessage.value = "无法保存权益同步状态，请稍后重试"
        isLoading.value = false
        return
    }
    closeLocked.value = true
    try {
        AuthRepository.userActive(submittedCode, mutation.requestGuid)
        // NonCancellable keeps confirmation running after the server has accepted the code.
        withContext(NonCancellable) { confirmRedemptionMutation(mutation) }
        if (!SessionManager.reconcilePendingEntitlementRefresh(expectedToken = token)) {
            throw IllegalStateException("激活已确认，权益同步中，请稍后重试")
        }
        SessionManager.fetchAppFeatures()

        // Roles that are new or whose expiry moved forward; all active roles if none changed.
        val afterExpiry = activeRoleExpiryMap(SessionManager.roles.value)
        val changedExpiry = afterExpiry.filter { (role, expiry) ->
            val before = beforeExpiry[role]
            // Example: an expiry of 100 before and 200 after is kept, while one unchanged at 100
            // is dropped.
            before == null || expiry > before
        }
        val changedRoleKeys = changedExpiry.keys.ifEmpty { afterExpiry.keys }
        val touchedRoles = changedRoleKeys.filter(roleLabelMapDialog::containsKey).toSet()
        diffRoles.value = roleTabPriorityDialog.filter(touchedRoles::contains)
        // Tab comes from the highest-priority changed role, else "recommend".
        targetTab.value = roleTabPriorityDialog.firstOrNull(diffRoles.value::contains)
            ?.let(roleTabMapDialog::get)
            ?: diffRoles.value.firstOrNull()?.let(roleTabMapDialog::get)
            ?: "recommend"
        validityText.value = PermissionManager.formatValidity(diffRoles.value.map(
            PermissionManager::getRoleStatus
        )).orEmpty()
        isSuccess.value = true
    } catch (cancellation: CancellationException) {
        withContext(NonCancellable) { finishRedemptionMutation(mutation) }
        throw cancellation
    } catch (error: Exception) {
        withContext(NonCancellable) { resolveRedemptionMutation(error, mutation) }
        // The error shows only if the field still holds the submitted code, so a newer entry isn't
        // overwritten.
        if (code.value.trim() == submittedCode) {
            errorMessage.value = (error as? ApiException)?.message ?: error.message ?: "激活失败"
        }
    } finally {
        closeLocked.value = false
        isLoading.value = false
    }
}
