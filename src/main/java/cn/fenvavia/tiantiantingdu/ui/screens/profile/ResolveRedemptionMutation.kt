package cn.fenvavia.tiantiantingdu.ui.screens.profile

import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.net.ApiException

// API errors other than code 10002 discard the pending mutation; anything else just finishes it.
internal suspend fun resolveRedemptionMutation(
    e: Exception,
    mutation: SessionManager.EntitlementMutationHandle,
) {
    // Example: an ApiException with code 10001 discards; code 10002, or any non-API exception,
    // finishes instead.
    if (e is ApiException && e.code != 10002) {
        SessionManager.discardEntitlementMutation(mutation)
    } else {
        SessionManager.finishEntitlementMutation(mutation)
    }
}
