/*
 * Drops a mutation from a pending entitlement marker, keyed by the handle's token and generation;
 * the marker is replaced with the remaining IDs while a role change or snapshot is still pending,
 * otherwise removed.
 */
package cn.fenvavia.tiantiantingdu.data

private fun discardEntitlementMutation(
    requiresChange: Boolean,
    current: SessionManager.PendingEntitlementMarker,
    handle: SessionManager.EntitlementMutationHandle,
    remainingIDs: List<String>
): Boolean {
    return if (requiresChange || current.snapshotPending) {
        SessionManager.replacePendingEntitlementMarker(
            expectedToken = handle.expectedToken,
            expectedGeneration = handle.generation,
            replacement = current.copy(
                requiresRoleChange = requiresChange,
                baselineRoleFingerprint =
                if (requiresChange) current.baselineRoleFingerprint else null,
                mutationIDs = remainingIDs
            )
        )
    } else {
        SessionManager.removePendingEntitlementMarker(
            handle.expectedToken,
            handle.generation
        )
    }
}
