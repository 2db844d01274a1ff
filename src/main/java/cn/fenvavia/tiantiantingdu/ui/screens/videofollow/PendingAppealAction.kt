/*
 * Click handler that marks a single work as awaiting an appeal by storing it in shared state.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork

internal class PendingAppealAction(
  private val item: ShowcaseWork,
  private val pendingAppealWork: MutableState<ShowcaseWork?>,
) : () -> Unit {
  public override fun invoke() {
    pendingAppealWork.value = item
  }
}
