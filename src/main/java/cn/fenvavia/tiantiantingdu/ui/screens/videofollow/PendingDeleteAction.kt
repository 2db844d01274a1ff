/*
 * Click handler that records a work's guid, which may be null, as the pending deletion target in
 * shared state.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.videofollow

import androidx.compose.runtime.MutableState
import cn.fenvavia.tiantiantingdu.data.model.ShowcaseWork

internal class PendingDeleteAction(
  private val item: ShowcaseWork,
  private val pendingDeleteGuid: MutableState<String?>,
) : () -> Unit {
  public override fun invoke() {
    pendingDeleteGuid.value = item.guid
  }
}
