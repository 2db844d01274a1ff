/*
 * Marks an entitlement refresh snapshot as pending and returns the generation to use. A marker
 * whose generation is in activeEntitlementMutations is replaced in place, keeping its generation;
 * otherwise a new marker is persisted copying the current fields.
 */
package cn.fenvavia.tiantiantingdu.data

private fun markEntitlementRefreshPending(
    current: SessionManager.PendingEntitlementMarker?,
    expectedToken: String
): Long? {
    if (current != null && current.generation in SessionManager.activeEntitlementMutations) {
        val updated = current.copy(snapshotPending = true)
        val replaced = SessionManager.replacePendingEntitlementMarker(
            expectedToken = expectedToken,
            expectedGeneration = current.generation,
            replacement = updated
        )
        // A failed replacement yields null instead of the old generation.
        if (!replaced) return null
        return current.generation
    }

    // With no current marker this persists one with no role change, no IDs and only
    // snapshotPending set.
    val generation = SessionManager.persistPendingEntitlementMarker(
        expectedToken = expectedToken,
        requiresRoleChange = current?.requiresRoleChange ?: false,
        baselineRoleFingerprint = current?.baselineRoleFingerprint,
        mutationIDs = current?.mutationIDs ?: emptyList(),
        snapshotPending = true,
        hasUntrackedRoleChange = current?.hasUntrackedRoleChange ?: false
    )
    return generation
}
