package cn.fenvavia.tiantiantingdu.data.pay

import kotlinx.coroutines.CompletableDeferred

/**
 * 微信支付结果回传：PayLauncher 调起支付前 begin 一笔等待中的结果（微信回调的 errCode），
 * 结束时 clear；同一时刻只有一笔在等待。
 */
object WxPayResultBus {
    @Volatile
    private var pending: CompletableDeferred<Int>? = null

    @Synchronized
    fun begin(): CompletableDeferred<Int> = CompletableDeferred<Int>().also { pending = it }

    /** Drops [deferred] if it is still the one waiting; a newer payment's wait is left alone. */
    @Synchronized
    fun clear(deferred: CompletableDeferred<Int>) {
        if (pending === deferred) pending = null
    }
}
