/*
 * Passes the handle's token, generation and request GUID to
 * SessionManager.confirmPendingActivationMarker and returns its marker or null.
 */
package cn.fenvavia.tiantiantingdu.data

private fun confirmEntitlementMutationMarker(
    handle: SessionManager.EntitlementMutationHandle
): SessionManager.PendingEntitlementMarker? {
    return SessionManager.confirmPendingActivationMarker(
        expectedToken = handle.expectedToken,
        expectedGeneration = handle.generation,
        expectedMutationID = handle.requestGuid
    )
}
