/*
 * Starts a role-changing entitlement mutation by persisting a pending marker, carrying over the
 * previous marker's flags and returning the generation that persistPendingEntitlementMarker gives,
 * or null.
 */
package cn.fenvavia.tiantiantingdu.data

private fun beginEntitlementMutationGeneration(
    expectedToken: String,
    baseline: String?,
    previousMarker: SessionManager.PendingEntitlementMarker?,
    requestGuid: String
): Long? {
    return SessionManager.persistPendingEntitlementMarker(
        expectedToken = expectedToken,
        requiresRoleChange = true,
        baselineRoleFingerprint = baseline,
        mutationIDs = (previousMarker?.mutationIDs ?: emptyList()) + requestGuid,
        snapshotPending = previousMarker?.snapshotPending ?: false,
        hasUntrackedRoleChange = previousMarker?.hasUntrackedRoleChange ?: false
    )
}
