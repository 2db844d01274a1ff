/*
 * Drives one checkout attempt from a Compose screen and reports back through shared MutableState
 * flags and toasts. It fetches order parameters from CommerceRepository for WeChat Pay or Alipay,
 * records a pending-payment entry for the account, then hands off to PayLauncher. A success or
 * pending result is confirmed through awaitPaidOrder and session reconciliation. A cancel or
 * failure drops the pending entry. isPaying is reset on every exit.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.payment

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.fenvavia.tiantiantingdu.data.CommerceRepository
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.pay.PayLauncher
import cn.fenvavia.tiantiantingdu.data.pay.PendingPaymentStore
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager

import java.util.concurrent.CancellationException

// Runs the payment for the selected method; every step is bound to the token that was
// active when the payment started, so a login change in between aborts or skips the result.
internal suspend fun startPayment(
    context: Context,
    orderGuid: String,
    selectedMethod: MutableState<String>,
    paySuccess: MutableState<Boolean>,
    isPaying: MutableState<Boolean>,
) {
    try {
        val expectedToken = SessionManager.currentToken()
        // A null account scope aborts before any network call, so no pending entry is ever stored
        // without an account id.
        val expectedAccountId = SessionManager.accountScope(expectedToken)
            ?: throw Exception("登录账号标识无效，请重新登录后支付")
        val activity = context.findActivity() ?: throw Exception("无法获取页面上下文")

        // Any value other than "wxpay", including empty or unknown ones, takes the Alipay branch.
        val result = when (selectedMethod.value) {
            "wxpay" -> {
                val wxParams = CommerceRepository.payWechat(orderGuid)
                    ?: throw Exception("获取微信下单参数失败")
                // Rechecked after the network call because the login may change while it suspends;
                // an empty starting token is also rejected here.
                if (expectedToken.isEmpty() || SessionManager.currentToken() != expectedToken) {
                    throw Exception("登录状态已变化，请重新进入支付页面")
                }
                // The entry is saved before launch, so if saving fails the payment app is never
                // opened.
                if (!PendingPaymentStore.save(context, orderGuid, expectedAccountId)) {
                    throw Exception("无法保存支付恢复状态，请稍后重试")
                }
                // The lambda tells PayLauncher whether the token captured at the start is still
                // the current one.
                PayLauncher.payWechat(activity, wxParams) {
                    SessionManager.currentToken() == expectedToken
                }
            }

            else -> {
                val alipayParam = CommerceRepository.payAlipay(orderGuid)
                    ?: throw Exception("获取支付宝下单参数失败")
                if (expectedToken.isEmpty() || SessionManager.currentToken() != expectedToken) {
                    throw Exception("登录状态已变化，请重新进入支付页面")
                }
                if (!PendingPaymentStore.save(context, orderGuid, expectedAccountId)) {
                    throw Exception("无法保存支付恢复状态，请稍后重试")
                }
                PayLauncher.payAlipay(activity, alipayParam) {
                    SessionManager.currentToken() == expectedToken
                }
            }
        }

        when (result) {
            is PayLauncher.Result.Success, is PayLauncher.Result.Pending -> {
                val paid = awaitPaidOrder(orderGuid)
                // The && short-circuits, so reconciliation runs only when the order was confirmed
                // paid.
                val reconciled = paid && SessionManager.reconcilePendingPayment(orderGuid, expectedToken)
                // The pending entry is kept on this path, and paySuccess stays false unless
                // reconciliation succeeds and the token is unchanged.
                if (!reconciled || SessionManager.currentToken() != expectedToken) {
                    ToastManager.error("支付处理中，请稍后在订单中查看")
                    return
                }
                ToastManager.success("支付成功")
                paySuccess.value = true
            }

            is PayLauncher.Result.Cancel -> {
                // Cancel and failure both clear the entry, since no payment is expected to
                // complete.
                PendingPaymentStore.remove(context, orderGuid)
                ToastManager.error("支付已取消")
            }

            is PayLauncher.Result.Failed -> {
                PendingPaymentStore.remove(context, orderGuid)
                ToastManager.error(result.message)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not turned into an error toast by the general
        // catch below.
        throw e
    } catch (e: Exception) {
        ToastManager.error(e.message ?: "支付失败")
    } finally {
        // Runs on every exit, including the early return and the rethrown cancellation.
        isPaying.value = false
    }
}
