/*
 * Passes a redemption entitlement mutation handle to SessionManager to finish it and adds no other
 * logic.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.profile

import cn.fenvavia.tiantiantingdu.data.SessionManager

internal suspend fun finishRedemptionMutation(mutation: SessionManager.EntitlementMutationHandle) {
    SessionManager.finishEntitlementMutation(mutation)
}
