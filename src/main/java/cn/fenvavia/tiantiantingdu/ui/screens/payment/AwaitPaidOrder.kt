package cn.fenvavia.tiantiantingdu.ui.screens.payment

import cn.fenvavia.tiantiantingdu.data.CommerceRepository

import kotlinx.coroutines.delay

private const val PAID_CHECK_ATTEMPTS = 3
private const val PAID_CHECK_INTERVAL_MS = 1_000L

/**
 * Asks the server for the order's status a few times after the payment app returned; true once the
 * order is confirmed paid (a refund in progress never counts), false when it is still unconfirmed.
 */
internal suspend fun awaitPaidOrder(orderGuid: String): Boolean {
    repeat(PAID_CHECK_ATTEMPTS) { attempt ->
        // A failed lookup counts as not yet confirmed and is tried again.
        val status = runCatching { CommerceRepository.checkOrderStatus(orderGuid) }.getOrNull()
        if (!CommerceRepository.isRefundInProgress(status) && CommerceRepository.hasConfirmedEntitlement(status)) return true
        if (attempt + 1 < PAID_CHECK_ATTEMPTS) delay(PAID_CHECK_INTERVAL_MS)
    }
    return false
}
